/*
 * Robolectric tests for the list of today's words: it shows the new words of goals dated today,
 * switches to the review words, and starts a knowledge-graph exercise for the words on display.
 * Goals are added through WordFixture with a type (0 for new, 1 for review), a date and their
 * words, and the screen is then opened with today's date as its only extra.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import static edu.zenveza.learningmachineandroidapp.wordbook.WordFixture.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.zenveza.learningmachineandroidapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TodayWordsActivityTest {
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
     * Collects the word text of every child in the word layout, in display order.
     */
    private static List<String> shown(TodayWordsActivity a) {
        ViewGroup words = a.findViewById(R.id.activity_today_words_fl_words);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < words.getChildCount(); i++) {
            list.add(((TextView) words.getChildAt(i).findViewById(R.id.layout_word_match_item_tv_word)).getText().toString());
        }
        return list;
    }

    private static TodayWordsActivity open() {
        // as the today-plan page opens it
        return Robolectric.buildActivity(TodayWordsActivity.class, new Intent().putExtra("goal_date", WordFixture.today())).setup().get();
    }

    @Test
    public void todayWordsListsNewAndReviewWordsAndOpensTheExercise() {
        f.goal("g1", 0, WordFixture.today(), f.word("apple", "苹果"), f.word("book", "书"));
        f.goal("r1", 1, WordFixture.today(), f.word("cat", "猫"));
        // A goal dated long ago must not appear among today's words.
        f.goal("g0", 0, "2020-01-01", f.word("old", "旧的"));
        TodayWordsActivity a = open();
        assertEquals(Arrays.asList("apple", "book"), shown(a));
        assertTrue(a.findViewById(R.id.activity_today_words_tv_article).isEnabled());

        click(a.findViewById(R.id.activity_today_words_ll_review_words));
        assertEquals(Arrays.asList("cat"), shown(a));

        // The exercise opens for the review words now shown, so its concept list holds only cat.
        click(a.findViewById(R.id.activity_today_words_tv_exercise));
        Intent next = WordFixture.next(a);
        assertEquals("edu.zenveza.knowledgegraph.StudyPracticeActivity", next.getComponent().getClassName());
        Bundle kg = next.getBundleExtra("mKgUri");
        // Each word becomes one concept address under english/course/concepts, and the exercise
        // length passed is 10.
        assertEquals(Arrays.asList("axskg:english/course/concepts/cat"), kg.getStringArrayList("mKgUri"));
        assertEquals(10, kg.getInt("mExerciseLength"));
    }

    @Test
    public void noWordsTodayShowsTheTipAndDisablesTheActions() {
        f.goal("g0", 0, "2020-01-01", f.word("old", "旧的"));
        TodayWordsActivity a = open();
        // With only an old goal, the tip text appears and both the article and exercise actions
        // are disabled.
        assertEquals("今天没有新词", ((TextView) a.findViewById(R.id.activity_today_words_tv_tips)).getText().toString());
        assertFalse(a.findViewById(R.id.activity_today_words_tv_article).isEnabled());
        assertFalse(a.findViewById(R.id.activity_today_words_tv_exercise).isEnabled());
    }
}
