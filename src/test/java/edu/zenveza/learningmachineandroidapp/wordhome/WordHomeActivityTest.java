/*
 * Checks which card the word home screen shows (plan, detect or error) and where its buttons lead,
 * against a fresh StubServer per test. storePlan writes plans straight into WordPlanRoutes before
 * the activity is built, so the first load sees them. A stored token the server cannot verify is
 * used to reach the error card.
 */
package edu.zenveza.learningmachineandroidapp.wordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.net.config.TokenStore;
import app.util.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.word.R;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.WordPlanRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordHomeActivityTest {
    private StubServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn() {
        // Passes a user record holding only the userId.
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\"}");
    }

    /**
     * Builds the plan id from the name, for example plan-颜色单词, with owner u1, six words and one
     * chapter. Each call also adds hello to u1's mastered set; a set ignores the duplicate, so two
     * calls still leave one learned word.
     */
    private void storePlan(String name, boolean active) {
        JsonObject p = new JsonObject();
        String id = "plan-" + name;
        p.addProperty("id", id);
        p.addProperty("objectId", id);
        p.addProperty("owner", "u1");
        p.addProperty("name", name);
        p.addProperty("grade", "三年级上册");
        p.addProperty("press", "pep");
        p.addProperty("startDate", "2026-12-16");
        p.addProperty("endDate", "2026-12-18");
        p.addProperty("wordsCount", 6);
        p.addProperty("active", active);
        JsonArray ch = new JsonArray();
        ch.add("axskg:english/Unit 1 Hello#pep3a");
        p.add("chapters", ch);
        WordPlanRoutes.of(server).plans.put(id, p);
        WordPlanRoutes.of(server).mastered.computeIfAbsent("u1", k -> new java.util.LinkedHashSet<>()).add("hello");
    }

    private static String text(WordHomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheActivePlansCardAndContinuesToTodaysPlan() throws Exception {
        signIn();
        storePlan("旧计划", false);
        storePlan("颜色单词", true);
        WordHomeActivity home = Robolectric.buildActivity(WordHomeActivity.class).setup().get();
        // Of the two stored plans only the active one, 颜色单词, is expected on the card.
        assertTrue(Backend.idleUntil(() -> home.planCard.getVisibility() == View.VISIBLE, 5000));
        assertEquals("颜色单词", text(home, R.id.word_home_tv_plan_name));
        // Grade and press are shown joined by " · ".
        assertEquals("三年级上册 · pep", text(home, R.id.word_home_tv_plan_book));
        assertEquals("6", text(home, R.id.word_home_tv_words_count));
        // One mastered word in total, because both storePlan calls added the same word.
        assertEquals("1", text(home, R.id.word_home_tv_learned_count));
        // Zeroed so the click is not held back by the time check on lastClickTime.
        AppUtils.lastClickTime = 0;
        home.findViewById(R.id.word_home_btn_continue).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("edu.zenveza.learningmachineandroidapp.wordbook.TodayPlanActivity", next.getComponent().getClassName());
        assertEquals("plan-颜色单词", next.getStringExtra("plan_id"));
    }

    @Test
    public void noPlanShowsTheDetectCardAndSignedOutShowsTheError() throws Exception {
        signIn();
        WordHomeActivity home = Robolectric.buildActivity(WordHomeActivity.class).setup().get();
        assertTrue(Backend.idleUntil(() -> home.detectCard.getVisibility() == View.VISIBLE, 5000));
        // With no plan, the report button only shows the need-plan toast, and continue opens the
        // start-challenge screen instead.
        home.findViewById(R.id.word_home_btn_report).performClick();
        assertEquals(ctx.getString(R.string.word_home_report_need_plan), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.word_home_btn_continue).performClick();
        assertEquals("edu.zenveza.learningmachineandroidapp.wordbook.StartChallengeActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Saves tokens the server cannot verify; calling loadPlans directly reloads with them, and
        // the error card shows the expired sign-in message.
        TokenStore.saveTokens(ctx, "not-a-token", "no-refresh");
        home.loadPlans();
        assertTrue(Backend.idleUntil(() -> home.errorCard.getVisibility() == View.VISIBLE, 5000));
        assertEquals("登录状态已失效，请重新登录后再试", text(home, R.id.word_home_tv_error));
    }
}
