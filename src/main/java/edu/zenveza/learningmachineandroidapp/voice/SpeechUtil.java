/*
 * Runs at most one dictation at a time and wraps TTS playback status and stop. startDictation
 * cancels the Recorder in current, stores a new one there and runs it on its own thread. The
 * Recorder reads microphone blocks until it is cancelled or its silence or time limits end it,
 * then uploads the audio or reports at once. Every outcome passes through deliver, which reports
 * once, clears current only if it still points to that Recorder, and posts the callback to the
 * main thread. init must be called first because the upload uses the stored application context.
 */
package edu.zenveza.learningmachineandroidapp.voice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;


import java.util.Arrays;

/**
 * 语音听写（ASR）与语音播报的入口，供语音助手弹窗使用。
 *
 * Dictation records 16 kHz mono 16-bit PCM with AudioRecord until the speaker pauses, packs it as
 * WAV and sends it to EduAiSpeechClient.transcribe; the recognised text, or an error code, comes
 * back on the main thread. Broadcasting (reading an answer aloud) is AltemexSpeechUtil's TTS.
 */
public class SpeechUtil {

    private static final String TAG = "SpeechUtil";

    /** Recording was stopped before it finished (dialog closed, new dictation started). */
    public static final int ERROR_CANCELED = 1;
    /** The microphone could not be opened or read. */
    public static final int ERROR_RECORD = 2;
    /** No HTTP response: V3ApiClient reports transport failures as -1. */
    public static final int ERROR_NETWORK = -1;

    /**
     * Used for the AudioRecord rate, the buffer sizing and the WAV header.
     */
    public static final int SAMPLE_RATE = 16000;
    /** Amplitude (RMS of 16-bit samples) above which a block counts as speech. */
    private static final double SPEECH_RMS = 800;
    /** Recording ends after this much silence following speech. */
    private static final long END_SILENCE_MS = 1500;
    /** Recording ends when nothing was said within this time. */
    private static final long START_TIMEOUT_MS = 5000;
    /** Longest recording. */
    private static final long MAX_RECORD_MS = 15000;

    /** 朗读处于暂停状态；新回答到来前由调用方清除。 */
    public static boolean isPauseStatus = false;

    /**
     * Null until init runs; passed to EduAiSpeechClient.transcribe.
     */
    private static Context appCtx;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written under the class lock and read without it, so volatile makes a new Recorder visible
     * to stopVoiceBroadcast and startDictation.
     */
    private static volatile Recorder current;

    public interface SpeechCallback {
        void dictationError(int errorCode, @NonNull String errorMessage);

        void dictationResults(@NonNull String resultStr);
    }

    public static void init(Activity activity) {
        appCtx = activity.getApplicationContext();
    }

    public static boolean isCancelSpeechError(int errorCode) {
        return errorCode == ERROR_CANCELED;
    }

    public static boolean isNetworkSpeechError(int errorCode) {
        return errorCode == ERROR_NETWORK;
    }

    /** 是否正在播报（朗读回答）。 */
    public static boolean isSpeaking() {
        // Counts as speaking only for the start and resume events; a paused or stopped status
        // returns false.
        int status = AltemexSpeechUtil.getPlayStatus();
        return status == AltemexSpeechUtil.TTS_EVENT_PLAY_START || status == AltemexSpeechUtil.TTS_EVENT_RESUME;
    }

    /** 停止播报，并结束正在进行的听写（以取消回调）。 */
    public static void stopVoiceBroadcast() {
        isPauseStatus = false;
        AltemexSpeechUtil.stop();
        // Read once into a local so a deliver on another thread that nulls current cannot make the
        // cancel call fail.
        Recorder r = current;
        if (r != null) {
            r.cancel();
        }
    }

    /**
     * Starts one dictation. A dictation still running is cancelled first. The caller must hold
     * RECORD_AUDIO and have called init.
     */
    public static void startDictation(SpeechCallback callback) {
        // The old Recorder only gets its flag set. Its thread may still deliver ERROR_CANCELED to
        // its own callback after the new dictation has started.
        Recorder old = current;
        if (old != null) {
            old.cancel();
        }
        Recorder r = new Recorder(callback);
        synchronized (SpeechUtil.class) {
            current = r;
        }
        new Thread(r, "dictation").start();
    }

    private static void post(Runnable task) {
        mainHandler.post(task);
    }

    private static final class Recorder implements Runnable {
        private final SpeechCallback callback;
        private volatile boolean canceled;
        /**
         * Guarded by this Recorder's monitor in deliver.
         */
        private boolean finished;

        Recorder(SpeechCallback callback) {
            this.callback = callback;
        }

        void cancel() {
            canceled = true;
        }

