/*
 * Robolectric tests for the word-learning screen reached from today's plan: the cards it shows,
 * which pronunciation file each play control loads, the start of the matching game, and the
 * failure shown for another user's goal. WordFixture supplies the server, the signed-in context
 * and a goal for today, and learnToday opens the screen on that goal. The player's current item is
 * read by reflection and its address is fetched, so a test checks both the chosen accent and that
 * the server really returns audio at that address.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.click;
import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LearnWordsActivityTest {
    private WordFixture f;

    @Before
    public void setUp() throws Exception {
        f = new WordFixture();
    }

    @After
    public void tearDown() {
        f.server.stop();
    }

    /**
     * Builds the screen as the today-plan page does, with the goal's date, its type and the
     * from_page marker.
     */
    static LearnWordsActivity open(String date, int type) {
        Intent i = new Intent().putExtra("goal_date", date).putExtra("goal_type", type).putExtra("from_page", "todayPlanActivity");
        return Robolectric.buildActivity(LearnWordsActivity.class, i).setup().get();
    }

    private static String text(LearnWordsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String playing(LearnWordsActivity a) throws Exception {
        // Reads the activity's own player by reflection and returns the address of the item it was
        // last given.
        java.lang.reflect.Field p = LearnWordsActivity.class.getDeclaredField("mMediaPlayer");
        p.setAccessible(true);
        return ((ExoPlayer) p.get(a)).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** The pronunciation address of the playing word; the stand-in serves a WAV there. */
    private static String playingServed(LearnWordsActivity a) throws Exception {
        String url = playing(a);
        // The first four bytes must be the RIFF tag that opens a WAV file.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertEquals("RIFF", new String(in.readNBytes(4), java.nio.charset.StandardCharsets.US_ASCII));
        }
        // Keeps what follows /word-audio/, which is 12 characters long; for
        // .../word-audio/hello/femaleAmericanAccent.wav this gives hello/femaleAmericanAccent.wav.
        return url.substring(url.lastIndexOf("/word-audio/") + 12);
    }

    @Test
    public void learnCardsPlayTheChosenAccentAndStartTheGame() throws Exception {
        LearnWordsActivity a = f.learnToday();
        assertTrue(waitFor(() -> "hello".equals(text(a, R.id.activity_learn_words_tv_word_english_1))));
        assertEquals("hi", text(a, R.id.activity_learn_words_tv_word_english_2));
        assertEquals("你好", text(a, R.id.activity_learn_words_tv_word_chinese_1));
        assertEquals("新词第1组第1轮学习", text(a, R.id.activity_learn_words_tv_title));

        click(a.findViewById(R.id.activity_learn_words_iv_media_play_1));
        // Before any setting is changed, the first card plays the female American file.
        assertEquals("hello/femaleAmericanAccent.wav", playingServed(a));

        // settings: male British voice
        click(a.findViewById(R.id.activity_learn_words_ll_settings));
        Dialog d = ShadowDialog.getLatestDialog();
        // Option 4 in the settings dialog, confirmed with submit, switches the voice to male
        // British.
        click(d.findViewById(R.id.dialog_learn_words_phonetic_symbols_cl_type_4));
        click(d.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_submit));
        click(a.findViewById(R.id.activity_learn_words_iv_media_play_2));
        assertEquals("hi/maleBritishAccent.wav", playingServed(a));

        // the word card's dialog: the American button plays the chosen (male) voice of America
        a.findViewById(R.id.activity_learn_words_fl_word_card_2).performLongClick();
        Dialog w = ShadowDialog.getLatestDialog();
        assertEquals("嗨", ((TextView) w.findViewById(R.id.dialog_learn_words_tv_chinese)).getText().toString());
        click(w.findViewById(R.id.dialog_learn_words_iv_phonetic_symbols_american));
        assertEquals("hi/maleAmericanAccent.wav", playingServed(a));

        click(a.findViewById(R.id.activity_learn_words_tv_start_challenge));
        Intent game = WordFixture.next(a);
        assertEquals(WordMatch1Activity.class.getName(), game.getComponent().getClassName());
        // The game receives a goal_id, and the goal stored under it lists all five words in order.
        assertEquals("[\"hello\",\"hi\",\"bye\",\"name\",\"school\"]", f.storedGoal(game.getStringExtra("goal_id")).get("words").toString());
    }

    @Test
    public void anotherUsersGoalShowsTheFailure() throws Exception {
        // Opening and closing the screen once as the first user ensures that today's goal exists
        // before switching users.
        f.learnToday().finish();
        // signed in as another user, the goal's words are refused (404)
        Backend.signIn(f.server, f.ctx, "u2", null);
        open(WordFixture.today(), 0);
        assertTrue(waitFor(() -> "目标单词数据请求失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }
}
