/*
 * Round-trips one second of a 16 kHz tone through the Opus, MP3 and Speex codec classes, then
 * checks the status each layer gives for empty input or misuse. tone builds the PCM, and inPieces
 * pushes it through an encode or decode method in odd-sized chunks and concatenates whatever comes
 * out. likeness then compares the decoded signal with the original. Output length and compression
 * ratio are checked against the frame sizes each codec works in. Each status array is a
 * one-element out-parameter that every call overwrites.
 */
package cn.gardario.audioPlatform.audioCoreService.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.gardario.utils.AudioCodecLame;
import cn.gardario.utils.AudioCodecOpus;
import cn.gardario.utils.AudioCodecOpusStd;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The codecs on the native stand-in (stubs/native): a 16 kHz tone encoded in pieces and decoded back. */
@RunWith(RobolectricTestRunner.class)
public class AudioCodecTest {
    /**
     * Serves both as the codec sample rate and as the number of samples in one second of the tone.
     */
    private static final int RATE = 16000;

    /** One second of a 440 Hz tone, 16-bit mono little-endian. */
    private static byte[] tone() {
        // 16000 samples of 2 bytes each make a 32000-byte buffer.
        ByteBuffer b = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        return b.array();
    }

    /**
     * Lets encode and decode methods that throw the checked CodecException be passed as method
     * references, which java.util.function types would not accept.
     */
    private interface Step {
        byte[] apply(byte[] part) throws CodecException;
    }