        /** Delivers exactly one outcome on the main thread. */
        private void deliver(Integer errorCode, String text) {
            synchronized (this) {
                // Any second call, for example from a late transcribe callback, is dropped, so the
                // callback fires at most once.
                if (finished) return;
                finished = true;
            }
            synchronized (SpeechUtil.class) {
                // The identity check keeps a newer Recorder installed by startDictation from being
                // cleared by an older one finishing.
                if (current == this) current = null;
            }
            post(() -> {
                if (callback == null) return;
                if (errorCode != null) {
                    callback.dictationError(errorCode, text == null ? "" : text);
                } else {
                    callback.dictationResults(text == null ? "" : text);
                }
            });
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Size in bytes. 16000 / 5 = 3200 samples × 2 bytes = 6400 bytes, so with a smaller
            // minimum each read below is 3200 shorts, about 200 ms.
            int bufSize = Math.max(minBuf, SAMPLE_RATE / 5 * 2); // at least 200 ms
            AudioRecord record;
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            } catch (Exception e) {
                Log.w(TAG, "AudioRecord create failed", e);
                deliver(ERROR_RECORD, "record_init_failed");
                return;
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                deliver(ERROR_RECORD, "record_init_failed");
                return;
            }
            // Starts with 32000 samples (2 s) and grows as needed. The 15 s cap means about 240000
            // samples plus one block at most.
            short[] pcm = new short[SAMPLE_RATE * 2];
            int total = 0;
            boolean heard = false;
            long start = System.currentTimeMillis();
            long lastVoice = start;
            try {
                record.startRecording();
                short[] block = new short[bufSize / 2];
                // Cancellation is only seen between reads, so a cancel takes effect within about
                // one block.
                while (!canceled) {
                    int n = record.read(block, 0, block.length);
                    // A negative count is an AudioRecord error code, not a length.
                    if (n < 0) {
                        deliver(ERROR_RECORD, "record_read_failed");
                        return;
                    }
                    long now = System.currentTimeMillis();
                    if (n > 0) {
                        // Example: total 30000 plus n 3200 is 33200, above 32000, so the buffer
                        // grows to max(64000, 33200) = 64000.
                        if (total + n > pcm.length) pcm = Arrays.copyOf(pcm, Math.max(pcm.length * 2, total + n));
                        System.arraycopy(block, 0, pcm, total, n);
                        total += n;
                        if (rms(block, n) >= SPEECH_RMS) {
                            heard = true;
                            lastVoice = now;
                        }
                    } else {
                        Thread.sleep(10); // nothing buffered yet
                    }
                    // Example: speech ends at 4000 ms and no block passes the threshold
                    // afterwards, so the loop stops once now reaches 5500 ms.
                    if (heard && now - lastVoice >= END_SILENCE_MS) break;
                    if (!heard && now - start >= START_TIMEOUT_MS) break;
                    if (now - start >= MAX_RECORD_MS) break;
                }
            } catch (Exception e) {
                Log.w(TAG, "recording failed", e);
                deliver(ERROR_RECORD, "record_failed");
                return;
            } finally {
                // stop() can throw if recording never started. Swallowing it ensures release()
                // still runs.
                try {
                    record.stop();
                } catch (Exception ignore) {
                }
                record.release();
            }
            // Checked after the loop, so a cancel that arrives as a limit is reached is still
            // reported as canceled.
            if (canceled) {
                deliver(ERROR_CANCELED, "canceled");
                return;
            }
            if (!heard) {
                // Nothing was said: an empty result, no upload.
                deliver(null, "");
                return;
            }
            // Only the recorded samples are packed, not the unused capacity of pcm.
            byte[] wav = EduAiSpeechClient.buildWav(Arrays.copyOf(pcm, total), SAMPLE_RATE, 1);
            EduAiSpeechClient.transcribe(appCtx, wav, "en", (code, reason, data) -> {
                // Rechecked in the upload callback because a cancel can arrive while the request
                // is in flight.
                if (canceled) {
                    deliver(ERROR_CANCELED, "canceled");
                } else if (code == EduAiSpeechClient.CODE_OK) {
                    // A successful response that the client reports as no speech becomes an empty
                    // result rather than an error.
                    deliver(null, EduAiSpeechClient.isNoSpeech(code, data) ? "" : EduAiSpeechClient.textOf(data));
                } else {
                    // Any other code is passed through as the error code, so a transport failure
                    // arrives as -1, matching ERROR_NETWORK.
                    deliver(code, reason);
                }
            });
        }

        /**
         * Root mean square of the first n samples; Math.max guards n = 0. Example: samples all
         * ±800 give 800, which exactly meets SPEECH_RMS and counts as speech.
         */
        private static double rms(short[] block, int n) {
            double sum = 0;
            for (int i = 0; i < n; i++) sum += (double) block[i] * block[i];
            return Math.sqrt(sum / Math.max(1, n));
        }
    }
}
