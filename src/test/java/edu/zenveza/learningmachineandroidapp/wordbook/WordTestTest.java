/*
 * Drives the vocabulary test end to end under Robolectric against a fresh StubServer per test.
 * takeTest walks the condition pickers, the pre-test screen and the test screen. It catches each
 * started intent and builds the next activity from it, so its steps must run in order. The tests
 * then check what VocabTestRoutes stored and what the report, history, plan and condition screens
 * show. setUp must start the server before signIn, and it sets the stage and clears word selection
 * before any screen opens.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.prefs.UserSession;
import app.update.ViewIds;
import app.util.AppUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralvirix.common.CommonData.Discipline;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.VocabTestRoutes;
import edu.zenveza.stub.WordPlanRoutes;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WordTestTest {
    /**
     * Replaced in each setUp and stopped in tearDown; VocabTestRoutes.of(server) and
     * WordPlanRoutes.of(server) read the evaluations, chapters, plans and uploads it has stored
     * during the current test.
     */
    private StubServer server;
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        ctx = RuntimeEnvironment.getApplication();
        // Must come after Backend.start, since signing in talks to the server just started.
        signIn("u1");
        // takeTest's expected grade (七年级上册) and previous type names are written for this stage
        // being set before the condition screen opens.
        Discipline.setStage("middle");
        // Runs before every test so each one starts from the same WordSelectUtil state rather than
        // one left by an earlier test in the same process.
        WordSelectUtil.clearAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Signs in on the server, then saves a local user record whose userId is the same name, so the
     * session and the server token name one user; calling it again with another name switches
     * users mid-test.
     */
    private void signIn(String user) {
        Backend.signIn(server, ctx, user, null);
        UserSession.saveUser(ctx, "{\"userId\":\"" + user + "\",\"nickname\":\"小明\",\"name\":\"王小明\",\"phoneNumber\":\"13800000000\"}");
    }

    private static void click(View v) {
        // Zeroing lastClickTime before each click keeps quick successive clicks in one test from
        // being held back by a time check on it. assertTrue fails the test when performClick finds
        // no click listener on the view.
        AppUtils.lastClickTime = 0;
        assertTrue(v.performClick());
    }

    /** Picks a row of the picker popup that is showing. */
    private static void pick(int row) {
        // Takes the most recent popup, so it must run right after the click that opened the
        // picker. Instead of finding an on-screen row, it creates and binds a holder for the row
        // itself and clicks its name view, which fires whatever listener binding attached.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView rv = content.findViewById(R.id.pop_window_custom_test_rv_class);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        // Asking the adapter for the row's own view type lets adapters with several row kinds hand
        // back the right holder.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(row));
        a.bindViewHolder(h, row);
        click(h.itemView.findViewById(R.id.rv_class_custom_test_name));
    }

    private static Intent next(Activity a) throws InterruptedException {
        // peekNextStartedActivity does not consume the intent, so the poll can look repeatedly. If
        // nothing starts within 8 seconds, getNextStartedActivity returns null and the caller's
        // getComponent call throws.
        Backend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 8000);
        return shadowOf(a).getNextStartedActivity();
    }

    private WordTestConditionActivity openCondition() throws InterruptedException {
        WordTestConditionActivity c = Robolectric.buildActivity(WordTestConditionActivity.class).setup().get();
        // Once the progress view is GONE the condition screen has finished loading, so its pickers
        // can be opened.
        assertTrue(Backend.idleUntil(() -> c.findViewById(R.id.activity_word_test_pre_fl_progress).getVisibility() == View.GONE, 5000));
        return c;
    }

    /** The meaning of a word asked in the user's evaluation, from what the server stored. */
    private String meaning(String word) {
        // Scans every evaluation's stored chapters, which works because each test creates one
        // evaluation. The first matching word wins, and a word not asked anywhere ends the test
        // with an AssertionError.
        for (java.util.List<JsonObject> chapters : VocabTestRoutes.of(server).chapters.values()) {
            for (JsonObject c : chapters) {
                for (JsonElement q : c.getAsJsonArray("words")) {
                    JsonObject w = q.getAsJsonObject().getAsJsonObject("word");
                    if (w.get("word").getAsString().equals(word)) return w.get("inChinese").getAsString();
                }
            }
        }
        throw new AssertionError("not asked: " + word);
    }

    /**
     * Middle school: 人教新目标 七年级上册 Unit 1, earlier 人教版 (pep): six units. Answers R(ight), W(rong) or
     * U(nknown) word by word; returns the intent that opens the report.
     */
    private Intent takeTest(String answers) throws InterruptedException {
        WordTestConditionActivity c = openCondition();
        // The version, grade and unit pickers are filled in this order; each click opens a popup
        // and pick(0) takes its first row.
        click(c.findViewById(R.id.activity_word_test_pre_rl_version_wrapper));
        pick(0);
        click(c.findViewById(R.id.activity_word_test_pre_rl_grade_wrapper));
        pick(0);
        click(c.findViewById(R.id.activity_word_test_pre_rl_unit_wrapper));
        pick(0);
        // This second version choice is required: without it submit shows 请先选择小学教材版本！, as
        // conditionChecksTheChoicesAndScores checks.
        click(c.findViewById(R.id.activity_word_test_pre_tv_textbook_version));
        pick(0);
        ((EditText) c.findViewById(R.id.activity_word_test_pre_et_english_score)).setText("90");
        ((EditText) c.findViewById(R.id.activity_word_test_pre_et_full_score)).setText("100");
        // Submit goes on only with a numeric score no higher than the full score; 90 of 100 passes
        // both checks.
        click(c.findViewById(R.id.activity_word_test_pre_tv_submit));
        Intent toPre = next(c);
        assertEquals(WordTestPreActivity.class.getName(), toPre.getComponent().getClassName());
        // Building from the captured intent carries the condition screen's extras into the
        // pre-test screen.
        WordTestPreActivity pre = Robolectric.buildActivity(WordTestPreActivity.class, toPre).setup().get();
        click(pre.findViewById(R.id.activity_pre_test_tv_start_test));
        Intent toTest = next(pre);
        WordTestActivity t = Robolectric.buildActivity(WordTestActivity.class, toTest).setup().get();
        TextView english = t.findViewById(R.id.activity_word_test_tv_word_english);
        // The first English word appearing means the questions have loaded, so meaning can find it
        // on the server.
        assertTrue(Backend.idleUntil(() -> english.getText().length() > 0, 8000));
        // rows and texts are paired by index: texts[i] is the meaning shown inside rows[i].
        int[] rows = {R.id.activity_word_test_ll_chinese_wrapper_1, R.id.activity_word_test_ll_chinese_wrapper_2,
                R.id.activity_word_test_ll_chinese_wrapper_3, R.id.activity_word_test_ll_chinese_wrapper_4};
        int[] texts = {R.id.activity_word_test_tv_word_chinese_1, R.id.activity_word_test_tv_word_chinese_2,
                R.id.activity_word_test_tv_word_chinese_3, R.id.activity_word_test_tv_word_chinese_4};
        // Takes one character per question, in order. Each answer reads the word now shown and
        // looks up its meaning before choosing where to click.
        for (char a : answers.toCharArray()) {
            String right = meaning(english.getText().toString());
            // The don't-know view is the default target; it is kept for 'U' and whenever no row
            // qualifies.
            View target = t.findViewById(R.id.activity_word_test_tv_incognizance);
            for (int i = 0; i < rows.length; i++) {
                View row = t.findViewById(rows[i]);
                boolean isRight = right.contentEquals(((TextView) t.findViewById(texts[i])).getText());
                // For 'R' only the visible row showing the right meaning qualifies. For 'W' every
                // visible row with another meaning qualifies and the last one wins; 'U' never
                // replaces the target. Example: 'W' with the right meaning in row 2 clicks row 4.
                if (row.getVisibility() == View.VISIBLE && (a == 'R') == isRight && a != 'U') target = row;
            }
            click(target);
            // Advancing the main looper one second lets work posted within that time run, such as
            // showing the next word, before the loop reads the English text again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // An extra second after the last answer lets the end of the test run before waiting for
        // the report intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent report = next(t);
        assertEquals(WordTestReportActivity.class.getName(), report.getComponent().getClassName());
        return report;
    }

    @Test
    public void takesTheTestOverTheChosenRange() throws Exception {
        // middle chapter (pep 三年级下册 Unit 1) all right, then the next one: right, wrong, unknown
        Intent report = takeTest("RRRRWU");
        // Each test creates one evaluation, so the first stored value is the one this test made.
        JsonObject ev = VocabTestRoutes.of(server).evaluations.values().iterator().next();
        assertEquals(ev.get("id").getAsString(), report.getStringExtra("evaluationId"));
        assertEquals("[\"pep\",\"rjxmb\"]", ev.get("previousTypeNames").toString());
        assertEquals("七年级上册", ev.get("grade").getAsString());
        assertEquals("90", ev.get("lastEnglishTestScore").getAsString());
        assertEquals(6, VocabTestRoutes.of(server).chapters.get(ev.get("id").getAsString()).size());
        JsonObject rec = ev.getAsJsonObject("latestRecord");
        // Of the answers RRRRWU, four are R; the W and the U count together as the two wrong ones.
        assertEquals(4, rec.get("rightCount").getAsInt());
        assertEquals(2, rec.get("wrongCount").getAsInt());
        // 23 words up to the all-right chapter, plus 5 words at one right of three: ceil(24.67)
        assertEquals(25, rec.get("vocabulary").getAsInt());
        // The evaluated counts per grade add up to the vocabulary: 18 + 7 = 25.
        assertEquals("[{\"grade\":\"三年级上册\",\"evaluated\":18,\"standard\":18},{\"grade\":\"三年级下册\",\"evaluated\":7,\"standard\":10}]",
                rec.get("gradeVocabularies").toString());
    }

    @Test
    public void reportShowsTheResultExportsPdfWithQrAndCreatesAPlan() throws Exception {
        Intent intent = takeTest("RRRRWU");
        // The controller is kept so the report can be paused and resumed later in the test.
        org.robolectric.android.controller.ActivityController<WordTestReportActivity> rc =
                Robolectric.buildActivity(WordTestReportActivity.class, intent).setup();
        WordTestReportActivity r = rc.get();
        TextView vocabulary = r.findViewById(R.id.activity_word_test_report_tv_vocabulary_content);
        // The vocabulary text starting with 25, the value the first test expects for RRRRWU, shows
        // the report has loaded.
        assertTrue(Backend.idleUntil(() -> vocabulary.getText().toString().startsWith("25"), 8000));
        rc.pause().resume(); // the float menu is dismissed and shown again, the screen stays
        assertEquals(View.VISIBLE, r.getWindow().getDecorView().getVisibility());
        RecyclerView levels = r.findViewById(R.id.activity_word_test_report_rv_vocabulary_level);
        assertEquals(2, levels.getAdapter().getItemCount());
        BarChart chart = r.findViewById(R.id.activity_word_test_report_bar_chart);
        assertEquals(28f, chart.getData().getYMax(), 0f);
        assertEquals(25f, chart.getData().getYMin(), 0f);

        click(r.findViewById(R.id.activity_word_test_report_tv_print));
        Dialog share = ShadowDialog.getLatestDialog();
        ImageView qr = share.findViewById(ViewIds.SHARE_SMALL_QR);
        // Waits up to 20 seconds for both the uploaded file on the stub and the QR image in the
        // share dialog.
        assertTrue(Backend.idleUntil(() -> !server.resources.uploads.isEmpty() && qr.getDrawable() != null, 20000));
        byte[] pdf = server.resources.uploads.get(0).bytes;
        // Every PDF file begins with the bytes %PDF.
        assertEquals("%PDF", new String(pdf, 0, 4));
        share.dismiss();

        View start = r.findViewById(R.id.activity_word_test_report_tv_start_learn);
        // The click is retried on each poll until a dialog other than the share one holds the
        // create-plan submit button, so an early click that opens nothing does not fail the test.
        assertTrue(Backend.idleUntil(() -> {
            click(start);
            Dialog d = ShadowDialog.getLatestDialog();
            return d != share && d.findViewById(R.id.dialog_word_test_create_plan_tv_submit) != null;
        }, 8000));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_word_test_create_plan_tv_submit));
        Intent today = next(r);
        assertEquals(TodayPlanActivity.class.getName(), today.getComponent().getClassName());
        // The plan is found through the plan_id extra handed to today's plan screen.
        JsonObject plan = WordPlanRoutes.of(server).plans.get(today.getStringExtra("plan_id"));
        assertEquals("[\"axskg:english/Unit 1 My name's Gina#rj7a\"]", plan.get("chapters").toString());
        assertEquals(20, plan.get("wordsDailyLearning").getAsInt());
        // the plan keeps its test: today's plan shows the test label
        View label = Robolectric.buildActivity(TodayPlanActivity.class, today).setup().get().findViewById(R.id.activity_today_plan_tv_plan_type);
        assertTrue(Backend.idleUntil(() -> label.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void historyListsPastTestsAndOpensOne() throws Exception {
        // Three right and three wrong answers give one evaluation for u1.
        takeTest("RRRWWW");
        WordTestHistoryActivity h = Robolectric.buildActivity(WordTestHistoryActivity.class).setup().get();
        RecyclerView rv = h.findViewById(R.id.activity_word_test_history_rv_vocabulary_history_data);
        // The adapter may still be null before the history loads, so it is checked before its
        // count.
        assertTrue(Backend.idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1, 5000));
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder row = a.createViewHolder(rv, 0);
        a.bindViewHolder(row, 0);
        // The expected number is read back from the server, so the row is compared with whatever
        // vocabulary the server worked out.
        int vocabulary = VocabTestRoutes.of(server).evaluations.values().iterator().next()
                .getAsJsonObject("latestRecord").get("vocabulary").getAsInt();
        assertTrue(((TextView) row.itemView.findViewById(R.id.layout_vocabulary_evaluation_history_tv_num))
                .getText().toString().startsWith(String.valueOf(vocabulary)));
        click(row.itemView.findViewById(R.id.layout_vocabulary_evaluation_history_tv_report));
        // Opened from history, the report gets the whole evaluation as a serializable extra rather
        // than an id.
        Intent report = shadowOf(h).getNextStartedActivity();
        assertEquals(WordTestReportActivity.class.getName(), report.getComponent().getClassName());
        assertNotNull(report.getSerializableExtra("evaluation"));

        // The test entry on the history screen leads back to the condition screen.
        click(h.findViewById(R.id.activity_word_test_history_ll_vocabulary_test));
        assertEquals(WordTestConditionActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherUserSeesNoHistoryAndCannotOpenTheReport() throws Exception {
        takeTest("WWWWWWWWW"); // all wrong: down to the first unit
        // The only stored evaluation, owned by u1.
        String id = VocabTestRoutes.of(server).evaluations.keySet().iterator().next();
        // Switches the session to u2 on the same server, so u1's evaluation stays stored.
        signIn("u2");
        WordTestHistoryActivity h = Robolectric.buildActivity(WordTestHistoryActivity.class).setup().get();
        assertTrue(Backend.idleUntil(() -> h.findViewById(R.id.activity_word_test_history_cl_vocabulary_empty).getVisibility() == View.VISIBLE, 5000));
        // Opening u1's report by id while signed in as u2 ends in the error toast.
        Intent intent = new Intent(ctx, WordTestReportActivity.class).putExtra("evaluationId", id);
        Robolectric.buildActivity(WordTestReportActivity.class, intent).setup();
        assertTrue(Backend.idleUntil(() -> ShadowToast.showedToast("单词词汇量测试数据异常！"), 5000));
    }

    @Test
    public void conditionChecksTheChoicesAndScores() throws Exception {
        WordTestConditionActivity c = openCondition();
        View submit = c.findViewById(R.id.activity_word_test_pre_tv_submit);
        // Submitting with nothing chosen is refused first for the textbook version.
        click(submit);
        assertEquals("请先选择教材版本", ShadowToast.getTextOfLatestToast());
        click(c.findViewById(R.id.activity_word_test_pre_rl_version_wrapper));
        pick(0);
        click(c.findViewById(R.id.activity_word_test_pre_rl_grade_wrapper));
        pick(0);
        click(c.findViewById(R.id.activity_word_test_pre_rl_unit_wrapper));
        pick(0);
        // The three pickers alone are not enough; the second version choice is still asked for.
        click(submit);
        assertEquals("请先选择小学教材版本！", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.activity_word_test_pre_et_english_score)).setText("九十");
        click(submit);
        assertEquals("请输入有效的英语成绩！", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.activity_word_test_pre_et_english_score)).setText("95");
        ((EditText) c.findViewById(R.id.activity_word_test_pre_et_full_score)).setText("90");
        click(submit);
        assertEquals("请输入有效的英语满分！", ShadowToast.getTextOfLatestToast());
        // After all four refusals no screen has been started.
        assertEquals(null, shadowOf(c).getNextStartedActivity());
    }
}
