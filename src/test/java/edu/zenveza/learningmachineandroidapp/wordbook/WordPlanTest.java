/*
 * Covers the word-plan screens end to end against a local test server: start challenge, unit
 * selection, plan creation, picking today's new words, today's plan, plan details and the list of
 * all plans. Before each test it starts a new server, saves tokens issued for user "u1" and a user
 * profile, and clears WordConstants and PlanInfoManager's plan list, so no cached plan or goal
 * carries over from an earlier test. Plans and goals are either made through the screens or put
 * straight on the server with api(), which sends an authenticated OkHttp request and unwraps the
 * JSON envelope. Results are checked against the maps of the server's WordPlanRoutes. The static
 * helpers click, list, row and next are also used by the other wordbook tests to drive
 * RecyclerViews and follow the activities a screen starts.
 */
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

import com.ralvirix.common.bean.WordPlanInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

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
    /**
     * The server's word-plan state (plans, goals, mastered words, word table); tests read it
     * directly to see what the app sent.
     */
    private WordPlanRoutes words;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The access token from issueTokens, which api() sends as a Bearer header so its calls run as
     * the same user as the app.
     */
    private String jwt;
    /**
     * Chapter keys passed to newPlan when a plan is created on the server directly.
     */
    static final String UNIT1 = "axskg:english/Unit 1 Hello#pep3a", UNIT2 = "axskg:english/Unit 2 Colours#pep3a";

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        words = WordPlanRoutes.of(server);
        // issueTokens returns a pair: both tokens are saved for the app, and the first is also
        // kept for api().
        String[] t = server.issueTokens("u1", 3600);
        TokenStore.saveTokens(ctx, t[0], t[1]);
        jwt = t[0];
        WordConstants.clearAll();
        app.prefs.UserSession.saveUserInfo(ctx, Backend.user(server, "u1", "{\"userName\":\"Lin\"}"));
        // The plan list is reached through a static call, so it is cleared here to keep plans from
        // an earlier test off the screens.
        PlanInfoManager.getPlanInfoList().clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Unlike WordFixture.click, this also asserts that performClick returned true, that is, the
     * view had a click listener.
     */
    static void click(View v) {
        AppUtils.lastClickTime = 0;
        assertTrue(v.performClick());
    }

    static RecyclerView list(Activity a, int id) throws InterruptedException {
        RecyclerView rv = a.findViewById(id);
        // Waits until the adapter exists and has at least one item, and fails the test otherwise,
        // so the callers never work on an empty or unloaded list.
        assertTrue(Backend.idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0, 5000));
        return rv;
    }

    /**
     * Measures and lays the list out at 1200×4000 so that view holders exist for the visible
     * positions; a position outside that area has no holder and ends in a NullPointerException. An
     * id of 0 returns the whole item view.
     */
    static View row(RecyclerView rv, int position, int id) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1200, 4000);
        View item = rv.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    static Intent next(Activity a) throws InterruptedException {
        // Waits up to 5000 for a started activity, then takes it with getNextStartedActivity,
        // which removes it from the queue, so the next call sees the one after it.
        Backend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Calls the stand-in as the signed-in user; returns the envelope's data. */
    com.google.gson.JsonElement api(String method, String path, String body) throws Exception {
        // A null body makes OkHttp send the method without content, which DELETE uses.
        okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(server.baseUrl() + StubServer.PREFIX + path)
                .header("Authorization", "Bearer " + jwt)
                .method(method, body == null ? null : okhttp3.RequestBody.create(body, okhttp3.MediaType.get("application/json")));
        JsonObject env;
        try (okhttp3.Response res = new okhttp3.OkHttpClient().newCall(rb.build()).execute()) {
            // The try block closes the response once the whole body has been read into a string.
            env = com.google.gson.JsonParser.parseString(res.body().string()).getAsJsonObject();
        }
        // Any code other than 200 fails the test, and the message shows the whole envelope.
        assertEquals(env.toString(), 200, env.get("code").getAsInt());
        return env.get("data");
    }

    /**
     * The plan type that newPlan sends; it is 1 unless a test sets it before creating a plan.
     */
    private int planType = 1;

    /**
     * Posts a plan with fixed period, press, grade and dates, the given daily count and chapters,
     * and maps the returned data into WordPlanInfo.
     */
    WordPlanInfo newPlan(String name, int perDay, String... chapters) throws Exception {
        JsonObject b = new JsonObject();
        b.addProperty("name", name);
        JsonArray ch = new JsonArray();
        for (String c : chapters) ch.add(c);
        b.add("chapters", ch);
        b.addProperty("period", "primary");
        b.addProperty("press", "pep");
        b.addProperty("grade", "三年级上册");
        b.addProperty("wordsDailyLearning", perDay);
        b.addProperty("startDate", "2026-12-16");
        b.addProperty("endDate", "2026-12-18");
        b.addProperty("recallEndDate", "2027-01-08");
        b.addProperty("type", planType);
        return new com.google.gson.Gson().fromJson(api("POST", "/word-learning-plans", b.toString()), WordPlanInfo.class);
    }

    @Test
    public void startChallengeLeadsToUnitSelection() throws Exception {
        StartChallengeActivity start = Robolectric.buildActivity(StartChallengeActivity.class).setup().get();
        click(start.findViewById(R.id.activity_start_challenge_tv_start));
        assertEquals(UnitSelectActivity.class.getName(), next(start).getComponent().getClassName());
        // The start screen finishes itself after opening unit selection.
        assertTrue(start.isFinishing());

        // the test-first way: the dialog shown on arrival leads to the test conditions
        StartChallengeActivity again = Robolectric.buildActivity(StartChallengeActivity.class).setup().get();
        // Runs 600 ms of main-looper time so that the dialog shown on arrival is on screen before
        // it is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        click(d.findViewById(R.id.dialog_create_word_test_tv_submit));
        assertEquals(WordTestConditionActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void noUnitChosenOrNoPlanNameIsRefused() throws Exception {
        UnitSelectActivity select = Robolectric.buildActivity(UnitSelectActivity.class).setup().get();
        // The units are loaded first, so the refusal below comes from nothing being chosen rather
        // than from an empty list.
        list(select, R.id.activity_unit_select_rv_chapters);
        click(select.findViewById(R.id.activity_unit_select_tv_submit));
        assertEquals("请选择您想背单词的范围", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(select).getNextStartedActivity() == null);

        click(row(list(select, R.id.activity_unit_select_rv_chapters), 0, R.id.layout_select_chapter_item_iv_check));
        click(select.findViewById(R.id.activity_unit_select_tv_submit));
        CreateVocabularyPlanActivity plan = Robolectric.buildActivity(CreateVocabularyPlanActivity.class, next(select)).setup().get();
        list(plan, R.id.activity_create_vocabulary_plan_rv_plans);
        ((TextView) plan.findViewById(R.id.activity_create_vocabulary_plan_et_name)).setText("  ");
        click(plan.findViewById(R.id.activity_create_vocabulary_plan_tv_submit));
        assertEquals("请先输入计划名称！", ShadowToast.getTextOfLatestToast());
        // A condition that is always false makes idleUntil run the full 300 and return, which
        // gives any request time to reach the server before the check.
        Backend.idleUntil(() -> false, 300);
        assertTrue(words.plans.isEmpty());
    }

    @Test
    public void pickTodaysNewWordsMarksKnownOnesAndStoresTodaysGoal() throws Exception {
        WordPlanInfo p = newPlan("颜色", 5, UNIT1, UNIT2);
        Intent in = new Intent(ctx, PreLearnWordSelectActivity.class).putExtra("today_plan", p);
        PreLearnWordSelectActivity pick = Robolectric.buildActivity(PreLearnWordSelectActivity.class, in).setup().get();
        RecyclerView rv = list(pick, R.id.activity_pre_learn_word_select_rv_words);
        // The screen offers as many words as the plan's daily count, which is 5 here.
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals("hello", ((TextView) row(rv, 0, R.id.layout_pre_learn_word_select_tv_word_english)).getText().toString());
        // The first word is marked as known and the other four as not known.
        click(row(rv, 0, R.id.layout_pre_learn_word_select_tv_word_recognize));
        for (int i = 1; i < 5; i++) click(row(rv, i, R.id.layout_pre_learn_word_select_tv_word_inrecognize));
        // all five marked: the next words of the plan are fetched
        assertTrue(Backend.idleUntil(() -> rv.getAdapter().getItemCount() == 13, 5000));
        click(pick.findViewById(R.id.activity_pre_learn_word_select_tv_start_learn));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog here is the one for the "select" case, not the "unselect" dialog that
        // WordFixture.learnToday confirms.
        click(d.findViewById(R.id.dialog_pre_learn_word_select_tv_start_learn));
        assertEquals(LearnWordsActivity.class.getName(), next(pick).getComponent().getClassName());

        // The word marked as known goes to the user's mastered list on the server.
        assertTrue(words.mastered.get("u1").contains("hello"));
        JsonObject goal = words.goals.get(p.id).get(0);
        // The four words not known form today's goal, in the order they were listed, and start
        // with 4 learning times.
        assertEquals("[\"hi\",\"bye\",\"name\",\"school\"]", goal.get("words").toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), goal.get("plannedDate").getAsString());
        assertEquals(4, goal.get("remainingLearningTimes").getAsInt());
        // words in a goal or mastered are no longer offered
        JsonArray left = api("POST", "/word-learning-plans/" + p.id + "/untagged-words?quantity=20", "[]").getAsJsonArray();
        assertEquals(8, left.size());
        assertEquals("ruler", left.get(0).getAsJsonObject().get("word").getAsString());
    }

    @Test
    public void aFailedGoalUploadIsToldOnceAndLeftToTheUser() throws Exception {
        WordPlanInfo p = newPlan("颜色", 5, UNIT1, UNIT2);
        PreLearnWordSelectActivity pick = Robolectric.buildActivity(PreLearnWordSelectActivity.class,
                new Intent(ctx, PreLearnWordSelectActivity.class).putExtra("today_plan", p)).setup().get();
        RecyclerView rv = list(pick, R.id.activity_pre_learn_word_select_rv_words);
        for (int i = 0; i < 5; i++) click(row(rv, i, R.id.layout_pre_learn_word_select_tv_word_inrecognize));
        assertTrue(Backend.idleUntil(() -> rv.getAdapter().getItemCount() == 13, 5000));
        // Deleting the plan on the server makes the goal upload that follows fail.
        api("DELETE", "/word-learning-plans/" + p.id, null);
        click(pick.findViewById(R.id.activity_pre_learn_word_select_tv_start_learn));
        assertTrue(Backend.idleUntil(() -> "今日计划数据上传失败！".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // An extra idle gives any repeated failure toast time to appear before the toasts are
        // counted.
        Backend.idleUntil(() -> false, 1500);
        assertEquals(1, ShadowToast.shownToastCount());
        // The start button is enabled again, so the user can retry.
        assertTrue(pick.findViewById(R.id.activity_pre_learn_word_select_tv_start_learn).isEnabled());
    }

    @Test
    public void planDetailsListTheDailyGoals() throws Exception {
        WordPlanInfo p = newPlan("p", 5, UNIT1);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Puts two goals on the server: today's new-word goal (type 0) with three words, and a
        // type-1 goal one day later, whose date comes from getAppointDate(today, 1).
        api("PATCH", "/word-learning-plans/" + p.id + "/daily-goals", "[{\"type\":0,\"plannedDate\":\"" + today
                + "\",\"remainingLearningTimes\":4,\"words\":[\"hello\",\"hi\",\"bye\"]},{\"type\":1,\"plannedDate\":\""
                + app.util.AppUtils.getAppointDate(today, 1) + "\",\"remainingLearningTimes\":0,\"words\":[\"hello\",\"hi\",\"bye\"]}]");
        // Plan details reads the plan cached in WordConstants rather than an intent extra.
        WordConstants.setWordPlan(p);
        PlanDetailsActivity details = Robolectric.buildActivity(PlanDetailsActivity.class).setup().get();
        RecyclerView rv = list(details, R.id.activity_plan_details_rv_details);
        assertEquals(2, rv.getAdapter().getItemCount());
        // All non-digits are stripped, so only the count 3 is compared, whatever label surrounds
        // it.
        assertEquals("3", ((TextView) row(rv, 0, R.id.layout_daily_goals_item_tv_new_word_num)).getText().toString().replaceAll("\\D", ""));
        click(row(rv, 0, R.id.layout_daily_goals_item_rl_new_word_num));
        Intent learn = next(details);
        assertEquals(LearnWordsActivity.class.getName(), learn.getComponent().getClassName());
        assertEquals(today, learn.getStringExtra("goal_date"));
    }

    @Test
    public void todaysPlanCountsTodaysGoalAndRoutesToLearningAndDetails() throws Exception {
        WordPlanInfo p = newPlan("p", 5, UNIT1, UNIT2);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Today's goal has four new words and 4 learning times.
        api("PATCH", "/word-learning-plans/" + p.id + "/daily-goals", "[{\"type\":0,\"plannedDate\":\"" + today
                + "\",\"remainingLearningTimes\":4,\"words\":[\"red\",\"green\",\"blue\",\"black\"]}]");
        Intent in = new Intent(ctx, TodayPlanActivity.class).putExtra("plan_id", p.id);
        TodayPlanActivity plan = Robolectric.buildActivity(TodayPlanActivity.class, in).setup().get();
        TextView newWords = plan.findViewById(R.id.activity_today_plan_tv_new_word_num);
        // Spaces are removed before the check; 0/4 means none of the four words has been learned
        // yet.
        assertTrue(Backend.idleUntil(() -> newWords.getText().toString().replace(" ", "").contains("0/4"), 5000));
        click(plan.findViewById(R.id.activity_today_plan_tv_new_word_learn));
        Intent learn = next(plan);
        assertEquals(LearnWordsActivity.class.getName(), learn.getComponent().getClassName());
        assertEquals(today, learn.getStringExtra("goal_date"));
        click(plan.findViewById(R.id.activity_today_plan_iv_plan_details));
        assertEquals(PlanDetailsActivity.class.getName(), next(plan).getComponent().getClassName());
    }

    @Test
    public void todaysReviewStaysWhenALaterDayHasOnlyNewWords() throws Exception {
        // With type 0 the plan's status comes only from its goals, which is what this case tests.
        planType = 0; // its status is worked out from the goals alone
        WordPlanInfo p = newPlan("p", 5, UNIT1);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Today's goal is a review (type 1), and the next day's goal holds only new words (type
        // 0).
        api("PATCH", "/word-learning-plans/" + p.id + "/daily-goals", "[{\"type\":1,\"plannedDate\":\"" + today
                + "\",\"remainingLearningTimes\":4,\"words\":[\"hello\",\"hi\"]},{\"type\":0,\"plannedDate\":\""
                + app.util.AppUtils.getAppointDate(today, 1) + "\",\"remainingLearningTimes\":4,\"words\":[\"bye\",\"name\"]}]");
        TodayPlanActivity plan = Robolectric.buildActivity(TodayPlanActivity.class, new Intent(ctx, TodayPlanActivity.class).putExtra("plan_id", p.id)).setup().get();
        View inProgress = plan.findViewById(R.id.activity_today_plan_cl_in_progress);
        View done = plan.findViewById(R.id.activity_today_plan_cl_complete);
        // The two panels differ in visibility only once the goals have loaded, so this serves as
        // the load signal.
        assertTrue(Backend.idleUntil(() -> inProgress.getVisibility() != done.getVisibility(), 5000)); // loaded
        assertEquals(View.VISIBLE, inProgress.getVisibility());
        // The review button is still shown for today even though a later day holds only new words.
        assertEquals(View.VISIBLE, plan.findViewById(R.id.activity_today_plan_tv_review_word_learn).getVisibility());
    }

    @Test
    public void allPlansSwitchRenameAndDelete() throws Exception {
        WordPlanInfo a = newPlan("甲计划", 5, UNIT1);
        WordPlanInfo b = newPlan("乙计划", 5, UNIT2);
        // The controller is kept so that the test can drive pause and resume later.
        org.robolectric.android.controller.ActivityController<AllPlansActivity> ac =
                Robolectric.buildActivity(AllPlansActivity.class).setup();
        AllPlansActivity all = ac.get();
        RecyclerView rv = list(all, R.id.activity_all_plans_rv_plans);
        assertEquals(2, rv.getAdapter().getItemCount());
        // After pause and resume the window stays visible, so the screen was not closed.
        ac.pause().resume(); // the feedback view is released and shown again, the screen stays
        assertEquals(View.VISIBLE, all.getWindow().getDecorView().getVisibility());

        click(row(rv, 0, 0)); // switch to the first plan
        Intent today = next(all);
        assertEquals(TodayPlanActivity.class.getName(), today.getComponent().getClassName());
        // The first row is plan a, the plan created first.
        assertEquals(a.id, today.getStringExtra("plan_id"));

        click(row(rv, 1, R.id.layout_all_plans_item_iv_edit));
        android.app.Dialog edit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.dialog_edit_plan_name_et_content)).setText("");
        click(edit.findViewById(R.id.dialog_edit_plan_name_tv_submit));
        // An empty name is refused with a toast.
        assertEquals(ctx.getString(R.string.input_valid_plan_name), ShadowToast.getTextOfLatestToast());
        // The edit dialog is opened again and fetched anew before the valid rename.
        click(row(rv, 1, R.id.layout_all_plans_item_iv_edit));
        edit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.dialog_edit_plan_name_et_content)).setText("颜色单词");
        click(edit.findViewById(R.id.dialog_edit_plan_name_tv_submit));
        // The rename reaches the server asynchronously, so the test waits for the stored name to
        // change.
        assertTrue(Backend.idleUntil(() -> "颜色单词".equals(words.plans.get(b.id).get("name").getAsString()), 5000));

        click(row(rv, 0, R.id.layout_all_plans_item_iv_delete));
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_word_plan_tv_submit));
        // Deleting plan a after confirming removes it from the server and shrinks the list to one
        // row.
        assertTrue(Backend.idleUntil(() -> !words.plans.containsKey(a.id), 5000));
        assertTrue(Backend.idleUntil(() -> rv.getAdapter().getItemCount() == 1, 5000));
        // The remaining plan b is marked active on the server.
        assertTrue(words.plans.get(b.id).get("active").getAsBoolean());
    }

    /** Plans made as the app makes them: the user picks units, the words per day, and submits. */
    @Test
    public void chooseTwoUnitsAndWordsPerDayCreatesThePlanAndOpensTodaysPlan() throws Exception {
        UnitSelectActivity select = Robolectric.buildActivity(UnitSelectActivity.class).setup().get();
        RecyclerView units = list(select, R.id.activity_unit_select_rv_chapters);
        // The unit list offers three units.
        assertEquals(3, units.getAdapter().getItemCount());
        click(row(units, 0, R.id.layout_select_chapter_item_iv_check));
        click(row(units, 1, R.id.layout_select_chapter_item_iv_check));
        click(select.findViewById(R.id.activity_unit_select_tv_submit));
        Intent create = next(select);
        assertEquals(CreateVocabularyPlanActivity.class.getName(), create.getComponent().getClassName());

        CreateVocabularyPlanActivity plan = Robolectric.buildActivity(CreateVocabularyPlanActivity.class, create).setup().get();
        RecyclerView options = list(plan, R.id.activity_create_vocabulary_plan_rv_plans);
        assertEquals(3, options.getAdapter().getItemCount()); // 13 words: 5, 10 or 15 a day
        // Row 1 is the 10-words-a-day option, which the stored wordsDailyLearning confirms.
        click(row(options, 1, 0));
        click(plan.findViewById(R.id.activity_create_vocabulary_plan_tv_submit));
        Intent today = next(plan);
        assertEquals(TodayPlanActivity.class.getName(), today.getComponent().getClassName());

        // The created plan is looked up on the server by the plan_id that the create screen passed
        // on.
        JsonObject stored = words.plans.get(today.getStringExtra("plan_id"));
        assertEquals(13, stored.get("wordsCount").getAsInt());
        assertEquals(10, stored.get("wordsDailyLearning").getAsInt());
        assertEquals("pep", stored.get("press").getAsString());
        // The two chosen units are stored as two chapters, which together hold 13 words.
        assertEquals(2, stored.getAsJsonArray("chapters").size());

        TodayPlanActivity todayPlan = Robolectric.buildActivity(TodayPlanActivity.class, today).setup().get();
        TextView total = todayPlan.findViewById(R.id.activity_today_plan_tv_total_words_num);
        // Today's plan shows the plan's total word count, 13, once it has loaded.
        assertTrue(Backend.idleUntil(() -> total.getText().toString().contains("13"), 5000));
        assertEquals(stored.get("name").getAsString(),
                ((TextView) todayPlan.findViewById(R.id.activity_today_plan_tv_plan_name)).getText().toString());
        // The new-word learning button is shown for a newly created plan.
        assertEquals(View.VISIBLE, todayPlan.findViewById(R.id.activity_today_plan_tv_new_word_learn).getVisibility());
    }
}
