package com.altemex.cloud.tts.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.tts.TtsHelper;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the 16-bit mono 16 kHz PCM a TTS session streams in through an AudioTrack, on a thread of its own. The
 * members as TtsClient calls them: b(id) starts an utterance, b(pcm) queues its audio, l() marks its last audio,
 * k() pauses, r() resumes, s() stops (m() without telling), n() releases, j() tells whether it is playing.
 */
public class AudioProcess {
    /** a() audio buffered, b() played to the end, c() stopped, d() paused, a(id) resumed, onError the player's. */
    public interface a_2 {
        void a();

        void b();

        void c();

        void d();

        void onError(int code, String message);

        void a(String utteranceId);
    }

    private static final byte[] END = new byte[0];
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private a_2 listener;
    private AudioTrack track;
    private Thread thread;
    private String utteranceId;
    /** Between b(id) and the end of its audio or a stop. */
    private volatile boolean active;
    private volatile boolean paused;
    private boolean buffered;

    public void a(a_2 l) {
        listener = l;
    }

    public synchronized void b(String id) {
        m();
        utteranceId = id;
        buffered = false;
        active = true;
        if (thread == null) {
            thread = new Thread(this::play, "tts-player");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void b(byte[] pcm) {
        if (!active) return;
        if (!buffered) {
            buffered = true;
            listener.a();
        }
        queue.add(pcm);
    }

    public void l() {
        if (active) queue.add(END);
    }

    public boolean j() {
        return active && !paused;
    }

    public void k() {
        if (active && !paused) {
            paused = true;
            track().pause();
            listener.d();
        }
    }

    public void r() {
        if (active && paused) {
            paused = false;
            track().play();
            listener.a(utteranceId);
        }
    }

    public void m() {
        active = false;
        if (paused) {
            AudioTrack t = track();
            t.flush();
            t.play();
        }
        paused = false;
        queue.clear();
    }

    public void s() {
        boolean was = active;
        m();
        if (was) listener.c();
    }

    public synchronized void n() {
        m();
        if (thread != null) thread.interrupt();
        thread = null;
        if (track != null) track.release();
        track = null;
    }

    private void play() {
        try {
            while (true) {
                byte[] pcm = queue.take();
                while (paused) Thread.sleep(20);
                if (!active) continue;
                if (pcm == END) {
                    active = false;
                    listener.b();
                } else if (track().write(pcm, 0, pcm.length) < 0 && !Thread.currentThread().isInterrupted()) {
                    m();
                    listener.onError(-10201, TtsHelper.getErrorMessage(-10201));
                }
            }
        } catch (InterruptedException e) {
            // released
        }
    }

    private synchronized AudioTrack track() {
        if (track == null) {
            int min = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200), AudioTrack.MODE_STREAM);
            track.play();
        }
        return track;
    }
}
