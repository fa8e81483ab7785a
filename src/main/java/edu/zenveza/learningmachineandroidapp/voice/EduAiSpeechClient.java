/*
 * Wraps two education-platform speech endpoints, one turning WAV audio into text and one turning
 * text into encoded audio, behind a single Callback signature. transcribe and synthesize check
 * their input locally, build a JSON body and hand it to postJson. postJson forwards the body
 * through V3ApiClient and reports either CODE_OK with the response object or the server's failure
 * code. Helpers read the transcript, detect empty recognition results, write returned audio to a
 * file and pack raw PCM samples into WAV bytes for upload. A backend choice is persisted
 * separately in private shared preferences.
 */
package edu.zenveza.learningmachineandroidapp.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import app.net.v3.V3ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * EduAiSpeechClient —— 教育平台 AI 语音能力客户端（V3）：ASR 转写与 TTS 合成。
 *
 * 语音后端记录在 SharedPreferences 'speech_backend' 中（默认 edu），可选 [BACKEND_EDU] / [BACKEND_IFLYTEK]。
 */
public class EduAiSpeechClient {

    private static final String TAG = "EduAiSpeechClient";

    public static final String BACKEND_IFLYTEK = "iflytek";
    public static final String BACKEND_EDU = "edu";
    private static final String PREF = "speech_config";
    private static final String KEY_BACKEND = "speech_backend";

    public static final String PATH_ASR = "/uni/v3/edu/ai/asr/transcribe";
    public static final String PATH_TTS = "/uni/v3/edu/ai/tts/synthesize";

    /**
     * Input-check failures call onResult synchronously on the caller's thread, with CODE_PARAM and
     * null data. Request results come back through V3ApiClient's callback instead.
     */
    public interface Callback {
        void onResult(int code, String reason, JSONObject data);
    }

    public static final int CODE_OK = 200;
    public static final int CODE_PARAM = 2000;
    public static final int CODE_POLICY = 4002;
    public static final int CODE_UPSTREAM = 5000;

    // ---------- 后端路由 ----------

    public static String getBackend(Context ctx) {
        // Without a context, or when nothing has been stored, the edu backend is reported.
        if (ctx == null) return BACKEND_EDU;
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getString(KEY_BACKEND, BACKEND_EDU);
    }

    public static void setBackend(Context ctx, String backend) {
        if (ctx == null) return;
        ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(KEY_BACKEND, backend).apply();
        Log.i(TAG, "speech backend -> " + backend);
    }

    public static boolean isEduBackend(Context ctx) {
        return BACKEND_EDU.equals(getBackend(ctx));
    }

    // ---------- ASR：短音频 → 转写 ----------

    /**
     * {@code POST /uni/v3/edu/ai/asr/transcribe}
     *
     * @param ctx       Context
     * @param audio     音频二进制（以 wav 格式上传）
     * @param language  语言码（可空）
     */
    public static void transcribe(Context ctx, byte[] audio, String language, Callback cb) {
        if (audio == null || audio.length == 0) {
            if (cb != null) cb.onResult(CODE_PARAM, "empty_audio", null);
            return;
        }
        try {
            JSONObject body = new JSONObject();
            // NO_WRAP keeps the Base64 text on one line, so the JSON field holds no embedded
            // newlines.
            body.put("audioBase64", android.util.Base64.encodeToString(audio, android.util.Base64.NO_WRAP));
            body.put("format", "wav");
            // A null or empty language is left out, so the server receives no language field.
            if (language != null && !language.isEmpty()) body.put("language", language);
            postJson(ctx, PATH_ASR, body, cb);
        } catch (Exception e) {
            Log.w(TAG, "transcribe build body failed", e);
            if (cb != null) cb.onResult(CODE_PARAM, "build_body_failed", null);
        }
    }

    /**
     * 取 {@code text} 字段；null/空安全。便于调用方快速取转写结果。
     */
    public static String textOf(JSONObject data) {
        return data != null ? data.optString("text", "") : "";
    }

    /**
     * 是否为未识别到语音的成功返回（text 为空或 cause 为 no_speech）。
     */
    public static boolean isNoSpeech(int code, JSONObject data) {
        // Failures and missing data never count as no-speech. Code 200 with text "" or with cause
        // "no_speech" returns true.
        if (code != CODE_OK || data == null) return false;
        String text = data.optString("text", "");
        String cause = data.optString("cause", "");
        return text.isEmpty() || "no_speech".equals(cause);
    }

    // ---------- TTS：文本 → 音频 ----------

