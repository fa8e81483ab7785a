/*
 * Exercises the premium-course and quality-expansion screens against the stub backend, after
 * resetting the home state and signing in before each test. Tests wait for the course list or the
 * empty view to appear. They then check label counts, which video a course opens with which
 * subject, and the empty text shown for subjects without courses.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.MainActivityTest;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QualityClassActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        MainActivityTest.resetHome();
        MainActivityTest.signIn(server, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void premiumCoursesOfTheSubjectLoadAndOpenTheirVideo() throws Exception {
        QualityClassActivity a = Robolectric.buildActivity(QualityClassActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.activity_quality_rv_classroom);
        // Waits until the course list is shown with an adapter attached, since the courses arrive
        // over the network.
        assertTrue(Backend.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null, 5000));
        ListView labels = a.findViewById(R.id.activity_quality_lv_label);
        // The stub data gives two labels and one course for the current subject.
        assertEquals(2, labels.getAdapter().getCount());
        assertEquals(1, list.getAdapter().getItemCount());
        Backend.row(list, 0).performClick();
        Intent video = shadowOf(a).getNextStartedActivity();
        // The start may be recorded on the application rather than the activity, depending on
        // which context launched it, so both are checked.
        if (video == null) video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("edu.zenveza.knowledgegraph.VideoActivity", video.getComponent().getClassName());
        assertEquals("math", video.getStringExtra("subject"));
        // a subject without courses, then another label
        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.activity_quality_tl_subject)).getTabAt(3).select();
        TextView empty = a.findViewById(R.id.activity_quality_tv_empty);
        assertTrue(Backend.idleUntil(() -> empty.getVisibility() == View.VISIBLE, 5000));
        labels.getAdapter().getView(1, null, labels).performClick();
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void subjectWithoutCoursesSaysSo() throws Exception {
        // Sets the shared subject before the activity is built, so the first load already asks for
        // physics and shows the retry text.
        Discipline.setSubject("physics");
        QualityClassActivity a = Robolectric.buildActivity(QualityClassActivity.class).setup().get();
        TextView empty = a.findViewById(R.id.activity_quality_tv_empty);
        assertTrue(Backend.idleUntil(() -> empty.getVisibility() == View.VISIBLE && "暂无内容，点击重试".contentEquals(empty.getText()), 5000));
    }

    @Test
    public void qualityExpansionCoursesLoadForThePeriod() throws Exception {
        QualityExpandActivity a = Robolectric.buildActivity(QualityExpandActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.activity_quality_rv_expand);
        // Passes as soon as any expansion course is listed.
        assertTrue(Backend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000));
        ListView labels = a.findViewById(R.id.activity_quality_lv_label);
        assertEquals(2, labels.getAdapter().getCount());
    }
}
