/*
 * Plays the word-match game that is reached from today's learning cards (built by
 * WordFixture.learnToday), then checks what the server stores on the day's goal. play() matches
 * each English word in the left list to its meaning in the right list. It takes the meanings from
 * the server's word table rather than from the screen, and can instead give the last word a
 * meaning that belongs to none of the shown words. A round with every match right is stored as one
 * record, with correctRate 1 and learnPhase 1, and lowers the goal's remaining learning times from
 * 4 to 3, after which today's plan offers to continue. A round with one mistake leaves the goal
 * untouched.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.click;
import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.item;
import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.WordPlanRoutes;

import java.util.ArrayList;
import java.util.List;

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
    }

    @After
    public void tearDown() {
        f.server.stop();
    }

    /** Opens the game from today's learning cards and matches each word to its meaning, the last one wrongly if asked. */
    private WordMatch1Activity play(boolean lastWrong) throws Exception {
        LearnWordsActivity learn = f.learnToday();
        // The first card showing "hello" means the learning cards have loaded the goal's words.
        assertTrue(waitFor(() -> "hello".contentEquals(((TextView) learn.findViewById(R.id.activity_learn_words_tv_word_english_1)).getText())));
        click(learn.findViewById(R.id.activity_learn_words_tv_start_challenge));
        // The game's intent carries the goal_id that the tests later look up on the server.
        WordMatch1Activity a = Robolectric.buildActivity(WordMatch1Activity.class, WordFixture.next(learn)).setup().get();
        RecyclerView en = a.findViewById(R.id.activity_word_match_rv_word_english);
        RecyclerView zh = a.findViewById(R.id.activity_word_match_rv_word_chinese);
        // The Chinese list holds two more items than the English one: these are meanings that
        // belong to no shown word, and the wrong pick in play() depends on them.
        assertTrue(waitFor(() -> en.getAdapter() != null && zh.getAdapter() != null && en.getAdapter().getItemCount() > 0
                && zh.getAdapter().getItemCount() == en.getAdapter().getItemCount() + 2));
        // Measuring and laying each list out at 1200×4000 turns every item into a child view,
        // which getChildAt and item() need.
        WordPlanTest.row(en, 0, 0); // lays each whole list out
        WordPlanTest.row(zh, 0, 0);
        List<String> words = new ArrayList<>(), meanings = new ArrayList<>();
        for (int i = 0; i < en.getChildCount(); i++) {
            words.add(((TextView) en.getChildAt(i).findViewById(R.id.layout_word_match_item_tv_word)).getText().toString());
            // The correct meaning is looked up on the server by the English word, so a wrong label
            // on the screen cannot make a wrong match pass.
            meanings.add(WordPlanRoutes.of(f.server).words.get(words.get(i)).get("inChinese").getAsString());
        }
        for (int i = 0; i < words.size(); i++) {
            String meaning = meanings.get(i);
            if (lastWrong && i == words.size() - 1) {
                // Scans every Chinese item and keeps the last text that is no shown word's
                // meaning, so the last word is sure to be matched wrongly.
                for (int j = 0; j < zh.getChildCount(); j++) {
                    String t = ((TextView) zh.getChildAt(j).findViewById(R.id.layout_word_match_item_tv_word_chinese)).getText().toString();
                    if (!meanings.contains(t)) meaning = t;
                }
            }
            // item() throws an AssertionError if no laid-out child shows the text, so a missing
            // word fails the test here.
            item(en, R.id.layout_word_match_item_tv_word, words.get(i)).performClick();
            item(zh, R.id.layout_word_match_item_tv_word_chinese, meaning).performClick();
        }
        return a;
    }

    private static String resultText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" while there is no dialog or no overview view, so that waitFor can poll this
        // without a NullPointerException.
        TextView t = d == null ? null : d.findViewById(R.id.dialog_word_match_result_tv_word_overview);
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void aRightRoundIsRecordedOnTodaysGoal() throws Exception {
        WordMatch1Activity a = play(false);
        String goalId = a.getIntent().getStringExtra("goal_id");
        // The record reaches the server asynchronously after the round, so the test waits until
        // there is exactly one.
        assertTrue(waitFor(() -> f.storedGoal(goalId).getAsJsonArray("records").size() == 1));
        JsonObject record = f.storedGoal(goalId).getAsJsonArray("records").get(0).getAsJsonObject();
        assertEquals(1.0, record.get("correctRate").getAsDouble(), 1e-9);
        assertEquals(1, record.get("learnPhase").getAsInt());
        // One right round uses up one of the goal's 4 learning times, leaving 3.
        assertEquals(3, f.storedGoal(goalId).get("remainingLearningTimes").getAsInt());
        // today's plan reads the round from the goal
        TodayPlanActivity today = Robolectric.buildActivity(TodayPlanActivity.class,
                new android.content.Intent().putExtra("plan_id", record.get("planId").getAsString())).setup().get();
        TextView learn = today.findViewById(R.id.activity_today_plan_tv_new_word_learn);
        // The learn button's label changes to the "continue" string once the goal has a record.
        assertTrue(waitFor(() -> today.getString(R.string.new_word_learn_continue).contentEquals(learn.getText())));
    }

    @Test
    public void aFirstRoundWithAMistakeIsNotRecorded() throws Exception {
        WordMatch1Activity a = play(true);
        // Five words with the last one wrong gives 4 right out of 5 in the result dialog.
        assertTrue(waitFor(() -> resultText().equals("配对正确4/5个")));
        // A short pause before the negative checks, so that a request already sent has time to
        // reach the server.
        Thread.sleep(300);
        JsonObject goal = f.storedGoal(a.getIntent().getStringExtra("goal_id"));
        assertEquals(0, goal.getAsJsonArray("records").size());
        // Still 4, the count the goal was stored with, because the wrong round was not recorded.
        assertEquals(4, goal.get("remainingLearningTimes").getAsInt());
    }
}
