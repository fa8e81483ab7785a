package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import app.net.config.TokenStore;
import app.prefs.UserSession;
import edu.zenveza.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MineActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Context ctx = RuntimeEnvironment.getApplication();
        String[] t = server.issueTokens("u1", 3600);
        TokenStore.saveTokens(ctx, t[0], t[1]);
        UserSession.saveUserInfo(ctx, "{\"userId\":\"u1\",\"nickname\":\"小明\",\"headPortrait\":\"null\",\"phoneNumber\":\"13800000000\",\"sex\":0,\"grade\":\"七年级\"}");
        ctx.getSharedPreferences("userInfo", 0).edit().putString("uu_businesses", "edu,abaa").putString("uu_identifier_kind", "phone").commit();
        app.util.UserSession.loggedIn = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void profileHeaderAndBadges() throws Exception {
        MineActivity a = Robolectric.buildActivity(MineActivity.class).setup().get();
        Backend.idleUntil(() -> false, 300);
        assertEquals("小明", a.userNameText.getText().toString());
        assertEquals("ID: u1", a.userIdText.getText().toString());
        assertEquals("业务：教育 · ABAA　｜　账号：手机号", a.badgesText.getText().toString());
        assertTrue(!a.isFinishing());
    }
}
