/*
 * Drives the analogy print history screen against a local stub backend. Each test starts the stub,
 * signs in u1, seeds print records through the print routes, and then opens the history the way a
 * user reaches it: from the error book. The first test checks paging and the page label. It also
 * checks that tapping a row opens the details screen with the record passed as JSON in the
 * analogyData extra. The second test checks the empty state. Lists fill asynchronously, so
 * assertions wait with Backend.idleUntil.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import static edu.zenveza.learningmachineandroidapp.Backend.tap;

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

/** The analogy print history: from the error book's 历次记录, six records a page, a record's details. */
@RunWith(RobolectricTestRunner.class)
public class AnalogyHistoryActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so records seeded in one test never reach another.
     */
    private StubServer server;
    private ErrorPrintRoutes print;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Route state bound to this server; tests append to its analogyPrints list before opening
        // the screen, so the first fetch already sees them.
        print = ErrorPrintRoutes.get(server);
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\",\"nickname\":\"小明\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Appends one print record for user; n varies the exercise fields so rows can be told apart.
     * For n = 6 the procedure number is "P0000000000" + 16 = P000000000016 and the type is 选择题6,
     * which the details assertions expect.
     */
    private void printed(String user, String subject, int n, long time) {
        JsonObject info = new JsonObject();
        info.addProperty("subject", subject);
        info.addProperty("grade", "");
        info.addProperty("procedureNo", "P0000000000" + (10 + n));
        info.addProperty("topictype", "选择题" + n);
        info.addProperty("updatetime", time);
        // The page address points at the stub's own base URL, so the details screen loads from the
        // test server.
        info.addProperty("html", server.baseUrl() + "/page" + n + ".html");
        info.addProperty("image", "");
        JsonObject r = new JsonObject();
        r.addProperty("owner", user);
        // The record time and the exercise updatetime carry the same value, so whichever one the
        // screen filters on, the three-day-old record stays out of today's range.
        r.addProperty("time", time);
        r.add("exerciseInfo", info);
        JsonObject procedure = new JsonObject();
        procedure.addProperty("answerurl", "");
        r.add("procedureJson", procedure);
        print.analogyPrints.add(r);
    }

    /**
     * Returns -1 while no adapter is attached, so a wait for a count cannot pass before the list
     * loads.
     */
    private static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /**
     * Tapping the error book's history button only records the started intent under Robolectric;
     * that intent is then used to build the history activity.
     */
    private AnalogyHistoryActivity fromErrorBook() throws Exception {
        ErrorBookActivity book = Robolectric.buildActivity(ErrorBookActivity.class).setup().get();
        tap(book.findViewById(R.id.btn_history));
        Intent i = shadowOf(book).getNextStartedActivity();
        return Robolectric.buildActivity(AnalogyHistoryActivity.class, i).setup().get();
    }

    @Test
    public void pagesBySixAndOpensARecord() throws Exception {
        long now = System.currentTimeMillis();
        // Of the ten records, only u1's seven maths records from today are expected. The English
        // one, u2's and the three-day-old one are left out, so six a page gives two pages, 6 + 1.
        for (int n = 0; n < 7; n++) printed("u1", "math", n, now);
        printed("u1", "english", 8, now);
        printed("u2", "math", 9, now);
        printed("u1", "math", 10, now - 3 * 24 * 3600 * 1000L);   // outside today's range
        AnalogyHistoryActivity a = fromErrorBook();
        RecyclerView list = a.findViewById(R.id.rv_record);
        TextView page = a.findViewById(R.id.tv_page_content);
        assertTrue(Backend.idleUntil(() -> count(list) == 6, 8000));
        assertEquals("第1页/共2页", page.getText().toString());

        tap(a.findViewById(R.id.tv_btn_next_page));
        assertTrue(Backend.idleUntil(() -> count(list) == 1, 8000));
        assertEquals("第2页/共2页", page.getText().toString());

        // Flushes pending main-looper work so the second page's items are bound before the list is
        // laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric the list has no size until measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null and the tap has nothing to hit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        // Position 0 on page two is the seventh record, n = 6.
        tap(list.findViewHolderForAdapterPosition(0).itemView);
        Intent details = shadowOf(a).getNextStartedActivity();
        AnalogyDetailsActivity d = Robolectric.buildActivity(AnalogyDetailsActivity.class, details).setup().get();
        assertEquals("选择题6", ((TextView) d.findViewById(R.id.activity_fill_question_details_tv_type)).getText().toString());
        // The shown number is the last eight characters of P000000000016: 00000016.
        assertEquals("题号：00000016", ((TextView) d.findViewById(R.id.activity_fill_question_details_tv_procedureNo)).getText().toString());
        // a number of fewer than eight characters is shown whole
        org.json.JSONObject data = new org.json.JSONObject(details.getStringExtra("analogyData"));
        // Only the procedure number in the carried record JSON changes; the details are rebuilt
        // from a copy of the same intent.
        data.getJSONObject("exerciseInfo").put("procedureNo", "P12");
        AnalogyDetailsActivity shortNo = Robolectric.buildActivity(AnalogyDetailsActivity.class,
                new Intent(details).putExtra("analogyData", data.toString())).setup().get();
        assertEquals("题号：P12", ((TextView) shortNo.findViewById(R.id.activity_fill_question_details_tv_procedureNo)).getText().toString());
    }

    @Test
    public void nothingPrintedShowsTheEmptyState() throws Exception {
        // Only another user's record exists, so u1's history is empty.
        printed("u2", "math", 1, System.currentTimeMillis());
        AnalogyHistoryActivity a = fromErrorBook();
        assertTrue(Backend.idleUntil(() -> a.findViewById(R.id.iv_data_empty).getVisibility() == View.VISIBLE, 8000));
    }
}
