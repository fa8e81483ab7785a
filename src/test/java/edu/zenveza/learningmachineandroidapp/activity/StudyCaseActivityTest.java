/*
 * Checks the study report screen against stub report routes, which the tests fill with answers and
 * sessions for given users, subjects and times. Each test signs in as u1 first and stops the
 * server afterwards. Tests open the screen and poll its text views until the counts, rate, change
 * and weak points computed from the stored records appear. They also follow its actions: switching
 * to the week or another subject, picking a past week, opening the answered list, sharing the
 * report as an uploaded PDF with a QR code, opening a weak point's knowledge graph, and sending
 * foreground and background events.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class StudyCaseActivityTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private StubServer server;
    private StudyReportRoutes report;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        report = StudyReportRoutes.of(server);
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\",\"nickname\":\"小明\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns null while the view is absent, so polls can call this before the report's layout is
     * in place.
     */
    private static String text(StudyCaseActivity a, int id) {
        TextView v = a.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /**
     * Waits up to 20 seconds for the count view to exist, because the report's views appear only
     * after the screen has loaded.
     */
    private StudyCaseActivity open() throws Exception {
        StudyCaseActivity a = Robolectric.buildActivity(StudyCaseActivity.class, new Intent(ctx, StudyCaseActivity.class)).setup().get();
        assertTrue(Backend.idleUntil(() -> a.findViewById(R.id.questionCount) != null, 20000));
        return a;
    }

    @Test
    public void reportOfTodayAndOfTheWeekIsComputedFromStoredRecords() throws Exception {
        String subject = Discipline.getSubject();
        // Midnight of today plus one hour, so the small offsets below stay within today and one
        // DAY earlier lands in yesterday.
        long today = AppUtils.parseDateMillis(AppUtils.formatDate(System.currentTimeMillis())) + 3600_000L;
        // For u1 today there are three answers over two knowledge points, two of them right, so
        // the rate is 2/3 = 66.67%. The DAY-earlier answer counts only for yesterday, and u2's
        // answer is ignored.
        report.addAnswer("u1", subject, "一元一次方程", true, today);
        report.addAnswer("u1", subject, "一元一次方程", true, today + 1000);
        report.addAnswer("u1", subject, "分数", false, today + 2000);
        report.addAnswer("u1", subject, "分数", true, today - DAY);
        report.addAnswer("u2", subject, "分数", true, today);
        report.addSession("u1", subject, today, 90_000L);
        report.addSession("u1", subject, today + 5000, 30_000L);

        StudyCaseActivity a = open();
        assertTrue(Backend.idleUntil(() -> "3题".equals(text(a, R.id.questionCount)), 20000));
        assertEquals("2个", text(a, R.id.knowledgeCount));
        assertEquals("66.67%", text(a, R.id.correctRate));
        assertTrue(text(a, R.id.questionChange).startsWith("比昨天"));
        // The equation point has only right answers and counts as learned; fractions had a wrong
        // answer today, so it remains a weak point.
        assertTrue(Backend.idleUntil(() -> text(a, R.id.learned).contains("你今天学会了1个知识点"), 20000));
        assertTrue(text(a, R.id.weakPoints).startsWith("剩余1个弱项"));

        // Reset before each click the test needs handled, so an earlier click's stored time cannot
        // affect it.
        AppUtils.lastClickTime = 0;
        assertTrue(a.findViewById(R.id.V1).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Switching to the week replaces today's wording in the report, while the count still ends
        // in 题.
        assertTrue(Backend.idleUntil(() -> text(a, R.id.learned).contains("本周"), 20000));
        assertTrue(text(a, R.id.questionCount).endsWith("题"));
        // another subject's tab keeps the week's title
        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.C1)).getTabAt(1).select();
        assertEquals("英语学习周报", text(a, R.id.v1));
        // its week (no answers) is loaded before the test ends, so no request outlives it
        assertTrue(Backend.idleUntil(() -> "0题".equals(text(a, R.id.questionCount))
                && app.net.OkHttpClients.clientCache.values().stream().allMatch(c -> c.dispatcher().runningCallsCount() == 0), 20000));
    }
    @Test
    public void answerCountOpensTheAnsweredListOfThePeriod() throws Exception {
        StudyCaseActivity a = open();
        AppUtils.lastClickTime = 0;
        assertTrue(a.findViewById(R.id.u0).performClick());
        // Tapping the answer count opens the answered list with u1, the day period and today's
        // date as the app formats it.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AnswerQuestionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1", next.getStringExtra("userId"));
        assertEquals("day", next.getStringExtra("searchReportType"));
        assertEquals(AppUtils.formatDate(System.currentTimeMillis()), next.getStringExtra("searchStartTime"));
    }

    @Test
    public void shareWritesThePdfUploadsItAndShowsTheQrOfItsAddress() throws Exception {
        StudyCaseActivity a = open();
        AppUtils.lastClickTime = 0;
        assertTrue(a.findViewById(R.id.m1).performClick());
        // The PDF lands in the stub's upload store. Its first four bytes must be the PDF
        // signature, and its file name must end in .pdf.
        assertTrue(Backend.idleUntil(() -> !server.resources.uploads.isEmpty(), 20000));
        byte[] pdf = server.resources.uploads.get(0).bytes;
        assertEquals("%PDF", new String(pdf, 0, 4));
        assertTrue(server.resources.uploads.get(0).fileName.endsWith(".pdf"));
        // The share dialog shows a QR image once the upload's address is known, so its drawable is
        // polled.
        android.widget.ImageView qr = (android.widget.ImageView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.r1);
        assertTrue(Backend.idleUntil(() -> qr.getDrawable() != null, 20000));
    }
    @Test
    public void aWeekChosenInThePickerShowsThatWeeksCounts() throws Exception {
        // The answers are dated one year back at noon, which keeps them inside that day whatever
        // the current time is.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.YEAR, -1);
        c.set(java.util.Calendar.HOUR_OF_DAY, 12);
        report.addAnswer("u1", Discipline.getSubject(), "分数", true, c.getTimeInMillis());
        report.addAnswer("u1", Discipline.getSubject(), "分数", false, c.getTimeInMillis());
        StudyCaseActivity a = open();
        // today's report first, so that its answer can't land after the week's
        assertTrue(Backend.idleUntil(() -> "0题".equals(text(a, R.id.questionCount)), 20000));
        AppUtils.lastClickTime = 0;
        // Switches the report to the week, then opens the week picker dialog.
        assertTrue(a.findViewById(R.id.V1).performClick());
        assertTrue(a.findViewById(R.id.H1).performClick());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        com.loper7.date_time_picker.DateTimePicker picker = d.findViewById(R.id.G1);
        android.widget.NumberPicker year = (android.widget.NumberPicker) picker.getChildAt(0);
        // The year column is the picker's first child. Calling its change listener directly moves
        // it back one year, and the shown range gains its dash.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, year.getValue(), c.get(java.util.Calendar.YEAR));
        assertTrue(((TextView) a.findViewById(R.id.l1)).getText().toString().contains(" — "));
        // Cancelling the dialog lets the chosen week load: two answers, one of them right, so 2题
        // and 50.00%.
        d.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Backend.idleUntil(() -> "2题".equals(text(a, R.id.questionCount)), 20000));
        assertEquals("50.00%", text(a, R.id.correctRate));
    }
    @Test
    public void aDayWithoutRecordsShowsZeroesAndNoWeakPoints() throws Exception {
        // The only answer is three days old, so today and yesterday both have none. That gives a
        // zero count, no change, 0.00% and the no-records message.
        report.addAnswer("u1", Discipline.getSubject(), "分数", true, System.currentTimeMillis() - 3 * DAY);
        StudyCaseActivity a = open();
        assertTrue(Backend.idleUntil(() -> "0题".equals(text(a, R.id.questionCount)), 20000));
        assertEquals("与昨天持平", text(a, R.id.questionChange));
        assertEquals("0.00%", text(a, R.id.correctRate));
        assertTrue(Backend.idleUntil(() -> "暂无学习记录，请稍后重试".equals(text(a, R.id.weak_message)), 20000));
    }

    @Test
    public void aWeakPointOpensItsKnowledgeGraphOrSaysNoneIsLinked() throws Exception {
        long now = System.currentTimeMillis();
        report.addAnswer("u1", Discipline.getSubject(), "数轴", false, now);
        report.addAnswer("u1", Discipline.getSubject(), "分式", false, now);
        StudyCaseActivity a = open();
        // The two weak-point rows can come in either order, so each one is found by its name.
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(app.resid.ViewIds.recyclerView);
        assertTrue(Backend.idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2, 20000));
        android.view.View linked = null, unlinked = null;
        for (int i = 0; i < 2; i++) {
            android.view.View row = Backend.row(rv, i);
            if ("数轴".equals(((TextView) row.findViewById(app.resid.ViewIds.nameView)).getText().toString())) linked = row;
            else unlinked = row;
        }
        // 数轴 has a linked graph in the stub. Tapping it starts the graph screen with JSON whose
        // upper uri starts with math/数轴# and which holds five nodes.
        Backend.tap(linked.findViewById(app.resid.ViewIds.rowView));
        assertTrue(Backend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 20000));
        Intent kg = shadowOf(a).getNextStartedActivity();
        assertEquals("edu.zenveza.knowledgegraph.NewKGActivity", kg.getComponent().getClassName());
        org.json.JSONObject content = new org.json.JSONObject(kg.getStringExtra("kgcontent"));
        assertTrue(content.getString("superioruri").startsWith("math/数轴#"));
        assertEquals(5, content.getJSONArray("nodes").length());

        // 分式 has no link, so only a toast shows and no activity starts.
        Backend.tap(unlinked.findViewById(app.resid.ViewIds.rowView));
        assertTrue(Backend.idleUntil(() -> "当前暂无关联知识点".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
    @Test
    public void showingTheReportAndLeavingTheAppAreSentAsStudyStateEvents() throws Exception {
        // Both privacy flags are set before the screen is built, ahead of the event checks.
        app.prefs.UserSession.setShowAgreePrivacy(ctx, true);
        app.prefs.UserSession.setAgreePrivacy(ctx, true);
        org.robolectric.android.controller.ActivityController<StudyCaseActivity> c =
                Robolectric.buildActivity(StudyCaseActivity.class, new Intent(ctx, StudyCaseActivity.class)).setup();
        // Showing the report sends one foreground event that names the page and u1.
        assertTrue(Backend.idleUntil(() -> report.events.size() == 1, 20000));
        assertEquals("foreground", report.events.get(0).get("eventName").getAsString());
        assertEquals("用户处于学情报告页面", report.events.get(0).get("eventResource").getAsString());
        assertEquals("u1", report.events.get(0).get("userId").getAsString());
        // Waiting for the day's load first lets its request finish before the activity is paused.
        assertTrue(Backend.idleUntil(() -> "0题".equals(text(c.get(), R.id.questionCount)), 20000));
        // Pausing and stopping sends the background event as the second one; destroy then ends the
        // activity.
        c.pause().stop();
        assertTrue(Backend.idleUntil(() -> report.events.size() == 2, 20000));
        assertEquals("background", report.events.get(1).get("eventName").getAsString());
        c.destroy();
    }
}