    /**
     * {@code POST /uni/v3/edu/ai/tts/synthesize}；返回的 data 包含 audioBase64。
     *
     * @param text   合成文本
     * @param voice  音源（可空，为空时不传）
     * @param format 音频格式（为空时用 "mp3"）
     */
    public static void synthesize(Context ctx, String text, String voice, String format, Callback cb) {
        if (text == null || text.trim().isEmpty()) {
            if (cb != null) cb.onResult(CODE_PARAM, "empty_text", null);
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("text", text);
            if (voice != null && !voice.isEmpty()) body.put("voice", voice);
            // A null or empty format falls back to mp3, so callers may pass null.
            body.put("format", (format == null || format.isEmpty()) ? "mp3" : format);
            postJson(ctx, PATH_TTS, body, cb);
        } catch (Exception e) {
            Log.w(TAG, "synthesize build body failed", e);
            if (cb != null) cb.onResult(CODE_PARAM, "build_body_failed", null);
        }
    }

    /**
     * 将 data 中的 audioBase64 解码后写入 outFile。
     */
    public static File writeAudioTo(JSONObject data, File outFile) throws IOException {
        if (data == null) throw new IllegalArgumentException("data == null");
        String b64 = data.optString("audioBase64", "");
        // Missing data and an empty audio field both throw the unchecked IllegalArgumentException,
        // while file errors surface as IOException.
        if (b64.isEmpty()) throw new IllegalArgumentException("audioBase64 empty");
        byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
        FileOutputStream fos = new FileOutputStream(outFile);
        // The stream is closed even when the write fails, in which case a partial file may remain
        // at outFile.
        try { fos.write(bytes); } finally { fos.close(); }
        return outFile;
    }

    // ---------- 录音数据 → WAV ----------

    /**
     * 将 16-bit little-endian PCM short 序列打成 WAV。
     */
    public static byte[] buildWav(short[] pcm, int sampleRate, int channels) {
        // A null array still yields a valid 44-byte header with a data length of zero.
        if (pcm == null) pcm = new short[0];
        int dataLen = pcm.length * 2;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(44 + dataLen);
        writeAscii(bos, "RIFF");
        // The RIFF size counts everything after this field: 36 more header bytes plus the samples.
        // For 1000 mono samples, dataLen is 2000 and this value is 2036.
        writeIntLE(bos, 36 + dataLen);
        writeAscii(bos, "WAVE");
        writeAscii(bos, "fmt ");
        writeIntLE(bos, 16);                //fmt chunk size
        writeShortLE(bos, (short) 1);       //format=1
        writeShortLE(bos, (short) channels);
        writeIntLE(bos, sampleRate);
        // Byte rate and block align assume 2 bytes per sample per channel. At 16000 Hz mono, that
        // gives 32000 bytes per second and a block align of 2.
        writeIntLE(bos, sampleRate * channels * 2);
        writeShortLE(bos, (short) (channels * 2));
        writeShortLE(bos, (short) 16);      //bits
        writeAscii(bos, "data");
        writeIntLE(bos, dataLen);
        // Samples are written in array order, so for more than one channel the caller must already
        // interleave them.
        for (short s : pcm) writeShortLE(bos, s);
        return bos.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream bos, String s) {
        // Each char is written as its low byte, which is enough for the four-letter ASCII chunk
        // tags used here.
        for (int i = 0; i < s.length(); i++) bos.write(s.charAt(i));
    }
    private static void writeIntLE(ByteArrayOutputStream bos, int v) {
        // Little-endian order puts the lowest byte first, as WAV requires. For example, 0x12345678
        // is written as 78 56 34 12.
        bos.write(v & 0xff);
        bos.write((v >> 8) & 0xff);
        bos.write((v >> 16) & 0xff);
        bos.write((v >> 24) & 0xff);
    }
    private static void writeShortLE(ByteArrayOutputStream bos, short v) {
        bos.write(v & 0xff);
        bos.write((v >> 8) & 0xff);
    }

    // ---------- 内部 ----------

    /**
     * 封装的 JSON POST，结果通过 Callback 返回。
     */
    private static void postJson(Context ctx, String path, JSONObject body, final Callback cb) {
        V3ApiClient.postAsync(ctx, path, body, new V3ApiClient.ResponseCallback() {
            @Override public void onSuccess(Object data) {
                // A success payload that is not a JSONObject is still reported as CODE_OK, but
                // with null data and an empty reason.
                JSONObject jo = (data instanceof JSONObject) ? (JSONObject) data : null;
                if (cb != null) cb.onResult(CODE_OK, jo != null ? jo.optString("reason", "") : "", jo);
            }
            @Override public void onFailure(int code, String msg) {
                Log.i(TAG, "edu speech fail code=" + code + " msg=" + msg);
                // The server's failure code passes through unchanged, and a null message becomes
                // an empty reason.
                if (cb != null) cb.onResult(code, msg != null ? msg : "", null);
            }
        });
    }
}
