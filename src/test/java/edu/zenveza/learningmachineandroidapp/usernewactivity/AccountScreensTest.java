/*
 * Robolectric tests for the account screens: choosing a grade after the first sign-in, logging
 * out, cancelling the account, changing the phone number, and the two password resets. Each test
 * starts a fresh StubServer through Backend, creates one account on it and signs the app in. It
 * then builds a single activity, drives it by tapping and typing, and checks both what the screen
 * does and what the server and the local session hold afterwards. Replies arrive asynchronously,
 * so results are polled with Backend.idleUntil, and verification codes are read back from what
 * AccountRoutes recorded. The server is stopped after every test.
 */
package edu.zenveza.learningmachineandroidapp.usernewactivity;

import static edu.zenveza.learningmachineandroidapp.user.LoginActivityTest.tap;
import static edu.zenveza.learningmachineandroidapp.user.LoginActivityTest.toastSays;
import static edu.zenveza.learningmachineandroidapp.user.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import app.net.config.TokenStore;
import app.prefs.UserSession;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Used both to create the account and to look up the codes sent to it; the phone-change test
     * expects its masked form 138****8000, which keeps the first three and last four digits.
     */
    private static final String PHONE = "13800138000";
    private final Application ctx = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AccountRoutes accounts;
    /**
     * The object that createAccount returned; tests read its fields after the app acts, so they
     * rely on the routes updating this same instance, and the phone-change test compares it with
     * what byPhone finds under the new number.
     */
    private AccountRoutes.Account account;

    @Before
    public void signIn() throws Exception {
        server = Backend.start();
        accounts = AccountRoutes.of(server);
        account = accounts.createAccount(PHONE, "abc123");
        // Signs in as the new account with a profile whose nickname the logout screen later shows.
        Backend.signIn(server, ctx, account.id, "{\"nickname\":\"小明\"}");
    }

    @After
    public void tearDown() {
        // Stopping the server here lets the next test start its own.
        server.stop();
    }

    /**
     * Waits up to five seconds for any activity start, then takes it off the queue and returns its
     * class name, or null if none came; peek leaves the intent in place, so the wait does not
     * consume it.
     */
    private String next() throws InterruptedException {
        Backend.idleUntil(() -> shadowOf(ctx).peekNextStartedActivity() != null, 5000);
        Intent i = shadowOf(ctx).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Polls the routes for up to five seconds until a code for this phone and purpose has been
     * issued, then returns it; the result is null if none arrived in time.
     */
    private String sentCode(String phone, String type) throws InterruptedException {
        Backend.idleUntil(() -> accounts.code(phone, type) != null, 5000);
        return accounts.code(phone, type);
    }

    @Test
    public void gradeChosenAfterFirstSignInIsSaved() throws Exception {
        // from_login marks the screen as opened right after signing in, which is the case where
        // the choice leads on to MainActivity.
        Activity a = Robolectric.buildActivity(MineSelectGradeActivity.class,
                new Intent(ctx, MineSelectGradeActivity.class).putExtra("from_login", true)).setup().get();
        tap(a, R.id.btn_eighth_grade);
        assertEquals("edu.zenveza.learningmachineandroidapp.MainActivity", next());
        // The grade must land both on the server account and in the user info stored on the
        // device.
        assertEquals("八年级", account.grade);
        assertEquals("八年级", UserSession.getUserInfo(ctx).getString("grade"));
        assertTrue(Backend.idleUntil(a::isFinishing, 3000)); // finished from the network thread
    }

    @Test
    public void logOutClearsTheSession() throws Exception {
        Activity a = Robolectric.buildActivity(ExitLoginActivity.class).setup().get();
        assertEquals("小明", ((TextView) a.findViewById(R.id.user_name_text)).getText().toString());
        // Confirming must return to MainActivity with both the access token and the cached user
        // info removed.
        tap(a, R.id.btn_confirm_return);
        assertEquals("edu.zenveza.learningmachineandroidapp.MainActivity", next());
        assertNull(TokenStore.getAccessToken(ctx));
        assertNull(UserSession.getUserInfo(ctx));
    }

    @Test
    public void cancelAccountNeedsTheRightCode() throws Exception {
        Activity a = Robolectric.buildActivity(LogOffActivity.class).setup().get();
        // With the code field still empty, the tap is refused on the device with a toast, so no
        // wait is needed.
        tap(a, R.id.btn_log_off);
        assertTrue(toastSays("请输入验证码"));
        tap(a, R.id.btn_get_otp);
        String code = sentCode(PHONE, "cancelAccount");
        // Picks a six-digit code that is sure to differ from the real one: 111111 if the real code
        // happens to be 000000, otherwise 000000.
        type(a, R.id.et_login_otp, code.equals("000000") ? "111111" : "000000");
        tap(a, R.id.btn_log_off);
        // The wrong code is rejected by the server, so the error toast arrives asynchronously and
        // is polled for.
        assertTrue(Backend.idleUntil(() -> toastSays("验证码错误或已过期"), 5000));
        type(a, R.id.et_login_otp, code);
        tap(a, R.id.btn_log_off);
        assertEquals("edu.zenveza.learningmachineandroidapp.MainActivity", next());
        // A successful cancel removes the account from the server and clears the token and user
        // info on the device.
        assertNull(accounts.byPhone(PHONE));
        assertNull(TokenStore.getAccessToken(ctx));
        assertNull(UserSession.getUserInfo(ctx));
    }

    @Test
    public void changePhoneThenSignInAgain() throws Exception {
        Activity a = Robolectric.buildActivity(ChangePhoneNumberActivity.class).setup().get();
        assertEquals("现绑定手机号： 138****8000", ((TextView) a.findViewById(R.id.tv_phone_number_hint)).getText().toString());
        // Seven digits fail the app's format check, so the toast is checked at once, without
        // waiting.
        type(a, R.id.et_phone_number, "1380013");
        tap(a, R.id.btn_get_otp);
        assertTrue(toastSays("手机号格式错误"));
        type(a, R.id.et_phone_number, "13900139000");
        tap(a, R.id.btn_get_otp);
        type(a, R.id.et_login_otp, sentCode("13900139000", "changePhone"));
        tap(a, R.id.btn_login);
        // After the change the app shows a dialog, and its btn_one leads to LoginActivity.
        assertTrue(Backend.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_one).performClick();
        assertEquals("edu.zenveza.learningmachineandroidapp.user.LoginActivity", next());
        // The same account now sits under the new number, the old number finds nothing, and the
        // local user info is cleared so the user must sign in again.
        assertEquals(account, accounts.byPhone("13900139000"));
        assertNull(accounts.byPhone(PHONE));
        assertNull(UserSession.getUserInfo(ctx));
    }

    @Test
    public void setPasswordByCode() throws Exception {
        Activity a = Robolectric.buildActivity(SetUpPasswordActivity.class).setup().get();
        tap(a, R.id.btn_get_otp);
        String code = sentCode(PHONE, "changePassword");
        type(a, R.id.et_login_otp, code);
        // A two-character password is refused on the device with a format toast; newpass9 then
        // passes.
        type(a, R.id.et_login_pwd, "a1");
        tap(a, R.id.btn_login);
        assertTrue(toastSays("密码格式错误"));
        type(a, R.id.et_login_pwd, "newpass9");
        tap(a, R.id.btn_login);
        assertTrue(Backend.idleUntil(() -> toastSays("修改成功"), 5000));
        assertTrue(accounts.passwordIs(PHONE, "newpass9"));
        // Checked right after the success toast, so the screen must already be finishing by the
        // time that toast shows.
        assertTrue(a.isFinishing());
    }

    @Test
    public void parentalPasswordResetByCode() throws Exception {
        // Parental control is switched on with a password before the screen is built.
        UserSession.setParentControl(ctx, true, "password");
        Activity a = Robolectric.buildActivity(ControlChangePasswordActivity.class).setup().get();
        tap(a, R.id.btn_get_otp);
        type(a, R.id.et_login_otp, sentCode(PHONE, "changePassword"));
        type(a, R.id.et_login_pwd, "1234");
        tap(a, R.id.btn_login);
        assertTrue(Backend.idleUntil(() -> toastSays("修改成功"), 5000));
        assertTrue(accounts.passwordIs(PHONE, "1234"));
        // updateControl returning true for the new password shows that the local parental password
        // followed the server change.
        assertTrue(UserSession.updateControl(ctx, "1234", true));
    }
}
