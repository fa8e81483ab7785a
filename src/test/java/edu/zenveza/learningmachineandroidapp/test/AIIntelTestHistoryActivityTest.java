/*
 * Robolectric tests of the AI test history screen, run against a stub server that is started fresh
 * for each test. setUp signs in u1 and seeds four evaluation records: three for u1 and one for u2,
 * differing in subject, textbook and age. open() launches the screen for grade 七年级 and subject
 * math. Each test then waits with Backend.idleUntil until rows() reports the expected list size,
 * because the records arrive asynchronously. After that it drives the screen through taps and the
 * date popup that popup() returns.
 */
package edu.zenveza.learningmachineandroidapp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.ralvirix.common.bean.EvaluationBean;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.AiTestRoutes;
import edu.zenveza.stub.StubServer;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The AI test history, filtered by date, grade and subject, opens a record's report. */
@RunWith(RobolectricTestRunner.class)
public class AIIntelTestHistoryActivityTest {
    /**
     * One day in milliseconds: 24 * 3600 is the int 86,400, and multiplying by 1000L makes the
     * product a long of 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private StubServer server;
    /**
     * Id that the stub assigned to today's u1 math record; the report intent must carry this same
     * id.
     */
    private String todayId;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Context ctx = RuntimeEnvironment.getApplication();
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\"}");
        AiTestRoutes routes = AiTestRoutes.of(server);
        long now = System.currentTimeMillis();
        // Only this record matches the screen's starting filters: user u1, subject math, created
        // today.
        todayId = routes.addEvaluation("u1", record("math", "七年级上册", 85, now)).get("id").getAsString();
        // Ten days old, so it is listed only once the start date is moved back far enough.
        routes.addEvaluation("u1", record("math", "七年级下册", 40, now - 10 * DAY));
        // Excluded by subject because the screen is opened for math.
        routes.addEvaluation("u1", record("english", "七年级上册", 90, now));
        // Excluded because it belongs to u2 while u1 is signed in.
        routes.addEvaluation("u2", record("math", "七年级上册", 70, now));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the JSON body for one evaluation; every record gets period "middle" and category 2,
     * so only subject, textbook, score and date vary.
     */
    private static JsonObject record(String subject, String textbook, int score, long created) {
        JsonObject r = new JsonObject();
        r.addProperty("subject", subject);
        r.addProperty("textbook", textbook);
        r.addProperty("period", "middle");
        r.addProperty("score", score);
        r.addProperty("category", 2);
        r.addProperty("createdDate", created);
        return r;
    }

    private AIIntelTestHistoryActivity open() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AIIntelTestHistoryActivity.class)
                .putExtra("ai_intelligent_test_select_grade_name", "七年级")
                .putExtra("ai_intelligent_test_select_subject_ename", "math");
        return Robolectric.buildActivity(AIIntelTestHistoryActivity.class, in).setup().get();
    }

    private static int rows(AIIntelTestHistoryActivity a) {
        RecyclerView rv = a.findViewById(R.id.activity_ai_intelligent_history_rv_record);
        // Counts 0 when there is no adapter or the list is hidden, so a hidden list with stale
        // items never satisfies a wait.
        return rv.getAdapter() == null || rv.getVisibility() != View.VISIBLE ? 0 : rv.getAdapter().getItemCount();
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void todaysRecordOpensItsReport() throws Exception {
        AIIntelTestHistoryActivity a = open();
        assertTrue(Backend.idleUntil(() -> rows(a) == 1, 5000));
        View row = Views.withText(a.getWindow().getDecorView(), "七年级上册");
        assertNotNull(row);
        Views.tap(row);
        Intent report = shadowOf(a).getNextStartedActivity();
        // The report screen is compared by class-name string rather than a class literal.
        assertEquals("edu.zenveza.knowledgegraph.EvaluationReportActivity", report.getComponent().getClassName());
        assertEquals("history", report.getStringExtra("data_from_page"));
        // The record travels as a serialized EvaluationBean, and its id must be the one the stub
        // returned for today's record.
        assertEquals(todayId, ((EvaluationBean) report.getSerializableExtra("ai_intelligent_select_test_data")).getId());
    }

    @Test
    public void widerDateRangeListsOlderRecordsAndAReversedRangeIsRefused() throws Exception {
        AIIntelTestHistoryActivity a = open();
        assertTrue(Backend.idleUntil(() -> rows(a) == 1, 5000));
        TextView date = a.findViewById(R.id.activity_ai_intelligent_history_tv_version);
        Views.tap(date);
        Calendar from = Calendar.getInstance();
        // Twenty days back, which covers the record created ten days ago.
        from.add(Calendar.DAY_OF_MONTH, -20);
        ((DatePicker) popup().findViewById(R.id.pop_window_select_date_start_picker))
                .updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        Views.tap(popup().findViewById(R.id.pop_window_select_date_tv_submit));
        // Both u1 math records now match: today's and the ten-day-old one.
        assertTrue(Backend.idleUntil(() -> rows(a) == 2, 5000));
        // Keeps the label of the accepted range to prove that the refused range below leaves it
        // unchanged.
        String shown = date.getText().toString();

        Views.tap(date);
        ((DatePicker) popup().findViewById(R.id.pop_window_select_date_end_picker))
                .updateDate(from.get(Calendar.YEAR) - 1, 0, 1);
        Views.tap(popup().findViewById(R.id.pop_window_select_date_tv_submit));
        // The refused range shows this toast and keeps the previous range, which the next
        // assertion checks.
        assertEquals("请选择有效的时间", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, date.getText().toString());
    }
}
