/*
 * Checks where the splash screen routes the user: to login without tokens, and to the main screen
 * with tokens issued by the stub server. While a forced update is published, it must route
 * nowhere. The last test checks that the application object loaded its configuration from the
 * bundled asset and copied the role into the session.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.net.config.TokenStore;
import edu.zenveza.learningmachineandroidapp.App;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.stub.StubServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 5 seconds until the splash has queued a start or is finishing, then takes
     * the queued intent. It returns null if no start was queued.
     */
    private Intent routeOf(StartActivity activity) throws InterruptedException {
        Backend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing(), 5000);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notSignedInGoesToLogin() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = routeOf(activity);
        assertEquals("edu.zenveza.learningmachineandroidapp.user.LoginActivity", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInGoesToMain() throws Exception {
        // Tokens issued by the stub and saved before the splash starts make it treat u1 as signed
        // in.
        String[] tokens = server.issueTokens("u1", 3600);
        TokenStore.saveTokens(RuntimeEnvironment.getApplication(), tokens[0], tokens[1]);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = routeOf(activity);
        assertEquals("edu.zenveza.learningmachineandroidapp.MainActivity", next.getComponent().getClassName());
    }

    @Test
    public void forcedUpdateStaysOnSplash() throws Exception {
        // Publishes a version entry with a download link and a checksum; per the test name, this
        // is a forced update.
        server.publishVersion(9999, "99.0", "必须更新", 1, null, server.baseUrl() + "/app.apk", "0123456789abcdef0123456789abcdef");
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = c.get();
        // After network work settles, the main looper is advanced six seconds so any delayed
        // routing would have run. No activity may start and the splash must stay open.
        Backend.idleUntil(() -> false, 1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void appReadsItsConfigurationFromTheManifestStart() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The configuration is loaded asynchronously, so the test waits for it before comparing
        // its flags with the asset file.
        assertTrue(Backend.idleUntil(() -> App.configuration != null, 3000));
        org.json.JSONObject asset = new org.json.JSONObject(
                app.download.AssetReader.read(RuntimeEnvironment.getApplication(), "app_configuration.json"));
        assertEquals(asset.getBoolean("role"), App.configuration.role);
        assertEquals(asset.getBoolean("errorBookLearnAnalogy"), App.configuration.errorBookLearnAnalogy);
        assertEquals(App.configuration.role, app.util.UserSession.role);
    }
}
