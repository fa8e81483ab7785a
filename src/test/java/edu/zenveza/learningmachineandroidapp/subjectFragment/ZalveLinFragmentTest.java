/*
 * Robolectric test for the student's study-plan tab inside MainActivity, which shows today's plans
 * plus a second list for a date picked in a dialog. released writes plan JSON straight into the
 * stub's plan map for u1. rows lays a list out and flattens the TextView texts of each row, depth
 * first, into one space-joined string, so checks can look for values whatever the row layout. The
 * test expects only plans with status 1 to be shown, each on its own date.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.loper7.date_time_picker.DateTimePicker;

import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.MainActivityTest;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.HomeRoutes;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.StudyPlanRoutes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

@RunWith(RobolectricTestRunner.class)
public class ZalveLinFragmentTest {
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        ctx = RuntimeEnvironment.getApplication();
        MainActivityTest.resetHome();
        MainActivityTest.signIn(server, ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * name also serves as the id and as the point in kgPoint. historyMastery is always 20.0%, and
     * status is given by the caller: 1 for the released plans here, 0 for the one that is not.
     */
    private void released(String name, String start, int status) {
        JsonObject p = new JsonObject();
        p.addProperty("id", name);
        p.addProperty("name", name);
        p.addProperty("subject", "math");
        p.addProperty("startDate", start);
        p.addProperty("kgPoint", "math/" + name + "#c-kp");
        p.addProperty("historyMastery", "20.0%");
        p.addProperty("status", status);
        StudyPlanRoutes.of(server).plans.computeIfAbsent("u1", k -> new ArrayList<>()).add(p);
    }

    /**
     * Reads the laid-out children, so only rows that fit in the 2000 px height are returned.
     */
    private static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> t = new ArrayList<>();
            collect(row, t);
            out.add(String.join(" ", t));
        }
        return out;
    }

    /**
     * Depth first: a TextView's text is added before any of its children are visited.
     */
    private static void collect(View v, List<String> t) {
        if (v instanceof TextView) t.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), t);
    }

    @Test
    public void showsTodaysReleasedPlansAndAnotherDaysWhenPicked() throws Exception {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String today = f.format(c.getTime());
        // The other date is yesterday, except on the first of the month, when it is tomorrow. It
        // therefore stays in the same month, and the day wheel alone can reach it: on the 15th it
        // gives the 14th, on the 1st it gives the 2nd.
        c.add(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : -1);
        String other = f.format(c.getTime());
        released("数轴", today + " 08:00:00", 1);
        // A plan with status 0 for today must not appear in today's list; the count of 1 below
        // checks this.
        released("未发布", today + " 09:00:00", 0);
        released("绝对值", other + " 10:00:00", 1);
        // The diagnosis of 50 for this point lets the row show both the 20.0% history value and
        // 50.0%, along with the word the test checks.
        HomeRoutes.of(server).diagnose("u1", "math/数轴#c-kp", 50);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZalveLinFragment plan = null;
        for (Fragment fr : a.getSupportFragmentManager().getFragments()) if (fr instanceof ZalveLinFragment) plan = (ZalveLinFragment) fr;
        View v = plan.getView();
        RecyclerView todayList = v.findViewById(R.id.fragment_learning_plan_student_rv_schedule_today);
        RecyclerView picked = v.findViewById(R.id.fragment_learning_plan_student_rv_schedule);
        assertTrue(Backend.idleUntil(() -> todayList.getAdapter() != null && picked.getAdapter() != null, 5000));
        assertEquals(1, todayList.getAdapter().getItemCount());
        String row = rows(todayList).get(0);
        assertTrue(row, row.contains("math") && row.contains("数轴") && row.contains("20.0%") && row.contains("50.0%") && row.contains("进步"));

        TextView date = v.findViewById(R.id.fragment_learning_plan_student_tv_select_date);
        assertEquals(today, date.getText().toString());
        date.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's view ids are taken from the test R class here.
        DateTimePicker picker = d.findViewById(edu.zenveza.learningmachineandroidapp.test.R.id.dialog_select_data_and_time_start);
        NumberPicker day = (NumberPicker) picker.getChildAt(DateTimePicker.DAY);
        int oldDay = day.getValue();
        // The day comes from characters 8 onward of the yyyy-MM-dd string. NumberPicker.setValue
        // does not notify its listener, so the listener is fired by hand with the old and new day.
        day.setValue(Integer.parseInt(other.substring(8)));
        shadowOf(day).getOnValueChangeListener().onValueChange(day, oldDay, day.getValue());
        d.findViewById(edu.zenveza.learningmachineandroidapp.test.R.id.dialog_select_data_and_time_confirm).performClick();
        assertEquals(other, date.getText().toString());
        assertTrue(Backend.idleUntil(() -> rows(picked).size() == 1 && rows(picked).get(0).contains("绝对值"), 5000));
        // The other day's plan is shown with the word the test expects for a plan that has not
        // been practised.
        assertTrue(rows(picked).get(0).contains("未练习"));
        // Picking another day leaves today's list unchanged, and the no-data view stays hidden.
        assertEquals(1, todayList.getAdapter().getItemCount());
        assertEquals(View.GONE, v.findViewById(R.id.fragment_learning_plan_student_cl_no_data).getVisibility());
    }
}
