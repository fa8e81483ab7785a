/*
 * Stand-in for the codec libraries that cn.gardario.utils loads (opus-lib, opusstd-lib, opushuawei-lib, lame-lib,
 * speex-lib), which can't be had: exactly the native methods those wrappers declare, handing on to Debian's
 * libopus, libmp3lame and libspeex. One file, built once per library name by the pom.
 *
 * init(mode, rate): mode 1 encodes, 2 decodes (anything else: -1); rate 8000, 16000, 24000 or 48000 Hz, any other
 * value 16000 (Speex: 8000 narrowband, else 16000 wideband). PCM is 16-bit mono little-endian. Opus and Speex
 * packets are 20 ms frames, each written as a 2-byte big-endian length and the packet; input that doesn't fill a
 * frame or a packet waits for the next call. lengthFeedback[0] gets the output length, or a negative error code.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>
#include <lame/lame.h>
#include <speex/speex.h>

enum { OPUS, LAME, SPEEX };

typedef struct {
    int kind, mode, frame;
    void *st;
    hip_t hip;
    SpeexBits bits;
    unsigned char *in;
    int nin;
} codec;

typedef struct {
    unsigned char *b;
    int n, cap;
} buf;

static void put(buf *o, const void *p, int n) {
    if (o->n + n > o->cap) {
        o->cap = (o->n + n) * 2 + 256;
        o->b = realloc(o->b, o->cap);
    }
    memcpy(o->b + o->n, p, n);
    o->n += n;
}

static void put_packet(buf *o, const unsigned char *p, int n) {
    unsigned char len[2] = {(unsigned char) (n >> 8), (unsigned char) n};
    put(o, len, 2);
    put(o, p, n);
}

static jint init(JNIEnv *env, jlongArray ph, int kind, int mode, int rate) {
    if (mode != 1 && mode != 2) return -1;
    if (rate != 8000 && rate != 16000 && rate != 24000 && rate != 48000) rate = 16000;
    codec *c = calloc(1, sizeof(codec));
    int err = 0;
    c->kind = kind;
    c->mode = mode;
    c->frame = rate / 50;
    if (kind == OPUS) {
        c->st = mode == 1 ? (void *) opus_encoder_create(rate, 1, OPUS_APPLICATION_VOIP, &err)
                          : (void *) opus_decoder_create(rate, 1, &err);
    } else if (kind == SPEEX) {
        const SpeexMode *m = rate == 8000 ? &speex_nb_mode : &speex_wb_mode;
        c->st = mode == 1 ? speex_encoder_init(m) : speex_decoder_init(m);
        speex_bits_init(&c->bits);
        if (mode == 1) {
            int q = 8;
            speex_encoder_ctl(c->st, SPEEX_SET_QUALITY, &q);
        }
        if (mode == 1) speex_encoder_ctl(c->st, SPEEX_GET_FRAME_SIZE, &c->frame);
        else speex_decoder_ctl(c->st, SPEEX_GET_FRAME_SIZE, &c->frame);
    } else if (mode == 1) {
        lame_t gf = lame_init();
        lame_set_in_samplerate(gf, rate);
        lame_set_out_samplerate(gf, rate);
        lame_set_num_channels(gf, 1);
        lame_set_mode(gf, MONO);
        err = lame_init_params(gf);
        c->st = gf;
    } else {
        c->hip = hip_decode_init();
    }
    if (err != 0 || (!c->st && !c->hip)) {
        free(c);
        return err != 0 ? err : -2;
    }
    jlong h = (jlong) (intptr_t) c;
    (*env)->SetLongArrayRegion(env, ph, 0, 1, &h);
    return 0;
}

/* Encodes (mode 1) or decodes (mode 2) what the handle holds plus data; the rest waits in c->in. */
static void work(codec *c, buf *o) {
    short pcm[5760];
    unsigned char pkt[4000];
    int used = 0;
    if (c->kind == LAME && c->mode == 1) {
        int n = c->nin / 2, size = n + n / 4 + 7200;
        unsigned char *mp3 = malloc(size);
        int r = lame_encode_buffer(c->st, (short *) c->in, NULL, n, mp3, size);
        if (r > 0) put(o, mp3, r);
        free(mp3);
        used = n * 2;
    } else if (c->kind == LAME) {
        short r[1152];
        int n = hip_decode1(c->hip, c->in, c->nin, pcm, r);
        while (n > 0) {
            put(o, pcm, n * 2);
            n = hip_decode1(c->hip, c->in, 0, pcm, r);
        }
        used = c->nin;
    } else if (c->mode == 1) {
        for (; c->nin - used >= c->frame * 2; used += c->frame * 2) {
            int n;
            memcpy(pcm, c->in + used, c->frame * 2);
            if (c->kind == OPUS) {
                n = opus_encode(c->st, pcm, c->frame, pkt, sizeof pkt);
            } else {
                speex_bits_reset(&c->bits);
                speex_encode_int(c->st, pcm, &c->bits);
                n = speex_bits_write(&c->bits, (char *) pkt, sizeof pkt);
            }
            if (n > 0) put_packet(o, pkt, n);
        }
    } else {
        while (c->nin - used >= 2) {
            int len = c->in[used] << 8 | c->in[used + 1], n;
            if (c->nin - used - 2 < len) break;
            if (c->kind == OPUS) {
                n = opus_decode(c->st, c->in + used + 2, len, pcm, 5760, 0);
            } else {
                speex_bits_read_from(&c->bits, (char *) c->in + used + 2, len);
                n = speex_decode_int(c->st, &c->bits, pcm) == 0 ? c->frame : -1;
            }
            if (n > 0) put(o, pcm, n * 2);
            used += 2 + len;
        }
    }
    memmove(c->in, c->in + used, c->nin - used);
    c->nin -= used;
}

