package edu.zenveza.learningmachineandroidapp.wordbook;

import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.click;
import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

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

    static LearnWordsActivity open(String date, int type) {
        Intent i = new Intent().putExtra("goal_date", date).putExtra("goal_type", type).putExtra("from_page", "todayPlanActivity");
        return Robolectric.buildActivity(LearnWordsActivity.class, i).setup().get();
    }

    private static String text(LearnWordsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String playing(LearnWordsActivity a) throws Exception {
        java.lang.reflect.Field p = LearnWordsActivity.class.getDeclaredField("mMediaPlayer");
        p.setAccessible(true);
        return ((ExoPlayer) p.get(a)).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void learnCardsPlayTheChosenAccentAndStartTheGame() throws Exception {
        f.goal("g1", 0, WordFixture.today(), true, f.word("apple", "苹果", true), f.word("book", "书", false));
        LearnWordsActivity a = open(WordFixture.today(), 0);
        assertTrue(waitFor(() -> "apple".equals(text(a, R.id.activity_learn_words_tv_word_english_1))));
        assertEquals("book", text(a, R.id.activity_learn_words_tv_word_english_2));
        assertEquals("苹果", text(a, R.id.activity_learn_words_tv_word_chinese_1));
        assertEquals("新词第1组第1轮学习", text(a, R.id.activity_learn_words_tv_title));

        click(a.findViewById(R.id.activity_learn_words_iv_media_play_1));
        assertEquals(f.server.baseUrl() + "/audio/apple-fa.mp3", playing(a));

        // settings: male British voice; a word without that voice falls back to the female British one
        click(a.findViewById(R.id.activity_learn_words_ll_settings));
        Dialog d = ShadowDialog.getLatestDialog();
        click(d.findViewById(R.id.dialog_learn_words_phonetic_symbols_cl_type_4));
        click(d.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_submit));
        click(a.findViewById(R.id.activity_learn_words_iv_media_play_1));
        assertEquals(f.server.baseUrl() + "/audio/apple-mb.mp3", playing(a));
        click(a.findViewById(R.id.activity_learn_words_iv_media_play_2));
        assertEquals(f.server.baseUrl() + "/audio/book-fb.mp3", playing(a));

        // the word card's dialog: the American button plays the chosen (male) voice of America
        a.findViewById(R.id.activity_learn_words_fl_word_card_2).performLongClick();
        Dialog w = ShadowDialog.getLatestDialog();
        assertEquals("书", ((TextView) w.findViewById(R.id.dialog_learn_words_tv_chinese)).getText().toString());
        click(w.findViewById(R.id.dialog_learn_words_iv_phonetic_symbols_american));
        assertEquals(f.server.baseUrl() + "/audio/book-ma.mp3", playing(a));

        click(a.findViewById(R.id.activity_learn_words_tv_start_challenge));
        Intent game = WordFixture.next(a);
        assertEquals(WordMatch1Activity.class.getName(), game.getComponent().getClassName());
        assertEquals("g1", game.getStringExtra("goal_id"));
    }

    @Test
    public void goalTheServerDoesNotKnowShowsTheFailure() throws Exception {
        f.goal("g1", 0, WordFixture.today(), true, f.word("apple", "苹果", true));
        // the goal's words belong to another user: the server answers 404
        edu.zenveza.stub.WordLearnRoutes.of(f.server).putGoalWords("u2", "p1", "g1", java.util.Collections.emptyList());
        open(WordFixture.today(), 0);
        assertTrue(waitFor(() -> "目标单词数据请求失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }
}
