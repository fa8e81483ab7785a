/*
 * Robolectric tests for the teacher's study-plan screen for student u1 and for the student's view
 * of the plans once they are released, run against a stub server. setUp signs in as u2 and seeds
 * three diagnosed knowledge points for u1 through HomeRoutes. The tests expect two of these as
 * weak points, lowest score first. Plans the screen creates are read back from the plans map in
 * StudyPlanRoutes, keyed by student id. Times are set through pick. Taps go through click, which
 * zeroes AppUtils.lastClickTime before each tap so the previous tap's time does not carry over.
 */
package edu.zenveza.learningmachineandroidapp.mine.zalvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.loper7.date_time_picker.DateTimePicker;

import app.util.AppUtils;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.MainActivityTest;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.learningmachineandroidapp.subjectFragment.ZalveLinFragment;
import edu.zenveza.stub.HomeRoutes;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.StudyPlanRoutes;

import java.util.Calendar;
import java.util.List;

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
public class ZalveLinActivityTest {
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        ctx = RuntimeEnvironment.getApplication();
        MainActivityTest.resetHome();
        // u2 is the signed-in user, while u1 is the student whose data the screen works on through
        // studentUserId.
        Backend.signIn(server, ctx, "u2", "{\"userId\":\"u2\",\"headPortrait\":\"\",\"phoneNumber\":\"13800000002\"}");
        HomeRoutes.of(server).diagnose("u1", "math/数轴#c-kp", 40);
        HomeRoutes.of(server).diagnose("u1", "math/绝对值#c-kp", 20);
        HomeRoutes.of(server).diagnose("u1", "math/相反数#c-kp", 90);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Gives the list an exact 1000x2000 size and runs a layout pass.
     * findViewHolderForAdapterPosition only returns holders for rows that have been laid out.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Gives today at the given hour with minutes set to zero; seconds and milliseconds keep the
     * current clock's values. For example, at(11) minus at(10) is 3,600,000 ms when both are taken
     * within the same second.
     */
    private static long at(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    /** Turns a picker to the time as the user's wheel turn does. */
    private static void pick(Dialog d, int id, long millis) {
        DateTimePicker p = d.findViewById(id);
        p.setDefaultMillisecond(millis);
        NumberPicker w = (NumberPicker) p.getChildAt(DateTimePicker.HOUR);
        // Old and new values are the same; the call only fires the hour wheel's listener, so the
        // picker passes on the time set just above.
        shadowOf(w).getOnValueChangeListener().onValueChange(w, w.getValue(), w.getValue());
    }

    private static void click(View v) {
        AppUtils.lastClickTime = 0;
        v.performClick();
    }

    /**
     * Gives 0 when nothing has been stored for u1, because of the empty default list.
     */
    private int stored() {
        return StudyPlanRoutes.of(server).plans.getOrDefault("u1", List.of()).size();
    }

    @Test
    public void teacherPlansFromWeakPointsReleasesThemAndTheStudentSeesThem() throws Exception {
        Intent i = new Intent(ctx, ZalveLinActivity.class).putExtra("studentUserId", "u1");
        ZalveLinActivity a = Robolectric.buildActivity(ZalveLinActivity.class, i).setup().get();
        RecyclerView weak = a.findViewById(R.id.activity_learning_plan_rv_weakness_points);
        RecyclerView preview = a.findViewById(R.id.activity_learning_plan_rv_plan);
        assertTrue(Backend.idleUntil(() -> weak.getAdapter() != null && weak.getAdapter().getItemCount() == 2, 5000));
        View row = laidOut(weak).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("绝对值", ((TextView) row.findViewById(R.id.weakness_points_item_tv_weakness_point)).getText().toString());

        // an end before the start is refused with the server's message
        int s = R.id.dialog_select_data_and_time_start, e = R.id.dialog_select_data_and_time_end;
        // The handle on the first weak-point row opens the start/end dialog for that point.
        click(row.findViewById(R.id.weakness_points_item_tv_handle));
        Dialog d = ShadowDialog.getLatestDialog();
        pick(d, s, at(11));
        pick(d, e, at(10));
        click(d.findViewById(R.id.dialog_select_data_and_time_confirm));
        // The refusal arrives as a toast with the stub's message, and the count below confirms
        // that nothing was stored.
        assertTrue(Backend.idleUntil(() -> "结束时间必须晚于开始时间".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, stored());

        click(row.findViewById(R.id.weakness_points_item_tv_handle));
        d = ShadowDialog.getLatestDialog();
        pick(d, s, at(10));
        pick(d, e, at(11));
        click(d.findViewById(R.id.dialog_select_data_and_time_confirm));
        // The valid window yields one preview row and one stored plan. Its name is a fixed prefix
        // joined to the weak point, and its kgPoint is the diagnosed point's id.
        assertTrue(Backend.idleUntil(() -> preview.getAdapter() != null && preview.getAdapter().getItemCount() == 1, 5000));
        JsonObject made = StudyPlanRoutes.of(server).plans.get("u1").get(0);
        assertEquals("AI同步学-绝对值", made.get("name").getAsString());
        assertEquals("math/绝对值#c-kp", made.get("kgPoint").getAsString());

        // auto plan: one maths window gives a plan for each of the two weak points
        click(a.findViewById(R.id.activity_learning_plan_tv_automatic_plan));
        d = ShadowDialog.getLatestDialog();
        pick(d, s, at(14));
        pick(d, e, at(16));
        // add appends the picked window before confirm. The preview then grows from 1 to 3, one
        // row for each of the two weak points.
        click(d.findViewById(R.id.dialog_select_data_and_time_add));
        click(d.findViewById(R.id.dialog_select_data_and_time_confirm));
        assertTrue(Backend.idleUntil(() -> preview.getAdapter().getItemCount() == 3, 5000));

        // deleting one from the preview removes it
        click(laidOut(preview).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.plan_item_tv_handle));
        // Deleting the third preview row also removes that plan from the stub, which leaves two
        // stored.
        assertTrue(Backend.idleUntil(() -> preview.getAdapter().getItemCount() == 2, 5000));
        assertEquals(2, stored());

        // Push shows the success dialog and empties the preview, while the two plans stay on the
        // stub.
        click(a.findViewById(R.id.activity_learning_plan_tv_push));
        assertTrue(Backend.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_plan_push_success_tv) != null, 5000));
        assertTrue(Backend.idleUntil(() -> preview.getAdapter().getItemCount() == 0, 5000));

