/*
 * This test checks that building MainActivity alone, with no taps, fetches the signed-in user's
 * word plans from WordPlanRoutes into PlanInfoManager's static list.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.prefs.UserSession;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import edu.zenveza.learningmachineandroidapp.wordbook.PlanInfoManager;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.WordPlanRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen fetches the word plans for the English tile into PlanInfoManager. */
@RunWith(RobolectricTestRunner.class)
public class MainWordPlanPrefetchTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeScreenPrefetchesTheWordPlans() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The user is signed in and both privacy flags are set before launch, so no dialog comes
        // first.
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\",\"userName\":\"Lin\"}");
        UserSession.setPrivacyAgreed(ctx, true);
        UserSession.setPrivacyShown(ctx, true);
        // The plan has id and objectId both "p1", is owned by u1, is active, and has one chapter
        // URI. It is stored on the route under "p1".
        JsonObject p = new JsonObject();
        p.addProperty("id", "p1");
        p.addProperty("objectId", "p1");
        p.addProperty("owner", "u1");
        p.addProperty("name", "颜色单词");
        p.addProperty("active", true);
        JsonArray ch = new JsonArray();
        ch.add("axskg:english/Unit 2 Colours#pep3a");
        p.add("chapters", ch);
        WordPlanRoutes.of(server).plans.put("p1", p);
        // The list is static, so it is cleared first; otherwise a plan left by an earlier test
        // would end the wait at once.
        PlanInfoManager.getPlanInfoList().clear();

        Robolectric.buildActivity(MainActivity.class).setup();
        // This waits up to 8 s for the list to fill, then getPlanById("p1") finds the plan by the
        // id seeded above.
        assertTrue(Backend.idleUntil(() -> !PlanInfoManager.getPlanInfoList().isEmpty(), 8000));
        assertEquals("颜色单词", PlanInfoManager.getPlanById("p1").name);
    }
}
