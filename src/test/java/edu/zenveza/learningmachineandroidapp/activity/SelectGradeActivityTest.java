/*
 * Walks from the home screen's textbook header into the grade selector, changes the textbook
 * version in its dialog, and picks a grade. It then checks that home shows the new choice once it
 * comes back to the front. Home state is reset and the user signed in before the test, and the
 * stub server is stopped after it.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.MainActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectGradeActivityTest {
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
    public void choosingVersionAndGradeChangesTheHomeHeader() throws Exception {
        // From the home screen's textbook header, and back to it.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The condition is never true, so this only runs the loopers for 200 ms to let home finish
        // loading.
        Backend.idleUntil(() -> false, 200);
        Backend.tap(home.get().findViewById(R.id.activity_main_cl_subject_info));
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        // The selector is built from the intent home recorded, so it receives whatever extras home
        // passed.
        SelectGradeActivity a = Robolectric.buildActivity(SelectGradeActivity.class, started).setup().get();
        TextView version = a.findViewById(R.id.versionSelectText);
        assertEquals("人教版（2012）", version.getText().toString());
        RecyclerView grades = a.findViewById(R.id.grade_book);
        // The default version lists four grade books.
        assertEquals(4, grades.getAdapter().getItemCount());

        version.performClick();
        Backend.idleUntil(() -> false, 100);
        RecyclerView versions = ShadowDialog.getLatestDialog().findViewById(R.id.version_list);
        assertEquals("冀教版（2012）", ((TextView) Backend.row(versions, 1).findViewById(R.id.subject_version)).getText().toString());
        // Choosing the second row of the version dialog makes it the shown version.
        Backend.row(versions, 1).performClick();
        assertEquals("冀教版（2012）", version.getText().toString());

        // Picking the second grade confirms the choice with a toast and closes the selector.
        Backend.row(grades, 1).performClick();
        assertEquals("已选择:七年级下册", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // Driving home through stop and restart back to resume makes it reload its header. The
        // header shows the version cut short with an ellipsis, followed by the grade.
        home.pause().stop().restart().start().resume();
        Backend.idleUntil(() -> false, 200);
        assertEquals("冀教版（20... 七年级下册", ((TextView) home.get().findViewById(R.id.activity_main_tv_subject_info)).getText().toString());
    }
}
