package edu.zenveza.learningmachineandroidapp.wordbook;

import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.click;
import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.item;
import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.WordLearnRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WordMatch1ActivityTest {
    private WordFixture f;

    @Before
    public void setUp() throws Exception {
        f = new WordFixture();
        // another goal of the plan: its meanings are the wrong choices
        f.goal("g9", 0, "2020-01-01", false, f.word("cat", "猫", true), f.word("dog", "狗", true));
    }

    @After
    public void tearDown() {
        f.server.stop();
    }

    /** Opens the game as the learning page's "start challenge" does, then matches apple right and book wrong. */
    private WordMatch1Activity playOneRightOneWrong(String goalId, int type) throws Exception {
        f.goal(goalId, type, WordFixture.today(), true, f.word("apple", "苹果", true), f.word("book", "书", true));
        LearnWordsActivity learn = LearnWordsActivityTest.open(WordFixture.today(), type);
        assertTrue(waitFor(() -> "apple".contentEquals(((TextView) learn.findViewById(R.id.activity_learn_words_tv_word_english_1)).getText())));
        click(learn.findViewById(R.id.activity_learn_words_tv_start_challenge));
        Intent game = WordFixture.next(learn);
        WordMatch1Activity a = Robolectric.buildActivity(WordMatch1Activity.class, game).setup().get();
        RecyclerView en = a.findViewById(R.id.activity_word_match_rv_word_english);
        RecyclerView zh = a.findViewById(R.id.activity_word_match_rv_word_chinese);
        assertTrue(waitFor(() -> en.getChildCount() == 2 && zh.getChildCount() == 4));
        item(en, R.id.layout_word_match_item_tv_word, "apple").performClick();
        item(zh, R.id.layout_word_match_item_tv_word_chinese, "苹果").performClick();
        item(en, R.id.layout_word_match_item_tv_word, "book").performClick();
        item(zh, R.id.layout_word_match_item_tv_word_chinese, "猫").performClick();
        return a;
    }

    private static String resultText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(R.id.dialog_word_match_result_tv_word_overview);
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void gameMatchesCountsAndPostsTheRecord() throws Exception {
        playOneRightOneWrong("r1", 1);
        WordLearnRoutes routes = WordLearnRoutes.of(f.server);
        assertTrue(waitFor(() -> routes.latestRecord("r1") != null && resultText().equals("配对正确1/2个")));
        JsonObject record = routes.latestRecord("r1");
        assertEquals(0.5, record.get("correctRate").getAsDouble(), 1e-9);
        assertEquals(0, record.get("learnPhase").getAsInt());
        for (com.google.gson.JsonElement e : record.getAsJsonArray("wordRecords")) {
            JsonObject w = e.getAsJsonObject();
            assertEquals(w.get("word").getAsString().equals("apple") ? 1.0 : 0.0, w.get("scoreDegree").getAsDouble(), 0);
        }
    }

    @Test
    public void newWordRoundWithAMistakeIsNotRecorded() throws Exception {
        playOneRightOneWrong("g1", 0);
        assertTrue(waitFor(() -> resultText().equals("配对正确1/2个")));
        Thread.sleep(300);
        assertTrue(WordLearnRoutes.of(f.server).records("g1").isEmpty());
    }
}