        // the schedule tab shows the student's day
        click(a.findViewById(R.id.activity_learning_plan_learning_schedule));
        // Waits for the schedule tab's view and its list adapter before counting the two plans.
        assertTrue(Backend.idleUntil(() -> a.scheduleFragment.getView() != null && ((RecyclerView) a.scheduleFragment.getView().findViewById(R.id.fragment_learning_schedule_rv_plan)).getAdapter() != null
                && ((RecyclerView) a.scheduleFragment.getView().findViewById(R.id.fragment_learning_schedule_rv_plan)).getAdapter().getItemCount() == 2, 5000));

        // Signs in through MainActivityTest's helper and opens MainActivity, where the student
        // tab's today list must show the same two plans.
        MainActivityTest.signIn(server, ctx);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZalveLinFragment tab = null;
        for (Fragment f : m.getSupportFragmentManager().getFragments()) if (f instanceof ZalveLinFragment) tab = (ZalveLinFragment) f;
        RecyclerView today = tab.getView().findViewById(R.id.fragment_learning_plan_student_rv_schedule_today);
        assertTrue(Backend.idleUntil(() -> today.getAdapter() != null && today.getAdapter().getItemCount() == 2, 5000));
    }

    @Test
    public void anUntouchedStartPickerGivesTheTimeItShows() throws Exception {
        Intent i = new Intent(ctx, ZalveLinActivity.class).putExtra("studentUserId", "u1");
        ZalveLinActivity a = Robolectric.buildActivity(ZalveLinActivity.class, i).setup().get();
        RecyclerView weak = a.findViewById(R.id.activity_learning_plan_rv_weakness_points);
        assertTrue(Backend.idleUntil(() -> weak.getAdapter() != null && weak.getAdapter().getItemCount() == 2, 5000));
        // Only the end picker is set, two hours ahead; the start picker keeps the value it showed
        // when opened.
        click(laidOut(weak).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.weakness_points_item_tv_handle));
        Dialog d = ShadowDialog.getLatestDialog();
        pick(d, R.id.dialog_select_data_and_time_end, System.currentTimeMillis() + 7200_000);
        click(d.findViewById(R.id.dialog_select_data_and_time_confirm));
        assertTrue(Backend.idleUntil(() -> stored() == 1, 5000));
        // The date part of the stored startDate must be today, so the untouched start picker
        // supplies the time it displays.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                StudyPlanRoutes.of(server).plans.get("u1").get(0).get("startDate").getAsString().substring(0, 10));
    }

    @Test
    public void anotherSubjectStartsAtItsFirstPage() throws Exception {
        // Together with the two weak points from setUp this gives 13 maths rows, shown as a page
        // of 10 and then a page of 3.
        for (int k = 0; k < 11; k++) HomeRoutes.of(server).diagnose("u1", "math/点" + k + "#c-kp", 10);
        HomeRoutes.of(server).diagnose("u1", "english/时态#c-kp", 10);
        Intent i = new Intent(ctx, ZalveLinActivity.class).putExtra("studentUserId", "u1");
        ZalveLinActivity a = Robolectric.buildActivity(ZalveLinActivity.class, i).setup().get();
        RecyclerView weak = a.findViewById(R.id.activity_learning_plan_rv_weakness_points);
        assertTrue(Backend.idleUntil(() -> weak.getAdapter() != null && weak.getAdapter().getItemCount() == 10, 5000));
        click(a.findViewById(R.id.activity_learning_plan_tv_next_index));
        assertTrue(Backend.idleUntil(() -> weak.getAdapter().getItemCount() == 3, 5000));
        com.google.android.material.tabs.TabLayout tabs = a.findViewById(R.id.fragment_auto_plan_tab_subject);
        // After the second subject tab is picked the list holds 1 row, the single english point.
        // It does not stay on the page that was showing for maths.
        tabs.selectTab(tabs.getTabAt(1));
        assertTrue(Backend.idleUntil(() -> weak.getAdapter().getItemCount() == 1, 5000));
    }
}
