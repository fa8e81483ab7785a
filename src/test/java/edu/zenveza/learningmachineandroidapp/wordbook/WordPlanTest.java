package edu.zenveza.learningmachineandroidapp.wordbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.net.config.TokenStore;
import app.util.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.WordPlanRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WordPlanTest {
    private StubServer server;
    private WordPlanRoutes words;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        words = WordPlanRoutes.of(server);
        String[] t = server.issueTokens("u1", 3600);
        TokenStore.saveTokens(ctx, t[0], t[1]);
        app.prefs.UserSession.saveUserInfo(ctx, "{\"userId\":\"u1\",\"userName\":\"Lin\"}");
        PlanInfoManager.getPlanInfoList().clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void click(View v) {
        AppUtils.lastClickTime = 0;
        assertTrue(v.performClick());
    }

    static RecyclerView list(Activity a, int id) throws InterruptedException {
        RecyclerView rv = a.findViewById(id);
        assertTrue(Backend.idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0, 5000));
        return rv;
    }

    static View row(RecyclerView rv, int position, int id) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1200, 4000);
        View item = rv.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    static Intent next(Activity a) throws InterruptedException {
        Backend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Plans made as the app makes them: the user picks units, the words per day, and submits. */
    @Test
    public void chooseTwoUnitsAndWordsPerDayCreatesThePlanAndOpensTodaysPlan() throws Exception {
        UnitSelectActivity select = Robolectric.buildActivity(UnitSelectActivity.class).setup().get();
        RecyclerView units = list(select, R.id.activity_unit_select_rv_chapters);
        assertEquals(3, units.getAdapter().getItemCount());
        click(row(units, 0, R.id.layout_select_chapter_item_iv_check));
        click(row(units, 1, R.id.layout_select_chapter_item_iv_check));
        click(select.findViewById(R.id.activity_unit_select_tv_submit));
        Intent create = next(select);
        assertEquals(CreateVocabularyPlanActivity.class.getName(), create.getComponent().getClassName());

        CreateVocabularyPlanActivity plan = Robolectric.buildActivity(CreateVocabularyPlanActivity.class, create).setup().get();
        RecyclerView options = list(plan, R.id.activity_create_vocabulary_plan_rv_plans);
        assertEquals(3, options.getAdapter().getItemCount()); // 13 words: 5, 10 or 15 a day
        click(row(options, 1, 0));
        click(plan.findViewById(R.id.activity_create_vocabulary_plan_tv_submit));
        Intent today = next(plan);
        assertEquals(TodayPlanActivity.class.getName(), today.getComponent().getClassName());

        JsonObject stored = words.plans.get(today.getStringExtra("plan_id"));
        assertEquals(13, stored.get("wordsCount").getAsInt());
        assertEquals(10, stored.get("wordsDailyLearning").getAsInt());
        assertEquals("pep", stored.get("press").getAsString());
        assertEquals(2, stored.getAsJsonArray("chapters").size());

        TodayPlanActivity todayPlan = Robolectric.buildActivity(TodayPlanActivity.class, today).setup().get();
        TextView total = todayPlan.findViewById(R.id.activity_today_plan_tv_total_words_num);
        assertTrue(Backend.idleUntil(() -> total.getText().toString().contains("13"), 5000));
        assertEquals(stored.get("name").getAsString(),
                ((TextView) todayPlan.findViewById(R.id.activity_today_plan_tv_plan_name)).getText().toString());
        assertEquals(View.VISIBLE, todayPlan.findViewById(R.id.activity_today_plan_tv_new_word_learn).getVisibility());
    }
}