    /** Feeds the data in uneven pieces, as a recorder or a socket would. */
    private static byte[] inPieces(byte[] data, Step step) throws CodecException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 1001 is odd, so chunks split 16-bit samples and never line up with codec frames. 32000
        // bytes make 31 full pieces and one of 969 bytes.
        for (int i = 0; i < data.length; i += 1001) {
            byte[] part = java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + 1001));
            byte[] got = step.apply(part);
            // A null result means the codec kept the piece buffered and produced nothing yet.
            if (got != null) out.writeBytes(got);
        }
        return out.toByteArray();
    }

    /** The best normalised correlation of the decoded signal with the tone, over the codec's delay. */
    private static double likeness(byte[] a, byte[] b) {
        ByteBuffer x = ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer y = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        double best = 0;
        // Tries every shift up to 1199 samples. The furthest sample read is 11999 + 1199 = 13198,
        // inside one second of output.
        for (int lag = 0; lag < 1200; lag++) {
            double xy = 0, xx = 0, yy = 0;
            // The window of samples 2000 to 11999 leaves out both ends, where codec start-up and
            // padding distort the signal.
            for (int i = 2000; i < 12000; i++) {
                double p = x.getShort(2 * i), q = y.getShort(2 * (i + lag));
                xy += p * q;
                xx += p * p;
                yy += q * q;
            }
            // The +1 keeps the division finite when one signal is all zeros. A value near 1 means
            // the decoded wave matches the tone at that shift.
            best = Math.max(best, xy / Math.sqrt(xx * yy + 1));
        }
        return best;
    }

    @Test
    public void opusRoundTripKeepsLengthAndWaveform() throws Exception {
        byte[] pcm = tone();
        Codec[][] pairs = {
                {new OpusWavCodec(Codec.ENCODE, RATE), new OpusWavCodec(Codec.DECODE, RATE)},
                {new OpusStdWavCodec(Codec.ENCODE, RATE), new OpusStdWavCodec(Codec.DECODE, RATE)},
                {new OpusHuaweiWavCodec(Codec.ENCODE, RATE), new OpusHuaweiWavCodec(Codec.DECODE, RATE)}};
        for (Codec[] pair : pairs) {
            byte[] opus = inPieces(pcm, pair[0]::genAudio);
            // Requires better than 4:1 compression, under 8000 bytes for the 32000 of PCM.
            assertTrue(opus.length > 0 && opus.length < pcm.length / 4);
            byte[] decoded = inPieces(opus, pair[1]::decodeAudioData);
            // 50 whole 20 ms frames in, 50 out
            assertEquals(pcm.length, decoded.length);
            assertTrue(likeness(pcm, decoded) > 0.9);
            // 20 ms at 16 kHz is 320 samples, 640 bytes, and 32000 / 640 = 50 exactly, so the
            // encoder has no partial frame left to flush.
            assertNull(pair[0].flush());
            pair[1].flush();
        }
    }

    @Test
    public void mp3RoundTripThroughAudioCodec() throws Exception {
        byte[] pcm = tone();
        // A one-element array through which every AudioCodec call reports its status; 0 after
        // construction means the format pair was accepted.
        int[] err = {0};
        AudioCodec enc = new AudioCodec("audio/mpeg", "raw", AudioCodec.ENCODE, err);
        assertEquals(0, err[0]);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.writeBytes(inPieces(pcm, part -> enc.genAudio(part, err)));
        // The MP3 encoder holds data back until flush, so its final frames are appended after the
        // pieces.
        mp3.writeBytes(enc.flush(err));
        assertTrue(mp3.size() > 0 && mp3.size() < pcm.length / 4);

        AudioCodec dec = new AudioCodec("audio/mpeg", "raw", AudioCodec.DECODE, err);
        byte[] decoded = inPieces(mp3.toByteArray(), part -> dec.decodeAudioData(part, err));
        // whole 576-sample frames, with the encoder's padding at both ends
        assertEquals(0, decoded.length % (576 * 2));
        // Each frame is 576 × 2 = 1152 bytes, and the bound allows up to 4 padding frames, 4608
        // bytes, beyond the input length.
        assertTrue(decoded.length >= pcm.length && decoded.length <= pcm.length + 4 * 576 * 2);
        assertTrue(likeness(pcm, decoded) > 0.9);
        dec.flush(err);
    }

    @Test
    public void speexRoundTripKeepsLengthAndWaveform() throws Exception {
        byte[] pcm = tone();
        PcmSpeexCodec enc = new PcmSpeexCodec(Codec.ENCODE, RATE);
        byte[] spx = inPieces(pcm, enc::genAudio);
        assertTrue(spx.length > 0 && spx.length < pcm.length / 4);
        PcmSpeexCodec dec = new PcmSpeexCodec(Codec.DECODE, RATE);
        byte[] decoded = inPieces(spx, dec::decodeAudioData);
        assertEquals(pcm.length, decoded.length);
        // Speex gets a lower likeness threshold than Opus and MP3.
        assertTrue(likeness(pcm, decoded) > 0.8);
        enc.flush();
        dec.flush();
    }

    @Test
    public void nullOrEmptyDataAnswersTheWrappersStatus() {
        int[] status = {0};
        AudioCodecOpus opus = new AudioCodecOpus();
        opus.init(1, RATE);
        assertNull(opus.compress(null, status));
        // Null and empty input give distinct codes, and the Opus wrapper and OpusStd wrapper each
        // use their own numbers.
        assertEquals(-9989, status[0]);
        assertNull(opus.extract(new byte[0], status));
        assertEquals(-9988, status[0]);
        opus.release();

        AudioCodecOpusStd std = new AudioCodecOpusStd();
        assertNull(std.compress(null, status));
        assertEquals(55547, status[0]);
        assertNull(std.extract(new byte[0], status));
        assertEquals(55548, status[0]);

        AudioCodec mp3 = new AudioCodec("audio/mpeg", "raw", AudioCodec.DECODE, status);
        assertNull(mp3.decodeAudioData(null, status));
        assertEquals(-9989, status[0]);
        assertNull(new AudioCodecLame().compress(null, status));
        assertEquals(-9989, status[0]);
    }

    @Test
    public void wrongDirectionFormatOrModeIsRefused() throws Exception {
        int[] status = {0};
        // an encoder asked to decode: null and a negative status from the native side
        OpusWavCodec enc = new OpusWavCodec(Codec.ENCODE, RATE);
        // opusObj is the encoder's wrapper, so asking it to extract goes to a native side set up
        // for encoding only.
        assertNull(enc.opusObj.extract(new byte[]{0, 1, 2}, status));
        assertEquals(-1, status[0]);
        // an unknown format leaves the data as it is
        AudioCodec none = new AudioCodec("audio/ogg", "opus", AudioCodec.DECODE, status);
        assertEquals(AudioCodec.JAVA_NOT_SUPPORT_FORMAT, status[0]);
        byte[] data = {1, 2, 3};
        // An unsupported format passes the input through as the same bytes rather than null.
        assertArrayEquals(data, none.decodeAudioData(data, status));
        new AudioCodec("audio/x-wav", "mp3", AudioCodec.ENCODE, status);
        assertEquals(AudioCodec.JAVA_NOT_SUPPORT_CODEC, status[0]);
        // a mode that is neither 1 nor 2 (Mp3RawCodec hands its type on unchanged)
        assertEquals(-1, new AudioCodecLame().init(Codec.ENCODE, RATE));
    }
}
