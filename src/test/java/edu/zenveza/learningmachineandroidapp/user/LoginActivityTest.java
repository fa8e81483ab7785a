/*
 * Tests the sign-in screen against stub account routes: registration, password and SMS-code
 * sign-in, field validation, forgotten and changed passwords, and the agreement links. A fresh
 * stub server is started for every test. open() stores the activity in a field that next(),
 * signInWithPassword and the tap calls rely on, so each test opens the screen before anything
 * else. Outcomes are read from started intents, alert dialogs, toasts, the stored token and the
 * stub's account records. The public static helpers tap, type and toastSays use only the activity
 * and ids they are given.
 */
package edu.zenveza.learningmachineandroidapp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.net.config.TokenStore;
import app.prefs.UserSession;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.MainActivityTest;
import edu.zenveza.learningmachineandroidapp.MineActivity;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.AccountRoutes;
import edu.zenveza.stub.StubServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    static final String PHONE = "13800138000";
    private StubServer server;
    private AccountRoutes accounts;
    private LoginActivity activity;
    /**
     * The application context through which the session, token and privacy flags are read and
     * written.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        accounts = AccountRoutes.of(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActivity open(Intent intent) {
        activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        return activity;
    }

    /** A tap as a user makes it: after the app's fast-click window. */
    public static void tap(Activity a, int id) {
        // The 600 ms idle also runs delayed work queued by the previous tap before this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.util.AppUtils.lastClickTime = 0;
        a.findViewById(id).performClick();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static boolean toastSays(String text) {
        // Returns false when no toast has been shown, because the expected text never equals null.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private Intent next() throws InterruptedException {
        // peek leaves the intent in place while waiting; if nothing starts within 5 s, the get
        // below returns null.
        Backend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        return shadowOf(activity).getNextStartedActivity();
    }

    private String alertText() throws InterruptedException {
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // null when no alert appeared within 5 s.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    private void signInWithPassword(String password) {
        // Switches to password sign-in first; ticking the checkbox directly then skips the privacy
        // dialog.
        tap(activity, R.id.btn_login_pwd_otp);
        type(activity, R.id.et_login_phone_number, PHONE);
        type(activity, R.id.et_login_pwd, password);
        ((android.widget.CheckBox) activity.findViewById(R.id.iv_eula)).setChecked(true);
        tap(activity, R.id.btn_login);
    }

    @Test
    public void registerThenSignInWithPassword() throws Exception {
        open(new Intent());
        tap(activity, R.id.tv_register_account);
        type(activity, R.id.et_login_phone_number, PHONE);
        type(activity, R.id.et_login_pwd, "abc123");
        // Here the agreement is accepted by tapping its row rather than by setting the checkbox.
        tap(activity, R.id.ll_eula);
        tap(activity, R.id.btn_login);
        // Registration ends with an alert asking the user to sign in with the new password, and
        // the stub now holds the account.
        assertEquals("请使用新设置的密码登录", alertText());
        assertNotNull(accounts.byPhone(PHONE));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming that alert leaves the password field visible for the sign-in that follows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_login_pwd).getVisibility());

        type(activity, R.id.et_login_pwd, "abc123");
        tap(activity, R.id.btn_login);
        // The first sign-in on the device goes to the grade choice, signed in as the new account.
        Intent next = next();
        assertEquals("edu.zenveza.learningmachineandroidapp.usernewactivity.MineSelectGradeActivity",
                next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_login", false));
        // server.verify maps the stored access token back to the id of the account it was issued
        // for.
        assertEquals(accounts.byPhone(PHONE).id, server.verify(TokenStore.getAccessToken(ctx)));
        assertEquals(PHONE, UserSession.getPhoneNumber(ctx));
    }

    @Test
    public void signInWithSmsCodeGoesToMain() throws Exception {
        String id = accounts.createAccount(PHONE, "abc123").id;
        // Saving a user, marking the first login and then logging out leaves a known device with
        // nobody signed in, so sign-in goes to the home screen.
        UserSession.saveUserInfo(ctx, Backend.user(server, id, "{}"));
        UserSession.markFirstLogin(ctx); // signed in on this device before
        UserSession.logout(ctx);
        open(new Intent());
        type(activity, R.id.et_login_phone_number, PHONE);
        ((android.widget.CheckBox) activity.findViewById(R.id.iv_eula)).setChecked(true);
        tap(activity, R.id.btn_get_otp);
        assertTrue(Backend.idleUntil(() -> toastSays("验证码发送成功"), 5000));
        // Reads the code the stub issued for the login purpose.
        type(activity, R.id.et_login_otp, accounts.code(PHONE, "login"));
        tap(activity, R.id.btn_login);
        Intent main = next();
        assertEquals("edu.zenveza.learningmachineandroidapp.MainActivity", main.getComponent().getClassName());
        assertEquals(id, server.verify(TokenStore.getAccessToken(ctx)));
        assertTrue(activity.isFinishing());
        // The home screen and Mine open with the user record the sign-in stored.
        MainActivityTest.resetHome();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Reads app.util.UserSession, which is a different class from the app.prefs.UserSession
        // imported at the top.
        assertEquals(PHONE, app.util.UserSession.currentUser.phoneNumber);
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertEquals("ID: " + id, mine.userIdText.getText().toString());
    }

    @Test
    public void wrongPasswordAndWrongCodeShowTheServersMessage() throws Exception {
        accounts.createAccount(PHONE, "abc123");
        open(new Intent());
        signInWithPassword("abc999");
        assertEquals("账号或密码错误", alertText());
        ShadowAlertDialog.reset();
        // The same toggle switches back from password to code sign-in.
        tap(activity, R.id.btn_login_pwd_otp); // back to code sign-in
        tap(activity, R.id.btn_get_otp);
        Backend.idleUntil(() -> accounts.code(PHONE, "login") != null, 5000);
        // Chooses a code sure to differ from the issued one: 000000, or 111111 when the issued
        // code happens to be 000000.
        type(activity, R.id.et_login_otp, "000000".equals(accounts.code(PHONE, "login")) ? "111111" : "000000");
        tap(activity, R.id.btn_login);
        assertEquals("验证码错误或已过期", alertText());
        // A failed sign-in stores no token.
        assertEquals(null, TokenStore.getAccessToken(ctx));
    }

    @Test
    public void fieldChecksComeBeforeAnyRequest() throws Exception {
        open(new Intent());
        // The checks run in order: phone first, then code presence, then code format, and only
        // then the agreement.
        tap(activity, R.id.btn_login);
        assertTrue(toastSays("请输入手机号"));
        type(activity, R.id.et_login_phone_number, PHONE);
        tap(activity, R.id.btn_login);
        assertTrue(toastSays("请输入验证码"));
        type(activity, R.id.et_login_otp, "123");
        tap(activity, R.id.btn_login);
        assertTrue(toastSays("验证码格式错误"));
        // Without the agreement ticked the privacy dialog opens; agreeing ticks the box and carries on.
        type(activity, R.id.et_login_otp, "123456");
        tap(activity, R.id.btn_login);
        assertTrue(toastSays("请先勾选并同意《用户服务协议》与《隐私政策》"));
        android.app.Dialog privacy = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog button is clicked directly, so the fast-click guard is reset by hand.
        app.util.AppUtils.lastClickTime = 0;
        privacy.findViewById(R.id.dialog_user_privacy_agree).performClick();
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.iv_eula)).isChecked());
        assertTrue(UserSession.isPrivacyAgreed(ctx));
        // Gives the sign-in that resumes after agreeing time to reach the stub, which knows no
        // such phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("该手机号未注册，请先注册", alertText());
        // Clears the old alert so that later waits see only a new one.
        ShadowAlertDialog.reset();
        // Registration refuses a weak password; a registered phone is told to sign in.
        tap(activity, R.id.tv_register_account);
        // Two characters fail the password rule before any request is sent.
        type(activity, R.id.et_login_pwd, "ab");
        tap(activity, R.id.btn_login);
        assertTrue(toastSays("密码输入格式不符合要求"));
        // Created mid-test so that the registration request now hits a phone that already exists;
        // that case is reported in the alert title.
        accounts.createAccount(PHONE, "abc123");
        type(activity, R.id.et_login_pwd, "abc123");
        tap(activity, R.id.btn_login);
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertEquals("该手机号已注册", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void forgotPasswordSetsANewOneByCode() throws Exception {
        accounts.createAccount(PHONE, "abc123");
        open(new Intent());
        tap(activity, R.id.tv_forget_pwd);
        type(activity, R.id.et_login_phone_number, PHONE);
        tap(activity, R.id.btn_get_otp);
        // The forgotten-password flow requests a code under the changePassword purpose.
        assertTrue(Backend.idleUntil(() -> accounts.code(PHONE, "changePassword") != null, 5000));
        type(activity, R.id.et_login_otp, accounts.code(PHONE, "changePassword"));
        type(activity, R.id.et_login_pwd, "newpass9");
        ((android.widget.CheckBox) activity.findViewById(R.id.iv_eula)).setChecked(true);
        tap(activity, R.id.btn_login);
        assertTrue(Backend.idleUntil(() -> toastSays("密码修改成功"), 5000));
        assertTrue(accounts.passwordIs(PHONE, "newpass9"));
        // After the change, the mode switch label reads 验证码登录.
        assertEquals("验证码登录", ((TextView) activity.findViewById(R.id.tv_login_pwd_otp)).getText().toString());
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        String id = accounts.createAccount(PHONE, "abc123").id;
        // Signs in the existing account with no user JSON, so the change-password mode has a
        // session to act on.
        Backend.signIn(server, ctx, id, null);
        open(new Intent().putExtra("change_password", "1"));
        // In change mode the first password field takes the old password and et_change_pwd takes
        // the new one.
        type(activity, R.id.et_login_pwd, "abc999");
        type(activity, R.id.et_change_pwd, "newpass9");
        tap(activity, R.id.btn_login);
        assertTrue(Backend.idleUntil(() -> toastSays("原密码错误"), 5000));
        type(activity, R.id.et_login_pwd, "abc123");
        tap(activity, R.id.btn_login);
        assertTrue(Backend.idleUntil(() -> toastSays("密码修改成功"), 5000));
        assertTrue(accounts.passwordIs(PHONE, "newpass9"));
    }

    @Test
    public void agreementLinksOpenTheirPagesAndWechatNeedsTheApp() throws Exception {
        open(new Intent());
        // The links and pages arrays are paired by index.
        int[] links = {R.id.user_service_agreement, R.id.privacy_policy, R.id.child_privacy_policy};
        Class<?>[] pages = {UserServiceAgreementActivity.class, PrivacyPolicyActivity.class, ChildPrivacyPolicyActivity.class};
        for (int i = 0; i < links.length; i++) {
            tap(activity, links[i]);
            assertEquals(pages[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // No WeChat on the device: its sign-in button says so.
        tap(activity, R.id.btn_login_wechat);
        // Without WeChat installed, the WeChat button only shows the hint string as a toast.
        assertTrue(toastSays(activity.getString(R.string.wechat_hint)));
    }
}
