/*
 * Drives SpeechSynthesizer end to end against a local WebSocket TTS server started per test. setUp
 * writes the server's URL, app key and secret, plus the four voice settings at 50, into the
 * SpeechUtility parameters before building the synthesizer. Each test then speaks or writes a file
 * and waits with Backend.idleUntil until the listener has collected the expected events in heard.
 * tearDown releases the synthesizer, stops the server and clears Config, so settings from one test
 * do not reach the next.
 */
package com.altemex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.params.Config;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.stub.TtsSocketServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

/** The cloud TTS SDK, as its README example uses it, against the WebSocket stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesizerTest {
    private TtsSocketServer tts;
    private SpeechSynthesizer synthesizer;
    /**
     * A copy-on-write list, because the player and socket threads add events while the test thread
     * reads and streams the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final SynthesizerListener listener = new SynthesizerListener() {
        @Override
        public void onEvent(int event) {
            // Events are stored as their number in text and errors as "error <code>", so a single
            // list and a plain contains check cover both.
            heard.add(String.valueOf(event));
        }

        @Override
        public void onError(int code, String message) {
            heard.add("error " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        tts = new TtsSocketServer().start();
        SpeechUtility utility = SpeechUtility.createUtility(RuntimeEnvironment.getApplication());
        utility.setParameter("tts_server_key", tts.url());
        utility.setParameter("tts_app_key", tts.appKey);
        utility.setParameter("tts_secret_key", tts.secret);
        for (String key : new String[]{"tts_speed_key", "tts_volume_key", "tts_pitch_key", "tts_bright_key"}) {
            // Speed, volume, pitch and brightness all set to the same value of 50.
            utility.setParameter(key, "50");
        }
        synthesizer = new SpeechSynthesizer();
    }

    @After
    public void tearDown() throws Exception {
        synthesizer.release();
        tts.stop();
        Config.clear();
    }

    @Test
    public void speaksTheServersAudioAndReportsTheEnd() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Counts the bytes written to any AudioTrack. It is removed in finally so it cannot count
        // audio from other tests.
        ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(counter);
        try {
            synthesizer.startSpeaking("hello world", listener);
            // Waits up to 10 s for both the synthesis-end and play-end events, which come in
            // either order.
            assertTrue(Backend.idleUntil(() -> heard.contains("2106") && heard.contains("2102"), 10000));
            // the "buffered" event comes 5 ms after the first audio
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // started, then synthesis ended and played to the end (the player's thread and the socket's post these two,
            // in either order); audio buffered on the way
            List<String> events = heard.stream().filter(e -> !e.equals("2103")).toList();
            // 2103 is filtered out before checking order, so only 2101, 2102 and 2106 are counted.
            assertEquals("2101", events.get(0));
            assertEquals(java.util.Set.of("2102", "2106"), java.util.Set.copyOf(events.subList(1, events.size())));
            assertEquals(3, events.size());
            assertTrue(heard.contains("2103"));
            assertEquals(List.of("hello world"), tts.texts);
            // 60 ms of 16 kHz 16-bit audio per character
            assertEquals(11 * 960 * 2, played.get());
            assertTrue(!synthesizer.isSpeaking());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(counter);
        }
    }

    @Test
    public void synthesizesToAFile() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tts.pcm");
        synthesizer.synthesizeToUri("abc", out.getPath(), listener);
        assertTrue(Backend.idleUntil(() -> heard.contains("2102"), 10000));
        // "abc" gives 3 × 960 × 2 = 5760 bytes written to the file instead of played.
        assertEquals(3 * 960 * 2, Files.size(out.toPath()));
    }

    @Test
    public void wrongSecretOrVoiceIsReportedAsTheServersError() throws Exception {
        synthesizer.setParameter("tts_secret_key", "not-the-secret");
        synthesizer.startSpeaking("hello", listener);
        // The server's error code arrives through onError as "error 20301".
        assertTrue(Backend.idleUntil(() -> heard.contains("error 20301"), 10000));

        synthesizer.setParameter("tts_secret_key", tts.secret);
        synthesizer.setParameter("tts_vcn_key", "robot");
        synthesizer.startSpeaking("hello", listener);
        assertTrue(Backend.idleUntil(() -> heard.contains("error 20302"), 10000));
        // Neither refused request got as far as the server recording its text.
        assertTrue(tts.texts.isEmpty());
    }

    @Test
    public void noServerSetStartsNothing() throws Exception {
        Config.remove("tts_server_key");
        synthesizer.startSpeaking("hello", listener);
        // The result is ignored: the test waits out the 300 ms and expects no event in that time.
        Backend.idleUntil(() -> !heard.isEmpty(), 300);
        assertTrue(heard.isEmpty());
    }
}
