/*
 * Robolectric tests on a tablet-sized configuration against a stub backend. Before each test the
 * stub server starts, user u1 signs in and a log directory is made under the app's data dir; the
 * server is stopped afterwards. The feedback tests drive the floating handle with synthetic
 * touches, fill in the dialog and check what the stub server received. The last test starts the
 * network monitor service and checks the broadcasts it sends.
 */
package app.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.net.ping.NetworkUtils;
import app.update.ViewIds;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.service.FlowService;
import edu.zenveza.learningmachineandroidapp.test.CourseSelectActivity;
import edu.zenveza.learningmachineandroidapp.user.LoginActivity;
import edu.zenveza.stub.StubServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The floating feedback button (FloatMenu and FeedbackDialog) and the network monitor service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp")
public class FeedbackTest {
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        ctx = RuntimeEnvironment.getApplication();
        Backend.signIn(server, ctx, "u1", "{\"id\":\"u1\",\"userId\":\"u1\"}");
        // Makes sure the log directory exists under the data dir before any activity starts.
        new File(ctx.getDataDir(), "log").mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0; the event goes
        // straight to the view, so x and y are in the view's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static View dragHandle(Activity a, int id) {
        // Drains pending main-looper work so that a handle added by posted tasks is in the window
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        View handle = a.getWindow().getDecorView().findViewById(id);
        assertNotNull(handle);
        assertEquals(View.VISIBLE, handle.getVisibility());
        return handle;
    }

    @Test
    public void floatMenuSendsFeedbackWithScreenshotThenLogs() throws Exception {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View handle = dragHandle(a, ViewIds.dragView);
        // a drag moves the button and opens nothing
        touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
        // Moving 200 px is well past the touch slop, so the gesture counts as a drag and the
        // view's dragged flag records it.
        touch(handle, MotionEvent.ACTION_MOVE, -200, 5);
        touch(handle, MotionEvent.ACTION_UP, -200, 5);
        assertTrue(((com.ralvirix.common.View.DragView) handle).dragged);
        assertTrue(ShadowDialog.getLatestDialog() == null);
        // a tap opens the dialog
        touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(handle, MotionEvent.ACTION_UP, 5, 5);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(ViewIds.problemTypeInput)).setText("识别错误");
        ((EditText) d.findViewById(ViewIds.detailsInput)).setText("第二题没有识别出来");
        d.findViewById(ViewIds.submitButton).performClick();
        // Submission is asynchronous, so the test waits up to 5000 ms for the stub server to
        // record exactly one report.
        assertTrue(Backend.idleUntil(() -> server.feedback.feedbacks.size() == 1, 5000));
        assertEquals("识别错误", server.feedback.feedbacks.get(0).get("problemType").getAsString());
        assertEquals("u1", server.feedback.feedbacks.get(0).get("userId").getAsString());
        // A non-empty problemImg shows that a screenshot was sent along with the report.
        assertFalse(server.feedback.feedbacks.get(0).get("problemImg").getAsString().isEmpty());
        // No upload yet: the log upload only arrives after the looper clock is advanced.
        assertEquals(0, server.resources.uploads.size());
        // Moving the main-looper clock forward 61 seconds lets the delayed log upload run; it
        // reaches the server as a .zip file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(Backend.idleUntil(() -> server.resources.uploads.size() == 1, 5000));
        assertTrue(server.resources.uploads.get(0).fileName.endsWith(".zip"));
    }

    @Test
    public void floatMenuRefusesAnEmptyReport() throws Exception {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View handle = dragHandle(a, ViewIds.dragView);
        touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(handle, MotionEvent.ACTION_UP, 5, 5);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(ViewIds.submitButton).performClick();
        // With both fields empty, the dialog stays open and shows a toast instead of sending.
        assertEquals("请先填写问题类型或问题描述", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // Idles for half a second with a condition that never holds, so any stray request has time
        // to arrive before the test checks that none did.
        Backend.idleUntil(() -> false, 500);
        assertEquals(0, server.feedback.feedbacks.size());
    }

    @Test
    public void feedbackDialogOnAWordScreenSendsFeedback() throws Exception {
        Activity a = Robolectric.buildActivity(CourseSelectActivity.class).setup().get();
        // A word screen uses its own handle and dialog ids, different from FloatMenu's.
        View handle = dragHandle(a, ViewIds.feedbackDragHandle);
        touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(handle, MotionEvent.ACTION_UP, 5, 5);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(ViewIds.feedbackProblemType)).setText("题目错误");
        ((EditText) d.findViewById(ViewIds.feedbackDetails)).setText("答案不对");
        d.findViewById(ViewIds.feedbackSubmit).performClick();
        assertTrue(Backend.idleUntil(() -> server.feedback.feedbacks.size() == 1, 5000));
        assertEquals("答案不对", server.feedback.feedbacks.get(0).get("details").getAsString());
    }

    @Test
    public void flowServicePingsTheConfiguredHostAndBroadcastsTheQuality() throws Exception {
        // The service is created and then started with flags 0 and start id 1.
        Robolectric.buildService(FlowService.class).create().startCommand(0, 1);
        // Waits up to 15 seconds for the ping result, broadcast under the corporateservice action.
        assertTrue(Backend.idleUntil(() -> shadowOf((android.app.Application) ctx).getBroadcastIntents().stream()
                .anyMatch(i -> "edu.zenveza.learningmachineandroidapp.corporateservice".equals(i.getAction())), 15000));
        Intent status = shadowOf((android.app.Application) ctx).getBroadcastIntents().stream()
                .filter(i -> "edu.zenveza.learningmachineandroidapp.corporateservice".equals(i.getAction())).findFirst().get();
        assertTrue(status.getSerializableExtra("status") instanceof NetworkUtils.PingQuality);
        // One more second of looper time brings the speed broadcast, whose now_up text ends in a
        // B/s unit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf((android.app.Application) ctx).getBroadcastIntents().stream()
                .anyMatch(i -> "edu.zenveza.learningmachineandroidapp.networkspeed".equals(i.getAction())
                        && i.getStringExtra("now_up").endsWith("B/s")));
    }
}
