/*
 * Tests a daily study report's answered-questions list and the exercise details pager it opens,
 * against a local stub seeded through the study report routes. Each test stores tokens the stub
 * issues for u1, then opens the list as a day report starting today. The list loads
 * asynchronously, so assertions wait with Backend.idleUntil. Tapping a row starts the details
 * screen with the chosen index; the details step through the same records with previous and next
 * and keep them across a recreate. Two further tests cover a day without answers and a stopped
 * server.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.net.config.TokenStore;
import app.util.AppUtils;
import com.ralvirix.common.CommonData.Discipline;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.StudyReportRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnswerQuestionsActivityTest {
    private StubServer server;
    private StudyReportRoutes report;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Passing now through formatDate and parseDateMillis drops the time of day the date format
     * leaves out. The added hour keeps answers seeded at +1000 and +2000 ms inside the same day,
     * while today minus 24 hours lands on the day before.
     */
    private final long today = AppUtils.parseDateMillis(AppUtils.formatDate(System.currentTimeMillis())) + 3600_000L;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        report = StudyReportRoutes.of(server);
        // Issues a token pair for u1 with lifetime 3600 and saves it where the app's client reads
        // tokens, so requests go out signed in without a login screen.
        String[] t = server.issueTokens("u1", 3600);
        TokenStore.saveTokens(ctx, t[0], t[1]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The userId, report type and start date extras decide which answers the list requests.
     */
    private AnswerQuestionsActivity open() {
        Intent i = new Intent(ctx, AnswerQuestionsActivity.class).putExtra("userId", "u1")
                .putExtra("searchReportType", "day").putExtra("searchStartTime", AppUtils.formatDate(today));
        return Robolectric.buildActivity(AnswerQuestionsActivity.class, i).setup().get();
    }

    /**
     * Reads the text of the TextView with that id under root; the cast fails if the id belongs to
     * another kind of view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theAnsweredListShowsTodaysAnswersAndOpensOneWithPrevAndNext() throws Exception {
        String subject = Discipline.getSubject();
        // Five answers are seeded, but only u1's three from today should list: one is a day
        // earlier and one belongs to u2. The one at today + 1000 is wrong and gets a fill-in type
        // and an answer, so the middle row and the second details page can be checked against it.
        report.addAnswer("u1", subject, "数轴", true, today);
        StudyReportRoutes.Answer wrong = report.addAnswer("u1", subject, "相反数", false, today + 1000);
        wrong.type = "填空题";
        wrong.answer = "-3";
        report.addAnswer("u1", subject, "绝对值", true, today + 2000);
        report.addAnswer("u1", subject, "数轴", true, today - 24 * 3600_000L);
        report.addAnswer("u2", subject, "数轴", false, today);

        AnswerQuestionsActivity a = open();
        RecyclerView rv = a.findViewById(R.id.activity_answer_question_rv_questions);
        assertTrue(Backend.idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3, 8000));
        assertEquals("温馨提示：共3条数据，已全部加载完毕", text(a.getWindow().getDecorView(), R.id.activity_answer_question_tv_details));
        // Row 1 is the answer seeded at today + 1000, and its number column shows 2.
        View row = Backend.row(rv, 1);
        assertEquals("2", text(row, R.id.layout_exercise_item_tv_num));
        assertEquals("填空题", text(row, R.id.layout_exercise_item_tv_type));
        assertEquals("题目ID：" + wrong.exerciseId, text(row, R.id.layout_exercise_item_tv_id));
        assertTrue(text(row, R.id.layout_exercise_item_tv_details).startsWith("知识点：相反数    错误"));
        // each row's thumbnail arrives from html2png-json
        assertTrue(Backend.idleUntil(() -> ((ImageView) Backend.row(rv, 0).findViewById(R.id.layout_exercise_item_tv_thumb)).getDrawable() != null, 8000));

        // The details intent carries the tapped position as mSelectedIndex; the index label is
        // one-based, so index 1 reads as the second of three.
        Backend.tap(row);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ExerciseDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("mSelectedIndex", -1));
        org.robolectric.android.controller.ActivityController<ExerciseDetailsActivity> dc = Robolectric.buildActivity(ExerciseDetailsActivity.class, next).setup();
        ExerciseDetailsActivity d = dc.get();
        assertEquals("第2/3道题", text(d.getWindow().getDecorView(), R.id.activity_exercise_details_tv_index));
        assertEquals("题目ID：" + wrong.exerciseId, text(d.getWindow().getDecorView(), R.id.activity_exercise_details_tv_no));
        assertEquals("我的作答：-3", text(d.getWindow().getDecorView(), R.id.activity_exercise_details_tv_input));
        WebView web = d.findViewById(R.id.activity_exercise_details_webView);
        // The web view loads the exercise page from the stub's study-report exercises path, named
        // by the exercise id.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/study-report/exercises/" + wrong.exerciseId + ".html"));

        // Next from the second record reaches the last one and disables next; two taps back reach
        // the first and disable previous.
        Backend.tap(d.findViewById(R.id.activity_exercise_details_tv_next));
        assertEquals("第3/3道题", text(d.getWindow().getDecorView(), R.id.activity_exercise_details_tv_index));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(report.answers.get(2).exerciseId + ".html"));
        assertFalse(d.findViewById(R.id.activity_exercise_details_tv_next).isEnabled());
        Backend.tap(d.findViewById(R.id.activity_exercise_details_tv_prev));
        Backend.tap(d.findViewById(R.id.activity_exercise_details_tv_prev));
        assertEquals("第1/3道题", text(d.getWindow().getDecorView(), R.id.activity_exercise_details_tv_index));
        assertFalse(d.findViewById(R.id.activity_exercise_details_tv_prev).isEnabled());
        // The recreated screen shows record 2 of 3, the index the intent carried, although record
        // 1 was showing before.
        dc.recreate(); // a rotation keeps the records
        assertEquals("第2/3道题", text(dc.get().getWindow().getDecorView(), R.id.activity_exercise_details_tv_index));
    }

    @Test
    public void aDayWithoutAnswersShowsTheEmptyState() throws Exception {
        // The only answer is three days old, so today's request returns nothing: a toast reports
        // empty data, the empty image shows and the question area is hidden.
        report.addAnswer("u1", Discipline.getSubject(), "数轴", true, today - 3 * 24 * 3600_000L);
        AnswerQuestionsActivity a = open();
        assertTrue(Backend.idleUntil(() -> "数据为空".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_answer_question_data_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.activity_answer_question_cl_questions).getVisibility());
    }

    @Test
    public void anUnreachableServerIsToldAndLeavesNoList() throws Exception {
        // Stopping the server before opening makes every request fail to connect.
        server.stop();
        AnswerQuestionsActivity a = open();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout srl = a.findViewById(R.id.activity_answer_question_srl_questions);
        // its own failure (after the client's retries) ends the refresh; a toast alone may be another test's
        assertTrue(Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && !srl.isRefreshing(), 8000));
        RecyclerView rv = a.findViewById(R.id.activity_answer_question_rv_questions);
        // No adapter is attached after the failure, so the list stays without one.
        assertNull(rv.getAdapter());
    }
}
