/*
 * Checks the correction-history screen against a stub backend whose study-history list the test
 * fills directly. Each test signs in as u1 first and stops the server afterwards. Only records of
 * u1 in the current subject are expected in the list. One test covers listing, opening, and
 * deleting a selection through the confirm dialog; the other covers the empty state.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import static edu.zenveza.learningmachineandroidapp.Backend.tap;
import static edu.zenveza.learningmachineandroidapp.Backend.row;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import com.google.gson.JsonObject;
import com.ralvirix.common.CommonData.Discipline;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.ErrorPrintRoutes;
import edu.zenveza.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The correction history: lists the user's corrections of the subject, opens one, deletes a selection. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private StubServer server;
    private ErrorPrintRoutes print;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        print = ErrorPrintRoutes.get(server);
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\",\"nickname\":\"小明\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds a finished, successful correction record to the stub's history. Its finish time uses
     * dashes in the time part, which the list is expected to show with colons.
     */
    private void record(String user, String discipline, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("userid", user);
        o.addProperty("discipline", discipline);
        o.addProperty("suitesessionid", id);
        o.addProperty("originalimgpaths", server.baseUrl() + "/img/" + id + ".png");
        o.addProperty("finishcorrecttime", "2026-12-16 10-20-30");
        o.addProperty("correctissuccess", "true");
        print.studyHistory.add(o);
    }

    @Test
    public void listsOpensAndDeletesTheSelectedCorrections() throws Exception {
        // Five records are stored, but only u1's three in the current subject, s1 to s3, should be
        // listed. The English record and user u2's record are left out.
        for (String id : new String[]{"s1", "s2", "s3"}) record("u1", Discipline.getSubject(), id);
        record("u1", "english", "e1");
        record("u2", Discipline.getSubject(), "x1");
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.history_recyclerview);
        assertTrue(Backend.idleUntil(() -> list.getAdapter().getItemCount() == 3, 8000));
        assertEquals("2026-12-16 10:20:30", ((TextView) row(list, 0).findViewById(R.id.item_time)).getText().toString());

        // Tapping the second row starts the viewer with that record's session id, s2.
        tap(row(list, 1));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("s2", open.getStringExtra("suitesessionid"));

        // The handle switches the list into selection mode; deleting with nothing chosen only
        // shows a toast.
        tap(a.findViewById(R.id.handle));
        tap(a.findViewById(R.id.delete_history));
        assertEquals("请先选择需要删除的记录", ShadowToast.getTextOfLatestToast());
        // Rows 0 and 2 are selected, then deletion is confirmed in the dialog.
        tap(row(list, 0));
        tap(row(list, 2));
        tap(a.findViewById(R.id.delete_history));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm));
        assertTrue(Backend.idleUntil(() -> list.getAdapter().getItemCount() == 1, 8000));
        // The stub held s1, s2, s3, e1 and x1. Removing s1 and s3 leaves three records with s2
        // first, so only the selected records were deleted on the server.
        assertEquals(3, print.studyHistory.size());
        assertEquals("s2", print.studyHistory.get(0).get("suitesessionid").getAsString());
    }

    @Test
    public void noCorrectionsShowTheEmptyState() throws Exception {
        // Only another user's record exists, so u1's list is empty, the empty view shows and the
        // handle is hidden.
        record("u2", Discipline.getSubject(), "x1");
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertTrue(Backend.idleUntil(() -> a.findViewById(R.id.history_null).getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.GONE, a.findViewById(R.id.handle).getVisibility());
    }
}
