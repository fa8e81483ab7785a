package edu.zenveza.learningmachineandroidapp.wordbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvirix.common.bean.DailyGoalInfo;
import com.ralvirix.common.bean.WordPlanInfo;

import app.util.AppUtils;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.WordPlanRoutes;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A signed-in user, with a word plan "p1" cached as the current one. */
final class WordFixture {
    final StubServer server;
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<DailyGoalInfo.GoalInfo> goals = new ArrayList<>();

    WordFixture() throws Exception {
        server = Backend.start();
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\",\"nickname\":\"Tom\"}");
        WordConstants.clearAll();
        WordConstants.clearLearningGoalCollection();
        WordPlanInfo plan = new WordPlanInfo();
        plan.id = "p1";
        plan.name = "Unit words";
        WordConstants.setWordPlan(plan);
    }

    static String today() {
        return AppUtils.formatDate(System.currentTimeMillis());
    }

    /** A word of a goal the plan pages cached: "apple:苹果". */
    JsonObject word(String w, String chinese) {
        JsonObject o = new JsonObject();
        o.addProperty("word", w);
        o.addProperty("inChinese", chinese);
        return o;
    }

    /** A goal in the app's plan cache, as the plan pages leave it (TodayPlan, PlanDetails). */
    DailyGoalInfo.GoalInfo goal(String id, int type, String date, JsonObject... words) {
        DailyGoalInfo.GoalInfo g = new DailyGoalInfo.GoalInfo();
        g.id = id;
        g.planId = "p1";
        g.type = type;
        g.plannedDate = date;
        g.remainingLearningTimes = type == 0 ? 4 : 0;
        g.words = new ArrayList<>();
        for (JsonObject w : words) g.words.add(w.get("word").getAsString());
        goals.add(g);
        WordConstants.init(new ArrayList<>(goals));
        return g;
    }

    /**
     * Today's new words as the user reaches them: a plan of the first unit, 5 words a day, made on the unit and plan
     * screens; today's plan; the words offered there taken as today's goal. Returns the learning cards' screen.
     */
    LearnWordsActivity learnToday() throws Exception {
        UnitSelectActivity select = Robolectric.buildActivity(UnitSelectActivity.class).setup().get();
        click(WordPlanTest.row(WordPlanTest.list(select, R.id.activity_unit_select_rv_chapters), 0, R.id.layout_select_chapter_item_iv_check));
        click(select.findViewById(R.id.activity_unit_select_tv_submit));
        CreateVocabularyPlanActivity create = Robolectric.buildActivity(CreateVocabularyPlanActivity.class, WordPlanTest.next(select)).setup().get();
        click(WordPlanTest.row(WordPlanTest.list(create, R.id.activity_create_vocabulary_plan_rv_plans), 0, 0));
        click(create.findViewById(R.id.activity_create_vocabulary_plan_tv_submit));
        TodayPlanActivity today = Robolectric.buildActivity(TodayPlanActivity.class, WordPlanTest.next(create)).setup().get();
        TextView total = today.findViewById(R.id.activity_today_plan_tv_total_words_num);
        waitFor(() -> total.getText().toString().contains("6"));
        click(today.findViewById(R.id.activity_today_plan_tv_new_word_learn));
        PreLearnWordSelectActivity pick = Robolectric.buildActivity(PreLearnWordSelectActivity.class, WordPlanTest.next(today)).setup().get();
        WordPlanTest.list(pick, R.id.activity_pre_learn_word_select_rv_words);
        click(pick.findViewById(R.id.activity_pre_learn_word_select_tv_start_learn));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pre_learn_word_unselect_tv_start_learn));
        return Robolectric.buildActivity(LearnWordsActivity.class, WordPlanTest.next(pick)).setup().get();
    }

    /** The stand-in's copy of the user's daily goal. */
    JsonObject storedGoal(String id) {
        for (List<JsonObject> list : WordPlanRoutes.of(server).goals.values()) {
            for (JsonObject g : list) if (g.get("id").getAsString().equals(id)) return g;
        }
        return null;
    }

    static <T> T fromJson(JsonObject o, Class<T> c) {
        return new Gson().fromJson(o, c);
    }

    static void click(View v) {
        AppUtils.lastClickTime = 0;
        v.performClick();
    }

    /** The item of a laid-out list whose text view (by id) shows the text. */
    static View item(RecyclerView rv, int textId, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.widget.TextView tv = rv.getChildAt(i).findViewById(textId);
            if (tv != null && text.contentEquals(tv.getText())) return rv.getChildAt(i);
        }
        throw new AssertionError("no item " + text);
    }

    /** Runs the main looper, letting its clock move on (layout frames, delayed posts), until the condition holds. */
    static boolean waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
