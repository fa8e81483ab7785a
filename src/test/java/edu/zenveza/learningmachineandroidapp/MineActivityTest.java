/*
 * Robolectric tests of MineActivity and its tabs: profile, avatar, account, server address,
 * parental control, about, feedback and payment. setUp signs u1 in, stores the business and
 * identifier-kind preferences the header shows, and sets the logged-in flag that MainActivity
 * would set. Each test opens the screen with open() and seeds data through MineRoutes or
 * AccountRoutes. Taps go through click(), which waits past the fast-click window, and results are
 * read from fragment views, toasts, dialogs or the server's records. The avatar-result and
 * APK-install tests also build a MainActivity, because that activity handles the update event and
 * starts the installer.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.prefs.UserSession;
import edu.zenveza.learningmachineandroidapp.activity.StartActivity;
import edu.zenveza.stub.MineRoutes;
import edu.zenveza.stub.AccountRoutes;
import edu.zenveza.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The Mine screen and its tabs, driven from MineActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineActivityTest {
    private StubServer server;
    /**
     * This handle seeds per-user data on the server: account end date, class hours, APKs, feedback
     * and parental codes.
     */
    private MineRoutes mine;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        mine = MineRoutes.of(server);
        ctx = RuntimeEnvironment.getApplication();
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\",\"nickname\":\"小明\",\"headPortrait\":\"null\",\"phoneNumber\":\"13800000000\",\"sex\":0,\"grade\":\"七年级\"}");
        // commit() writes these synchronously before any test opens the screen. The
        // comma-separated business codes turn into the badges line checked in
        // profileHeaderAndBadges.
        ctx.getSharedPreferences("userInfo", 0).edit().putString("uu_businesses", "edu,abaa").putString("uu_identifier_kind", "phone").commit();
        app.util.UserSession.loggedIn = true; // MainActivity, which opens Mine, sets it
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MineActivity open() throws Exception {
        MineActivity a = Robolectric.buildActivity(MineActivity.class).setup().get();
        // This idles for 200 ms so the screen's first requests settle. The result is ignored.
        Backend.idleUntil(() -> false, 200);
        return a;
    }

    private static View in(androidx.fragment.app.Fragment f, int id) {
        // The fragment's view must already exist; before it is created, getView() returns null.
        return f.getView().findViewById(id);
    }

    private static void click(View v) throws InterruptedException {
        Thread.sleep(520); // AppUtils.isFastClick drops taps under 500 ms apart
        v.performClick();
    }

    private static String toast() {
        // This is null while no toast has been shown, which is why the waits compare as
        // "expected".equals(toast()).
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void profileHeaderAndBadges() throws Exception {
        MineActivity a = open();
        assertEquals("小明", a.userNameText.getText().toString());
        assertEquals("ID: u1", a.userIdText.getText().toString());
        // The badges line combines both preferences written in setUp.
        assertEquals("业务：教育 · ABAA　｜　账号：手机号", a.badgesText.getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void editNameRefusesEmptyAndOverTenCharacters() throws Exception {
        MineActivity a = open();
        androidx.fragment.app.Fragment f = a.userConfigFragment;
        click(in(f, R.id.name_select));
        EditText name = (EditText) in(f, R.id.name_edit_text);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("小明", name.getText().toString());
        // Eleven characters are typed but only ten are kept.
        name.setText("一二三四五六七八九十百");
        assertEquals(10, name.getText().length()); // the field takes 10 characters at most
        // These three characters are within the length limit, yet saving is still refused with the
        // length and character message.
        name.setText("小明!");
        click(in(f, R.id.btn_complete));
        assertTrue(Backend.idleUntil(() -> "用户姓名最多10个中英文".equals(toast()), 2000));
        // A blank name is refused with the empty-name toast, and the stored nickname stays
        // unchanged.
        name.setText("  ");
        click(in(f, R.id.btn_complete));
        assertTrue(Backend.idleUntil(() -> "用户姓名不能为空".equals(toast()), 2000));
        assertEquals("小明", UserSession.getNickname(ctx));
        // A valid name is sent to the server, and the test waits for u1's account record to
        // change.
        name.setText("小红");
        click(in(f, R.id.btn_complete));
        AccountRoutes.Account me = AccountRoutes.of(server).accounts.get("u1");
        assertTrue(Backend.idleUntil(() -> "小红".equals(me.nickname), 5000));
        click(in(f, R.id.grade_select));
        assertEquals("edu.zenveza.learningmachineandroidapp.usernewactivity.MineSelectGradeActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void avatarOpensTheAlbumOrExplainsTheCameraPermission() throws Exception {
        MineActivity a = open();
        // Tapping the avatar shows the chooser mask. The album choice fires ACTION_PICK, and the
        // camera choice first shows a permission explanation dialog.
        click(a.headImage);
        assertEquals(View.VISIBLE, a.userHeadMask.getVisibility());
        click(a.findViewById(R.id.open_album));
        assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivity().getAction());
        click(a.findViewById(R.id.open_camera));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("申请相机权限说明", ((TextView) d.findViewById(R.id.dialog_permission_explain_tb_title)).getText().toString());
    }

    @Test
    public void theAvatarDrawsAColourAndIsMeasuredAgainWhenTurnedIntoACircle() throws Exception {
        MineActivity a = open();
        com.ralvirix.common.User.HeadImageView v = a.headImage;
        // A solid blue drawable, drawn as TYPE_ROUND into a 120×80 bitmap, must leave the centre
        // pixel (60, 40) blue.
        v.setImageDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.BLUE));
        v.setType(com.ralvirix.common.User.HeadImageView.TYPE_ROUND);
        v.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 120, 80);
        Bitmap out = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(out));
        assertEquals(android.graphics.Color.BLUE, out.getPixel(60, 40));
        // Switching to TYPE_CIRCLE must request a new layout.
        v.setType(com.ralvirix.common.User.HeadImageView.TYPE_CIRCLE);
        assertTrue(v.isLayoutRequested());
    }

    @Test
    public void theAvatarResultRefreshesTheHeaderAndClosesTheChooser() throws Exception {
        // Building MainActivity needs the same clean static state as the home tests.
        MainActivityTest.resetHome();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get(); // subscribed to the APK event
        while (shadowOf(home).getNextStartedActivity() != null) ;
        MineActivity a = open();
        click(a.headImage);
        assertEquals(View.VISIBLE, a.userHeadMask.getVisibility());
        // The stored user is replaced before the event is posted, so the refreshed header shows
        // the new name.
        UserSession.saveUserInfo(ctx, Backend.user(server, "u1", "{\"nickname\":\"小红\",\"headPortrait\":\"null\"}"));
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.update.UpdateResultEvent()); // as the crop screen does
        assertTrue(Backend.idleUntil(() -> a.userHeadMask.getVisibility() == View.GONE, 5000));
        assertEquals("小红", a.userNameText.getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity()); // no installer
    }

    @Test
    public void accountTabShowsDeadlineAndClassHours() throws Exception {
        // The end date is 30 days ahead, and the label shows it in LocalDate.toString form. The
        // class hours are set to 2 trial and 5 one-to-one; the third value is not checked here.
        LocalDate end = LocalDate.now().plusDays(30);
        mine.setAccountEnd("u1", end);
        mine.setClassHours("u1", 2, 5, 3);
        MineActivity a = open();
        click(a.accountManageBtn);
        androidx.fragment.app.Fragment f = a.numberManageFragment;
        TextView remaining = (TextView) in(f, R.id.remaining_time);
        assertTrue(Backend.idleUntil(() -> end.toString().equals(remaining.getText().toString()), 5000));
        TextView oneToOne = (TextView) in(f, R.id.one_to_one_class_hours);
        assertTrue(Backend.idleUntil(() -> "5".equals(oneToOne.getText().toString()), 5000));
        assertEquals("2", ((TextView) in(f, R.id.trial_class_hours)).getText().toString());
        // no channel in the manifest reads as "IXueSi", whose build hides the class hours
        assertEquals(View.GONE, oneToOne.getVisibility());
    }

    /** With the shipped settings: a pupil changes the password and keeps 管控; a teacher without one sets it and changes phone. */
    @Test
    public void accountRowsFollowTheRoleAndThePassword() throws Exception {
        app.util.UserSession.currentUser = null; // a new start reads the stored user
        MineActivity a = open();
        click(a.accountManageBtn);
        androidx.fragment.app.Fragment f = a.numberManageFragment;
        assertEquals(View.VISIBLE, in(f, R.id.btn_modify_password).getVisibility());
        assertEquals(View.GONE, in(f, R.id.btn_set_up_password).getVisibility());
        assertEquals(View.GONE, in(f, R.id.btn_update_phone_number).getVisibility());
        assertEquals(View.VISIBLE, a.controlBtn.getVisibility());

        // The role id is set to 3 and the password hash cleared on the server. Signing in again
        // then makes u1 a teacher without a password.
        AccountRoutes.Account teacher = AccountRoutes.of(server).accounts.get("u1");
        teacher.roleId = 3; // as an administrator sets it
        teacher.passwordHash = null;
        Backend.signIn(server, ctx, "u1", "{}");
        // The cached user is cleared so the new screen reads the user stored by the second
        // sign-in.
        app.util.UserSession.currentUser = null;
        MineActivity t = open();
        click(t.accountManageBtn);
        f = t.numberManageFragment;
        assertEquals(View.GONE, in(f, R.id.btn_modify_password).getVisibility());
        assertEquals(View.VISIBLE, in(f, R.id.btn_set_up_password).getVisibility());
        assertEquals(View.VISIBLE, in(f, R.id.btn_update_phone_number).getVisibility());
        assertEquals(View.GONE, t.controlBtn.getVisibility());
        // The cache is cleared again so later tests read the stored user afresh.
        app.util.UserSession.currentUser = null;
    }

    /** 账号管理 › 服务端地址: 本地 with an address, then 正式云 again. */
    @Test
    public void productionAfterLocalPointsBothClientsAtProductionAgain() throws Exception {
        MineActivity a = open();
        click(a.accountManageBtn);
        androidx.fragment.app.Fragment f = a.numberManageFragment;
        // The loop first picks local with the server's address, then production, each time through
        // the server-address dialog.
        for (boolean local : new boolean[]{true, false}) {
            click(in(f, R.id.btn_server_address));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.findViewById(local ? R.id.rb_local : R.id.rb_production).performClick();
            ((EditText) d.findViewById(R.id.et_local_ip)).setText(server.baseUrl());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper applies the choice before both clients' base URLs are read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // After choosing production, each of the two clients has its own fixed production
            // address.
            assertEquals(local ? server.baseUrl() : "https://203.0.113.1:8041", app.net.V3ApiClient.getBaseUrl());
            assertEquals(local ? server.baseUrl() : "https://www.edu-platform.example", app.net.v3.V3ApiClient.getBaseUrl());
        }
        assertEquals("正式云", ((TextView) in(f, R.id.tv_server_address_value)).getText().toString());
        app.net.V3ApiClient.setBaseUrl(server.baseUrl()); // back on the stand-in before anything is sent
        app.net.v3.V3ApiClient.setBaseUrl(server.baseUrl());
    }

    @Test
    public void parentalControlOnThenOffWithSmsCode() throws Exception {
        MineActivity a = open();
        click(a.controlBtn);
        // Index 2 of the fragments list is the parental-control page.
        View sw = a.fragments.get(2).getView().findViewById(R.id.parental_switch);
        // Turning control on needs no code: the switch becomes selected and the flag is stored.
        click(sw);
        assertTrue(sw.isSelected());
        assertTrue(UserSession.getControlFlag(ctx));

        // Turning control off opens a dialog that shows the bound phone number and asks for an SMS
        // code.
        click(sw);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("现绑手机号：13800000000", ((TextView) d.findViewById(R.id.textView14)).getText().toString());
        click(d.findViewById(R.id.tv_send_code)); // auth/code: the account routes'
        // This returns the code the route now holds for u1.
        String code = mine.sendParentalCode("u1");
        EditText input = d.findViewById(R.id.dialogEdit);
        // The entered code is always different from the real one: "111111" if the real code is
        // "000000", otherwise "000000".
        input.setText(code.equals("000000") ? "111111" : "000000");
        click(d.findViewById(R.id.text_one));
        // A wrong code shows the error toast, and the switch stays on.
        assertTrue(Backend.idleUntil(() -> "验证码错误，请重新检测验证码".equals(toast()), 5000));
        assertTrue(sw.isSelected());

        // The right code turns the switch off, closes the dialog and clears the stored flag.
        input.setText(code);
        click(d.findViewById(R.id.text_one));
        assertTrue(Backend.idleUntil(() -> !sw.isSelected(), 5000));
        assertFalse(d.isShowing());
        assertFalse(UserSession.getControlFlag(ctx));
    }

    @Test
    public void aboutTabOpensAgreementsAndVersionNotes() throws Exception {
        // This publishes version code 230, "2.3.0", with its release notes.
        mine.publishApk(230, "2.3.0", "修复了错题本打印", 0, new byte[]{1, 2, 3});
        MineActivity a = open();
        click(a.aboutAxsBtn);
        androidx.fragment.app.Fragment f = a.aboutUsFragment;
        // The privacy-policy row loads a bundled asset into the WebView and retitles the page.
        click(in(f, R.id.open_user_privacy_policy));
        WebView web = (WebView) in(f, R.id.idWebView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("file:///android_asset/userAgreement.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) in(f, R.id.page_title)).getText().toString());
        click(in(f, R.id.userback));

        // The version-notes row fetches the published notes. Its header ends with the version
        // name, and the body shows the notes.
        click(in(f, R.id.current_version_update_content));
        TextView head = (TextView) in(f, R.id.update_content_head);
        assertTrue(Backend.idleUntil(() -> head.getText().toString().endsWith("V2.3.0版本"), 5000));
        assertEquals("修复了错题本打印", ((TextView) in(f, R.id.update_content_body)).getText().toString());
        assertEquals(View.VISIBLE, in(f, R.id.update_content).getVisibility());
    }

    @Test
    public void checkForUpdateDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        // Random(5) fills the 200,000 bytes with the same content on every run.
        byte[] apk = new byte[200_000];
        new Random(5).nextBytes(apk);
        mine.publishApk(231, "2.3.1", "新增学习报告", 0, apk);
        // Package installs are allowed, so the install intent can be started.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get(); // opens Mine, installs the APK
        MineActivity a = open();
        click(a.aboutAxsBtn);
        click(in(a.aboutUsFragment, R.id.btn_check_update));
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.3.1", shadowOf(dialog).getTitle().toString());
        // Confirming starts the download. The test waits up to 15 s for MainActivity to start an
        // activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 15000));
        Intent install = shadowOf(main).getNextStartedActivity();
        // The installer intent is ACTION_VIEW with the APK MIME type and a URI from the app's
        // fileProvider authority.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("edu.zenveza.learningmachineandroidapp.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void updateWithDigestMismatchIsRefused() throws Exception {
        // publishApk returns the file's URL, and replaceFile then swaps its bytes. The downloaded
        // file therefore no longer matches what was published.
        String url = mine.publishApk(232, "2.3.2", "x", 0, new byte[]{9, 9, 9});
        mine.replaceFile(url, new byte[]{6, 6, 6});
        MineActivity a = open();
        click(a.aboutAxsBtn);
        click(in(a.aboutUsFragment, R.id.btn_check_update));
        assertTrue(Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.idleUntil(() -> "安装包校验失败，请重试".equals(toast()), 15000));
        java.io.File dir = ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        // After the refusal, no .apk file is left in the app's download directory.
        assertEquals(0, dir.listFiles((x, n) -> n.endsWith(".apk")).length);
    }

    @Test
    public void sevenTapsOnTheVersionCrashAndTheAppStartsAgain() throws Exception {
        MineActivity a = open();
        click(a.aboutAxsBtn);
        View version = in(a.aboutUsFragment, R.id.mine_package_version);
        // Six taps on the version do nothing; the seventh shows an AppCompat confirmation dialog.
        for (int i = 0; i < 6; i++) version.performClick();
        assertNull(ShadowAlertDialog.getLatestDialog());
        version.performClick();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try {
            // Idling runs the confirmed crash on the main looper, so a RuntimeException must
            // escape here; if none does, the test fails with "no crash".
            shadowOf(android.os.Looper.getMainLooper()).idle();
            throw new AssertionError("no crash");
        } catch (RuntimeException e) {
            Throwable c = e;
            while (c.getCause() != null && !String.valueOf(c.getMessage()).startsWith("CRASH-01")) c = c.getCause();
            assertTrue(c.getMessage().startsWith("CRASH-01"));
            // the main thread hands it to the app's handler: the launcher in about 1.2 s, this process ended
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(android.os.Looper.getMainLooper().getThread(), c);
        }
        // The handler must have scheduled an alarm that restarts StartActivity about 1200 ms
        // later, within 1 s either way, and must have killed this process.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(StartActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 1200) < 1000);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void feedbackTabListsRepliesWithThumbnailsAndMarksThemViewed() throws Exception {
        // An 80×40 PNG is attached so the row has a thumbnail to load.
        Bitmap shot = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        MineRoutes.Feedback fb = mine.addFeedback("u1", "无法播放视频", "点播放没有反应", png.toByteArray());
        // Another user's feedback is added, so a list of exactly one item shows that only u1's
        // entries are listed.
        mine.addFeedback("u2", "别人的", "-", null);
        // The reply is marked true, and the row's state reads as solved.
        mine.reply(fb.id, "已修复，请更新到最新版本", true);
        MineActivity a = open();
        click(a.problemFeedbackBtn);
        androidx.fragment.app.Fragment f = a.problemFeedbackFragment;
        RecyclerView list = (RecyclerView) in(f, R.id.classRecycler);
        assertTrue(Backend.idleUntil(() -> list.getAdapter().getItemCount() == 1, 5000));
        View row = rowWithThumbnail(list);
        assertEquals("无法播放视频", ((TextView) row.findViewById(R.id.tv_problem_description)).getText().toString());
        assertEquals("已解决", ((TextView) row.findViewById(R.id.tv_state_1)).getText().toString());

        // The red dot is made visible here so the test can watch it being cleared after the reply
        // is viewed.
        a.redPoint.setVisibility(View.VISIBLE);
        // Opening the row loads the reply and the full description, and marks the reply viewed on
        // the server.
        row.findViewById(R.id.body_user_info).performClick();
        TextView reply = (TextView) in(f, R.id.tv_reply_from_manufacturer);
        assertTrue(Backend.idleUntil(() -> "已修复，请更新到最新版本".equals(reply.getText().toString()), 5000));
        assertEquals("点播放没有反应", ((TextView) in(f, R.id.tv_detail_describe)).getText().toString());
        assertTrue(Backend.idleUntil(() -> mine.viewed(1), 5000));
        // once viewed, the unread count is asked again and the red dot goes
        assertTrue(Backend.idleUntil(() -> a.redPoint.getVisibility() == View.GONE, 5000));
    }

    /**
     * The thumbnail loads asynchronously, so the list is measured and laid out again on every poll
     * until the first row has a drawable. idleUntil's result is ignored, and the assertNotNull
     * reports a timeout.
     */
    private static View rowWithThumbnail(RecyclerView list) throws InterruptedException {
        View[] row = new View[1];
        Backend.idleUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            row[0] = list.getChildAt(0);
            return row[0] != null && ((android.widget.ImageView) row[0].findViewById(R.id.iv_picture)).getDrawable() != null;
        }, 5000);
        assertNotNull(((android.widget.ImageView) row[0].findViewById(R.id.iv_picture)).getDrawable());
        return row[0];
    }

    @Test
    public void paymentPageStaysOfflineWithoutStateListenerHost() throws Exception {
        MineActivity a = open();
        // Page 5 is the payment page. The test waits for its view before reading it.
        a.selectPage(5);
        Backend.idleUntil(() -> a.paymentTypeFragment.getView() != null, 2000);
        View back = in(a.paymentTypeFragment, R.id.fragment_payment_type_tv_back);
        back.performClick(); // MineActivity is no StateListener: nothing happens
        assertFalse(a.isFinishing());
        RecyclerView goods = (RecyclerView) in(a.paymentTypeFragment, R.id.fragment_payment_type_rv_goods);
        // With no goods loaded, the list has either no adapter or an empty one.
        assertTrue(goods.getAdapter() == null || goods.getAdapter().getItemCount() == 0);
    }
}