static jbyteArray answer(JNIEnv *env, jintArray fb, buf *o, int status) {
    jint s = status < 0 ? status : o->n;
    if (fb) (*env)->SetIntArrayRegion(env, fb, 0, 1, &s);
    jbyteArray out = NULL;
    if (status >= 0) {
        out = (*env)->NewByteArray(env, o->n);
        (*env)->SetByteArrayRegion(env, out, 0, o->n, (jbyte *) o->b);
    }
    free(o->b);
    return out;
}

static jbyteArray run(JNIEnv *env, jlong h, jbyteArray data, jintArray fb, int mode) {
    codec *c = (codec *) (intptr_t) h;
    buf o = {0};
    if (!c || c->mode != mode) return answer(env, fb, &o, -1);
    int n = (*env)->GetArrayLength(env, data);
    c->in = realloc(c->in, c->nin + n + 1);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) c->in + c->nin);
    c->nin += n;
    work(c, &o);
    return answer(env, fb, &o, 0);
}

static jbyteArray flush(JNIEnv *env, jlong h, jintArray fb) {
    codec *c = (codec *) (intptr_t) h;
    buf o = {0};
    if (!c) return answer(env, fb, &o, -1);
    if (c->kind == LAME && c->mode == 1) {
        unsigned char mp3[7200];
        int r = lame_encode_flush(c->st, mp3, sizeof mp3);
        if (r > 0) put(&o, mp3, r);
    }
    return answer(env, fb, &o, 0);
}

static jint fini(jlong h) {
    codec *c = (codec *) (intptr_t) h;
    if (!c) return -1;
    if (c->kind == OPUS && c->mode == 1) opus_encoder_destroy(c->st);
    else if (c->kind == OPUS) opus_decoder_destroy(c->st);
    else if (c->kind == SPEEX && c->mode == 1) speex_encoder_destroy(c->st);
    else if (c->kind == SPEEX) speex_decoder_destroy(c->st);
    else if (c->mode == 1) lame_close(c->st);
    else hip_decode_exit(c->hip);
    if (c->kind == SPEEX) speex_bits_destroy(&c->bits);
    free(c->in);
    free(c);
    return 0;
}

#define FN(cls, name) JNIEXPORT JNICALL Java_cn_gardario_utils_##cls##_##name
#define CODEC(cls, pre, kind, compress) \
    jint FN(cls, pre##Init)(JNIEnv *env, jobject o, jlongArray ph, jint mode, jint rate) { \
        return init(env, ph, kind, mode, rate); } \
    jbyteArray FN(cls, compress)(JNIEnv *env, jobject o, jlong h, jbyteArray d, jintArray fb) { \
        return run(env, h, d, fb, 1); } \
    jbyteArray FN(cls, pre##Extract)(JNIEnv *env, jobject o, jlong h, jbyteArray d, jintArray fb) { \
        return run(env, h, d, fb, 2); } \
    jint FN(cls, pre##Fini)(JNIEnv *env, jobject o, jlong h) { return fini(h); }

CODEC(AudioCodecOpus, Opus, OPUS, OpusCompress)
CODEC(AudioCodecOpusStd, Opus, OPUS, StdOpusCompress)
CODEC(AudioCodecOpusHuawei, , OPUS, Compress)
CODEC(AudioCodecSpeex, , SPEEX, Compress)
CODEC(AudioCodecLame, , LAME, Compress)

jbyteArray FN(AudioCodecLame, Flush)(JNIEnv *env, jobject o, jlong h, jintArray fb) { return flush(env, h, fb); }
