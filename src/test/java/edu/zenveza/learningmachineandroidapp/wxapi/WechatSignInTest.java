/*
 * Exercises WeChat sign-in with a fresh StubServer per test. The stub's AccountRoutes also issues
 * the authorization codes. wechatAnswers hands the app's entry activity a SendAuth response, and
 * next catches whatever screen the app starts from the application. An unbound WeChat id leads to
 * the bind screen, where a registered phone and its code link it to an account. Once linked, the
 * same id signs straight in. The tap, type and toastSays helpers come from LoginActivityTest.
 */
package edu.zenveza.learningmachineandroidapp.wxapi;

import static edu.zenveza.learningmachineandroidapp.user.LoginActivityTest.tap;
import static edu.zenveza.learningmachineandroidapp.user.LoginActivityTest.toastSays;
import static edu.zenveza.learningmachineandroidapp.user.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import app.net.config.TokenStore;
import app.prefs.UserSession;
import app.wechat.WechatAuth;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.AccountRoutes;
import edu.zenveza.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WechatSignInTest {
    private static final String PHONE = "13800138000";
    private final Application ctx = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Account routes of the current test's server, taken again in each setUp.
     */
    private AccountRoutes accounts;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        accounts = AccountRoutes.of(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent next() throws InterruptedException {
        // Watches the application's started activities rather than one activity's, since the entry
        // activity and the bind screen both start the next screen.
        Backend.idleUntil(() -> shadowOf(ctx).peekNextStartedActivity() != null, 5000);
        return shadowOf(ctx).getNextStartedActivity();
    }

    /** WeChat answers the app's SendAuth request: the user allowed sign-in as openId. */
    private void wechatAnswers(int errCode, String openId) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // pendingState is set to the same value as resp.state so the response matches the request
        // the app is waiting for.
        WechatAuth.pendingState = "s1";
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = "s1";
        // The stub issues a code tied to openId, which the app then exchanges with the server.
        resp.code = accounts.wechatAuthorize(openId);
        entry.onResp(resp);
    }

    @Test
    public void unboundWechatBindsAPhoneAndSignsIn() throws Exception {
        // An account with this phone exists before binding; the other test shows an unregistered
        // phone is refused.
        AccountRoutes.Account account = accounts.createAccount(PHONE, "abc123");
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "wx-open-1");
        Intent bind = next();
        assertEquals(WechatBindActivity.class.getName(), bind.getComponent().getClassName());

        WechatBindActivity a = Robolectric.buildActivity(WechatBindActivity.class, bind).setup().get();
        type(a, R.id.wx_bind_phone, PHONE);
        tap(a, R.id.wx_bind_send);
        assertTrue(Backend.idleUntil(() -> "验证码已发送".contentEquals(((TextView) a.findViewById(R.id.wx_bind_state)).getText()), 5000));
        // Uses the code the stub issued for this phone under the login purpose.
        type(a, R.id.wx_bind_code, accounts.code(PHONE, "login"));
        tap(a, R.id.wx_bind_ok);
        // The first confirm is refused until the agreement box is checked.
        assertEquals(a.getString(R.string.wechat_bind_need_eula), ((TextView) a.findViewById(R.id.wx_bind_state)).getText().toString());
        ((CheckBox) a.findViewById(R.id.wx_bind_eula)).setChecked(true);
        tap(a, R.id.wx_bind_ok);
        // First sign-in on the device: the grade choice comes next.
        assertEquals(edu.zenveza.learningmachineandroidapp.usernewactivity.MineSelectGradeActivity.class.getName(),
                next().getComponent().getClassName());
        // Binding stored the WeChat id on the account, the saved access token verifies as that
        // account, and the phone was saved to the session.
        assertEquals("wx-open-1", account.wechatOpenId);
        assertEquals(account.id, server.verify(TokenStore.getAccessToken(ctx)));
        assertEquals(PHONE, UserSession.getPhoneNumber(ctx));

        // Signed out, the same WeChat now signs straight in.
        UserSession.logout(ctx);
        TokenStore.clear(ctx);
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "wx-open-1");
        assertEquals(edu.zenveza.learningmachineandroidapp.MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(account.id, server.verify(TokenStore.getAccessToken(ctx)));
    }

    @Test
    public void bindRefusesAnUnregisteredPhoneAndCancelIsSaid() throws Exception {
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "wx-open-2");
        WechatBindActivity a = Robolectric.buildActivity(WechatBindActivity.class, next()).setup().get();
        type(a, R.id.wx_bind_phone, "13900139000");
        tap(a, R.id.wx_bind_send);
        // Waits until the stub has issued a code for this phone, which has no account.
        Backend.idleUntil(() -> accounts.code("13900139000", "login") != null, 5000);
        type(a, R.id.wx_bind_code, accounts.code("13900139000", "login"));
        ((CheckBox) a.findViewById(R.id.wx_bind_eula)).setChecked(true);
        tap(a, R.id.wx_bind_ok);
        String notRegistered = a.getString(R.string.wechat_bind_phone_not_registered);
        assertTrue(Backend.idleUntil(() -> notRegistered.contentEquals(((TextView) a.findViewById(R.id.wx_bind_state)).getText()), 5000));

        // A cancel response from WeChat ends in the cancel toast rather than any screen.
        wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, "wx-open-2");
        assertTrue(Backend.idleUntil(() -> toastSays("已取消微信登录"), 5000));
    }
}
