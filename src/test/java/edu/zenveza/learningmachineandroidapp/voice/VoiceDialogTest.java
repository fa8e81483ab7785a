/*
 * Robolectric tests for the AI conversation dialog opened from the English tab of MainActivity,
 * for the speech helpers behind it, and for the voice test screen. Each test gets its own
 * StubServer and a signed-in user, grants microphone permission and resets the speech helper's
 * static state. It then drives the dialog through openCompanion and ask, and reads the chat list
 * through list and bubble. Replies, translations, synthesis and transcription all arrive
 * asynchronously, so each is polled with Backend.idleUntil and checked against what VoiceRoutes,
 * ErrorBookRoutes and MineRoutes recorded. Quota and trial limits are set on the routes before
 * asking.
 */
package edu.zenveza.learningmachineandroidapp.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.MainActivityTest;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.learningmachineandroidapp.VoiceTestActivity;
import edu.zenveza.stub.ErrorBookRoutes;
import edu.zenveza.stub.MineRoutes;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.VoiceRoutes;

import java.io.File;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceDialogTest {
    private StubServer server;
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        ctx = RuntimeEnvironment.getApplication();
        MainActivityTest.resetHome();
        MainActivityTest.signIn(server, ctx);
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // AltemexSpeechUtil keeps its player in a static field, which player reads with a null
        // receiver, so its state would otherwise carry over between tests; destroy is called first
        // in every test.
        AltemexSpeechUtil.destroy();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Home › English tab › AI对话: the companion dialog. */
    private Dialog openCompanion() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this only lets the activity's startup work run for 200 ms
        // before the tabs are read.
        Backend.idleUntil(() -> false, 200);
        RecyclerView tabs = a.findViewById(R.id.activity_main_rv_subjects);
        // The tab list is measured and laid out by hand at 1000 by 200 so its view holders exist;
        // without a layout pass findViewHolderForAdapterPosition returns null.
        tabs.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        tabs.layout(0, 0, 1000, 200);
        // Zeroed before each click, so a click that follows soon after another is not dropped as a
        // repeat.
        AppUtils.lastClickTime = 0;
        // Position 2 is the English tab, which brings up the fragment holding the AI dialogue
        // entry.
        tabs.findViewHolderForAdapterPosition(2).itemView.performClick();
        Backend.idleUntil(() -> false, 300);
        AppUtils.lastClickTime = 0;
        a.findViewById(R.id.fragment_english_ll_ai_dialogue).performClick();
        // The dialog is taken as the latest one shown, so nothing else may open a dialog between
        // the click and this line.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        Backend.idleUntil(() -> false, 300);
        return d;
    }

    /**
     * Lays the chat list out at 1000 by 2000 on every call, so newly added messages get bound view
     * holders before they are read.
     */
    private static RecyclerView list(Dialog d) {
        RecyclerView rv = d.findViewById(R.id.sv_voice);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /**
     * Returns the text of one view inside the row at position, or an empty string when that row is
     * not bound, the view is absent or it is not visible; callers poll for a non-empty result to
     * know that a reply has arrived.
     */
    private static String bubble(Dialog d, int position, int id) {
        RecyclerView.ViewHolder h = list(d).findViewHolderForAdapterPosition(position);
        TextView t = h == null ? null : h.itemView.findViewById(id);
        return t == null || t.getVisibility() != View.VISIBLE ? "" : t.getText().toString();
    }

    /**
     * Fills the input box and presses the send button, as a user would.
     */
    private static void ask(Dialog d, String text) {
        ((EditText) d.findViewById(R.id.user_text)).setText(text);
        d.findViewById(R.id.find).performClick();
    }

    @Test
    public void askShowsAnswerStoresHistoryAndTranslates() throws Exception {
        Backend.fetchVipStatus(ctx); // no limit known: no tip, nothing refused here
        Dialog d = openCompanion();
        // Before any question is asked, the empty-history hint is visible.
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_chat_empty).getVisibility());
        ask(d, "What is a verb?");
        // No toast appears here, because with no known quota the remaining-count tip is not shown.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        int received = R.id.dialog_ask_rv_received_iv_question;
        assertTrue(Backend.idleUntil(() -> bubble(d, 0, received).length() > 0, 5000));
        assertEquals("What is a verb?", bubble(d, 0, R.id.dialog_ask_rv_sent_iv_question));
        assertEquals("You asked: \"What is a verb?\".", bubble(d, 0, received));
        VoiceRoutes v = VoiceRoutes.of(server);
        assertEquals(1, v.sessions.size());
        // The server received the question, prefixed with a request for an English answer, in a
        // single session.
        assertEquals("please give me english answer : What is a verb?", v.sessions.get(0).get("userQuestion").getAsString());

        // the translation of a stored answer
        list(d).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cl_translate).performClick();
        assertTrue(Backend.idleUntil(() -> bubble(d, 0, R.id.tv_translate).length() > 0, 5000));
        // The translation is fetched for the stored answer and shown in the same row, under that
        // answer.
        assertEquals("（译文）You asked: \"What is a verb?\".", bubble(d, 0, R.id.tv_translate));

        String[] asked = {"What is a verb?", "Is run a verb?", "What is a noun?"};
        // Starts at 1 because the first question was already asked; at is a final copy of i that
        // the lambda can capture.
        for (int i = 1; i < 3; i++) {
            ask(d, asked[i]);
            int at = i;
            assertTrue(Backend.idleUntil(() -> bubble(d, at, received).length() > 0, 5000));
        }

        // closing sends the talk time; reopening lists the stored history in the order asked
        d.cancel();
        // Cancelling the dialog posts one record that carries correctduration.
        assertTrue(Backend.idleUntil(() -> ErrorBookRoutes.get(server).records.size() == 1, 5000));
        assertTrue(ErrorBookRoutes.get(server).records.get(0).has("correctduration"));
        Dialog again = openCompanion();
        // Waiting for row 2 means all three stored exchanges have loaded, and the loop then checks
        // that they come back in the order asked.
        assertTrue(Backend.idleUntil(() -> bubble(again, 2, received).length() > 0, 5000));
        for (int i = 0; i < 3; i++) assertEquals(asked[i], bubble(again, i, R.id.dialog_ask_rv_sent_iv_question));
    }

    @Test
    public void theCompanionTipsAtThreeLeftAndRefusesHereWithNoneLeft() throws Exception {
        VoiceRoutes voice = VoiceRoutes.of(server);
        // A quota of 3 for u1 is fetched before the dialog opens, so asking shows the
        // remaining-three toast straight away.
        voice.dailyQuota.put("u1", 3);
        Backend.fetchVipStatus(ctx);
        Dialog d = openCompanion();
        ask(d, "Hello");
        assertEquals("今日对话剩余3次", ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.idleUntil(() -> bubble(d, 0, R.id.dialog_ask_rv_received_iv_question).length() > 0, 5000));

        voice.dailyQuota.put("u1", 1); // the one asked was the last
        Backend.fetchVipStatus(ctx);
        ask(d, "Hello again");
        AlertDialog n = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("今日AI对话次数已用完，开通会员或明天再来吧。", shadowOf(n).getMessage().toString());
        // Only the first question reached the server; the second was refused in the app with the
        // used-up notice.
        assertEquals(1, voice.sessions.size());
    }

    @Test
    public void spokenQuestionIsRecordedTranscribedAndAsked() throws Exception {
        // A one-element array lets the anonymous class record when the first read happened.
        long[] start = {0};
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                // For the first 400 ms after the first read, samples form a sawtooth from -6400 to
                // 6000, computed as (i % 32 - 16) * 400; after that they are zero, so the recorder
                // hears speech followed by quiet.
                if (start[0] == 0) start[0] = System.currentTimeMillis();
                boolean speaking = System.currentTimeMillis() - start[0] < 400;
                for (int i = 0; i < n; i++) buf[off + i] = (short) (speaking ? (i % 32 - 16) * 400 : 0);
                try {
                    // A read of 1600 samples sleeps 100 ms, since 16 samples make one millisecond
                    // at 16 kHz.
                    Thread.sleep(n / 16); // real time at 16 kHz
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
        try {
            Dialog d = openCompanion();
            d.findViewById(R.id.voice).performClick();
            // The voice button stays selected while recording.
            assertTrue(d.findViewById(R.id.voice).isSelected());
            // The test never presses stop, so recording must end without any further input before
            // the audio is transcribed and asked; ten seconds are allowed for this.
            assertTrue(Backend.idleUntil(() -> bubble(d, 0, R.id.dialog_ask_rv_received_iv_question).length() > 0, 10000));
            // The sent bubble holds the transcribed text, which the server reports as audio of
            // some length.
            assertTrue(bubble(d, 0, R.id.dialog_ask_rv_sent_iv_question).startsWith("audio of "));
            assertEquals(1, VoiceRoutes.of(server).sessions.size());
        } finally {
            // The audio source is global, so it is cleared even when an assertion fails.
            org.robolectric.shadows.ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void chineseIsRefusedAndTrialAndQuotaShowTheirNotices() throws Exception {
        Dialog d = openCompanion();
        ask(d, "你好");
        // Chinese input is cleared from the box and refused with the empty-input toast.
        assertEquals("", ((EditText) d.findViewById(R.id.user_text)).getText().toString());
        assertEquals("输入问题为空，请检查输入", ShadowToast.getTextOfLatestToast());

        // An account end date of yesterday ends the trial, and asking then brings up the
        // trial-ended alert.
        MineRoutes.of(server).setAccountEnd("u1", LocalDate.now().minusDays(1));
        ask(d, "Hello");
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog n = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("试用已结束，开通会员后可继续使用AI对话。", shadowOf(n).getMessage().toString());
        n.dismiss();

        MineRoutes.of(server).setAccountEnd("u1", LocalDate.now().plusDays(30));
        VoiceRoutes.of(server).dailyQuota.put("u1", 0);
        ask(d, "Hello");
        // Waits for an alert other than the trial one that was just dismissed.
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != n, 5000));
        assertEquals("今日AI对话次数已用完，开通会员或明天再来吧。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refused question reached the list or the server.
        assertEquals(0, list(d).getAdapter().getItemCount());
        assertTrue(VoiceRoutes.of(server).sessions.isEmpty());
    }

    @Test
    public void tappingSpeakSynthesizesTheAnswerAndPlaysIt() throws Exception {
        Dialog d = openCompanion();
        ask(d, "Good morning");
        assertTrue(Backend.idleUntil(() -> bubble(d, 0, R.id.dialog_ask_rv_received_iv_question).length() > 0, 5000));
        d.findViewById(R.id.speak).performClick();
        // Waits until exactly one synthesized file exists and the player has been given exactly
        // one item.
        assertTrue(Backend.idleUntil(() -> ttsFiles().length == 1 && player().getMediaItemCount() == 1, 5000));
        assertEquals("You asked: \"Good morning\".", VoiceRoutes.of(server).synthesized.get(0));
        // A WAV header alone is 44 bytes, so a longer file also holds audio data.
        assertTrue(ttsFiles()[0].length() > 44);
        // the written file is what the player was handed, and it was told to play
        assertEquals(ttsFiles()[0].getAbsolutePath(), player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player().getPlayWhenReady());
    }

    /**
     * Reads the static player field by reflection; a missing or inaccessible field fails the test
     * as an assertion rather than as an error.
     */
    private static androidx.media3.exoplayer.ExoPlayer player() {
        try {
            java.lang.reflect.Field f = AltemexSpeechUtil.class.getDeclaredField("mMediaPlayer");
            f.setAccessible(true);
            return (androidx.media3.exoplayer.ExoPlayer) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private File[] ttsFiles() {
        // Uses the external cache when there is one and the internal cache otherwise, and keeps
        // only files whose names start with edu_tts_; listFiles gives null when the directory
        // cannot be listed, and an empty array is returned then.
        File dir = ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir();
        File[] f = dir.listFiles((x, n) -> n.startsWith("edu_tts_"));
        return f == null ? new File[0] : f;
    }

    @Test
    public void voiceTestScreenPlaysPausesResumesAndStops() throws Exception {
        VoiceTestActivity a = Robolectric.buildActivity(VoiceTestActivity.class).setup().get();
        a.editText.setText("Read this aloud");
        a.playButton.performClick();
        assertTrue(Backend.idleUntil(() -> ttsFiles().length == 1, 5000));
        assertEquals("Read this aloud", VoiceRoutes.of(server).synthesized.get(0));
        a.pauseButton.performClick();
        // Each button press is checked against the helper's static play status at once, with no
        // wait.
        assertEquals(AltemexSpeechUtil.TTS_EVENT_PAUSE, AltemexSpeechUtil.getPlayStatus());
        a.continueButton.performClick();
        assertEquals(AltemexSpeechUtil.TTS_EVENT_PLAY_START, AltemexSpeechUtil.getPlayStatus());
        a.stopButton.performClick();
        assertEquals(AltemexSpeechUtil.TTS_EVENT_PLAY_END, AltemexSpeechUtil.getPlayStatus());
        // the same text again plays the cached file without a new synthesis
        a.playButton.performClick();
        // The never-true condition only waits 300 ms, which gives a new synthesis time to reach
        // the server if one were made.
        Backend.idleUntil(() -> false, 300);
        assertEquals(1, VoiceRoutes.of(server).synthesized.size());
    }

    @Test
    public void transcribeSendsWavAndReadsTheText() throws Exception {
        // 1600 samples at 16000 Hz make 100 ms of audio, which the server reports back as audio of
        // 100 ms; the tone repeats steps from 0 to 19500 every 40 samples.
        short[] tone = new short[1600];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (i % 40 * 500);
        JSONObject[] got = new JSONObject[2];
        int[] codes = new int[3];
        EduAiSpeechClient.transcribe(ctx, EduAiSpeechClient.buildWav(tone, 16000, 1), "en", (c, r, data) -> { codes[0] = c; got[0] = data; });
        // An all-zero buffer of the same length, sent with no language, is judged as containing no
        // speech.
        EduAiSpeechClient.transcribe(ctx, EduAiSpeechClient.buildWav(new short[1600], 16000, 1), null, (c, r, data) -> { codes[1] = c; got[1] = data; });
        // An empty byte array yields CODE_PARAM; its callback is not part of the wait below, so
        // this check relies on it having run by the time the other two replies came.
        EduAiSpeechClient.transcribe(ctx, new byte[0], "en", (c, r, data) -> codes[2] = c);
        assertTrue(Backend.idleUntil(() -> got[0] != null && got[1] != null, 5000));
        assertEquals(200, codes[0]);
        assertEquals("audio of 100 ms", EduAiSpeechClient.textOf(got[0]));
        assertTrue(EduAiSpeechClient.isNoSpeech(codes[1], got[1]));
        assertEquals(EduAiSpeechClient.CODE_PARAM, codes[2]);
    }
}
