package edu.zenveza.learningmachineandroidapp.wordbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvirix.common.bean.DailyGoalInfo;
import com.ralvirix.common.bean.WordPlanInfo;

import app.util.AppUtils;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.WordLearnRoutes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** A signed-in user with a word plan "p1" whose goals' words are stored on the stand-in. */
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

    /** A word as the stand-in stores it: "apple:苹果" with accent URLs under the stand-in's address. */
    JsonObject word(String w, String chinese, boolean maleBritish) {
        JsonObject o = new JsonObject();
        o.addProperty("word", w);
        o.addProperty("inChinese", chinese);
        String base = server.baseUrl() + "/audio/" + w;
        o.addProperty("femaleAmericanAccent", base + "-fa.mp3");
        o.addProperty("maleAmericanAccent", base + "-ma.mp3");
        o.addProperty("femaleBritishAccent", base + "-fb.mp3");
        if (maleBritish) o.addProperty("maleBritishAccent", base + "-mb.mp3");
        return o;
    }

    /** Stores the goal's words on the stand-in and, when listed, the goal in the app's plan cache (as TodayPlan does). */
    DailyGoalInfo.GoalInfo goal(String id, int type, String date, boolean cached, JsonObject... words) {
        WordLearnRoutes.of(server).putGoalWords("u1", "p1", id, Arrays.asList(words));
        DailyGoalInfo.GoalInfo g = new DailyGoalInfo.GoalInfo();
        g.id = id;
        g.planId = "p1";
        g.type = type;
        g.plannedDate = date;
        g.remainingLearningTimes = type == 0 ? 4 : 0;
        g.words = new ArrayList<>();
        for (JsonObject w : words) g.words.add(w.get("word").getAsString());
        if (cached) {
            goals.add(g);
            WordConstants.init(new ArrayList<>(goals));
        }
        return g;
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
