/*
 * Robolectric tests of MainActivity, the home screen, each run against a fresh StubServer from
 * Backend.start(). They check the header texts, the subject tabs and the tiles each tap opens, the
 * correction count, the chapter mastery counts, permission gating, the privacy dialog and the
 * back-key exit. Every test starts from resetHome(), then may call signIn() and seed the server's
 * route objects, then calls launch() and reads the result through tap(), item(), page() and
 * next(). Static fields outlive a single test in the JVM, so resetHome() and signIn() are public
 * and MineActivityTest calls resetHome() too.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.UserSession;
import app.util.AppUtils;
import com.ralvirix.common.CommonData.Discipline;
import edu.zenveza.learningmachineandroidapp.subjectFragment.BaseFragment;
import edu.zenveza.learningmachineandroidapp.subjectFragment.EnglishFragment;
import edu.zenveza.learningmachineandroidapp.subjectFragment.MathFragment;
import edu.zenveza.stub.HomeRoutes;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.VipRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new server is started for each test and stopped in tearDown, so data seeded on its routes
     * never reaches the next test.
     */
    private StubServer server;
    /**
     * This is the application context that UserSession reads and writes preferences through.
     */
    private Context ctx;

    /** Middle-school maths with the bundled catalogue, no cached selection, no permission list, nobody signed in. */
    public static void resetHome() throws Exception {
        // Each static field the home screen reads is set back here. Without one of these lines, a
        // subject, textbook choice, permission list or login flag left by an earlier test would
        // change what this test sees.
        Discipline.setStage("middle");
        Discipline.setSubject("math");
        // The chapter URIs in subjectPagesShowTheirChapterMastery end in this id followed by
        // "-g1c1", which is how they match the current textbook.
        Discipline.textbook = "middle-axs-renjiaoban（2012）-math";
        app.update.TextbookManager.gradeSelections = new JSONObject();
        app.update.TextbookManager.selectedPresses.clear();
        // Both PermissionManager classes are cleared, and inited is set to false, so neither one
        // keeps an earlier domain list.
        app.permission.PermissionManager.domains.clear();
        app.permission.PermissionManager.inited = false;
        app.core.PermissionManager.domains.clear();
        app.core.PermissionManager.inited = false;
        app.util.UserSession.loggedIn = false;
        app.util.UserSession.initialized = false;
        // With lastClickTime at 0, the first tap of a test is never dropped as a fast click.
        AppUtils.lastClickTime = 0;
    }

    /** Signs u1 in as the login does (tokens and the stored user), with the privacy agreement given. */
    public static void signIn(StubServer server, Context ctx) {
        Backend.signIn(server, ctx, "u1", "{\"userId\":\"u1\",\"headPortrait\":\"\",\"phoneNumber\":\"13800000001\"}");
        // Both privacy flags are set, so launching MainActivity raises no privacy dialog.
        // firstRunAsksForPrivacyAgreement leaves them unset and does get the dialog.
        UserSession.setPrivacyAgreed(ctx, true);
        UserSession.setPrivacyShown(ctx, true);
    }

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        ctx = RuntimeEnvironment.getApplication();
        // This runs after ctx is set, but it does not use ctx.
        resetHome();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity launch() throws Exception {
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is never true, so this just lets pending work run for 200 ms. The false
        // result is ignored.
        Backend.idleUntil(() -> false, 200);
        return a;
    }

    /**
     * This returns the first attached fragment of the given type. If there is none, the
     * AssertionError names the missing class.
     */
    private static <T extends Fragment> T page(MainActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void tap(View v) {
        // lastClickTime is cleared before each tap, so taps in quick succession still pass the
        // fast-click check. MineActivityTest waits 520 ms between taps instead.
        AppUtils.lastClickTime = 0;
        v.performClick();
    }

    private static View item(MainActivity a, int rv, int position) {
        RecyclerView list = a.findViewById(rv);
        // The list has no real window, so it has no children until it is measured exactly at
        // 1000×200 and laid out. A position not bound in that height returns a null holder, and
        // the next call then throws a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(TextView v) {
        // Hidden labels read as "", so a test can assert that a count is not shown at all.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    private static String next(MainActivity a) {
        // getNextStartedActivity consumes the intent, so each call sees the next activity that was
        // started, or null when none is left.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void homeShowsUserSubjectAndTextbookAndOpensTheirScreens() throws Exception {
        signIn(server, ctx);
        MainActivity a = launch();
        // The label shows the textbook set in resetHome, shortened with "...", followed by the
        // grade.
        assertEquals("人教版（20... 七年级上册", ((TextView) a.findViewById(R.id.activity_main_tv_subject_info)).getText().toString());
        RecyclerView tabs = a.findViewById(R.id.activity_main_rv_subjects);
        // There are six subject tabs, and position 2 is the English tab used by later tests.
        assertEquals(6, tabs.getAdapter().getItemCount());
        assertEquals("英语", ((TextView) item(a, R.id.activity_main_rv_subjects, 2).findViewById(R.id.subject_name)).getText().toString());

        // Each tap is followed by next(a), so every started activity is checked and consumed in
        // turn.
        tap(a.findViewById(R.id.activity_main_cl_subject_info));
        assertEquals("edu.zenveza.learningmachineandroidapp.activity.SelectGradeActivity", next(a));
        tap(a.findViewById(R.id.activity_main_cl_user_info));
        assertEquals("edu.zenveza.learningmachineandroidapp.MineActivity", next(a));
        tap(item(a, R.id.activity_main_rv_general_functions, 2));
        assertEquals("edu.zenveza.learningmachineandroidapp.activity.QualityExpandActivity", next(a));
        tap(a.findViewById(R.id.iv_math_fg_boutique));
        assertEquals("edu.zenveza.learningmachineandroidapp.activity.QualityClassActivity", next(a));
        tap(a.findViewById(R.id.rv_math_sync));
        assertEquals("edu.zenveza.knowledgegraph.NewKGActivity", next(a));
        tap(a.findViewById(R.id.iv_math_fg_correct));
        assertEquals("edu.zenveza.learningmachineandroidapp.activity.CameraActivity", next(a));
    }

    @Test
    public void theCorrectionTileTellsTheCorrectionsLeft() throws Exception {
        signIn(server, ctx);
        // The route holds 5 corrections for u1. fetchVipStatus loads them before launch, so the
        // tile's toast can show the number.
        VipRoutes.of(server).corrections.put("u1", 5); // as an administrator sets them
        Backend.fetchVipStatus(ctx);
        MainActivity a = launch();
        tap(a.findViewById(R.id.iv_math_fg_correct));
        // The toast carries the count, 5 here, and the camera screen still opens after it.
        assertEquals("今日纠错剩余5次", ShadowToast.getTextOfLatestToast());
        assertEquals("edu.zenveza.learningmachineandroidapp.activity.CameraActivity", next(a));
    }

    @Test
    public void signedOutTapsGoToLogin() throws Exception {
        // The privacy flags are set but nobody signs in, so no dialog appears and the gated taps
        // lead to LoginActivity.
        UserSession.setPrivacyAgreed(ctx, true);
        UserSession.setPrivacyShown(ctx, true);
        MainActivity a = launch();
        tap(a.findViewById(R.id.activity_main_cl_subject_info));
        assertEquals("edu.zenveza.learningmachineandroidapp.user.LoginActivity", next(a));
        tap(a.findViewById(R.id.iv_math_fg_boutique));
        assertEquals("edu.zenveza.learningmachineandroidapp.user.LoginActivity", next(a));
    }

    @Test
    public void subjectPagesShowTheirChapterMastery() throws Exception {
        signIn(server, ctx);
        HomeRoutes home = HomeRoutes.of(server);
        // A point URI is built from "subject/chapter#textbook-g1c1". Two math points are
        // diagnosed, at 92.5 and 40, and one English point at 88.
        String math = "math/第一章 有理数#middle-axs-renjiaoban（2012）-math-g1c1";
        home.diagnose("u1", HomeRoutes.pointUri(math, "正数和负数"), 92.5);
        home.diagnose("u1", HomeRoutes.pointUri(math, "数轴"), 40);
        String english = "english/Unit 1 My name's Gina#middle-axs-renjiaobanxinmubiaogoforit-english-g1c1";
        home.diagnose("u1", HomeRoutes.pointUri(english, "be动词"), 88);
        MainActivity a = launch();

        MathFragment m = page(a, MathFragment.class);
        // The counts arrive asynchronously, so this waits up to 5 s for the mastered count before
        // checking the exact texts.
        assertTrue(Backend.idleUntil(() -> text(m.tvMasteryCount).startsWith("1"), 5000));
        assertEquals("第一章 有理数", m.tvChapterName.getText().toString());
        assertEquals("1 已掌握", text(m.tvMasteryCount));
        assertEquals("1 薄弱", text(m.tvWeakCount));
        // The expected counts are 1 mastered, 1 weak and 2 undiagnosed, from the two diagnosed
        // points and the chapter's other points.
        assertEquals("2 未诊断", text(m.tvDiagnosisCount));

        // Tapping the English tab changes Discipline's subject at once. Idling the main looper for
        // a second lets the page switch before page() looks for EnglishFragment.
        tap(item(a, R.id.activity_main_rv_subjects, 2));
        assertEquals("english", Discipline.getSubject());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        BaseFragment e = page(a, EnglishFragment.class);
        assertTrue(Backend.idleUntil(() -> text(e.tvDiagnosisCount).startsWith("2"), 5000));
        assertEquals("Unit 1 My name's Gina", e.tvChapterName.getText().toString());
        assertEquals("1 已掌握", text(e.tvMasteryCount));
        // The only English point, at 88, counts as mastered, so the weak label is hidden.
        assertEquals("", text(e.tvWeakCount));
    }

    @Test
    public void deniedFeatureOpensNoPermission() throws Exception {
        signIn(server, ctx);
        // The only domains loaded are "word" and "exam". After this, the English tab and the
        // boutique tile open NoPermissionActivity and the subject stays math, while the test tile
        // still opens the exam screen.
        app.permission.PermissionManager.loadDomains(new JSONArray("[\"word\",\"exam\"]"));
        MainActivity a = launch();
        tap(item(a, R.id.activity_main_rv_subjects, 2));
        assertEquals("edu.zenveza.learningmachineandroidapp.NoPermissionActivity", next(a));
        assertEquals("math", Discipline.getSubject());
        tap(a.findViewById(R.id.iv_math_fg_boutique));
        assertEquals("edu.zenveza.learningmachineandroidapp.NoPermissionActivity", next(a));
        tap(a.findViewById(R.id.iv_math_fg_test));
        assertEquals("edu.zenveza.learningmachineandroidapp.test.OldExamTestActivity", next(a));

        // NoPermissionActivity is built on its own here, and its back button finishes it.
        NoPermissionActivity denied = Robolectric.buildActivity(NoPermissionActivity.class).setup().get();
        denied.findViewById(R.id.btn_no_permission_back).performClick();
        assertTrue(denied.isFinishing());
    }

    @Test
    public void firstRunAsksForPrivacyAgreement() throws Exception {
        // Neither privacy flag is set, so the first launch shows the agreement dialog.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.idleUntil(() -> false, 200);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.dialog_user_privacy_no_agree).performClick();
        assertFalse(d.isShowing());
        assertFalse(UserSession.isPrivacyAgreed(ctx));

        // After declining, a pause and resume shows a new dialog instance. Agreeing in that one
        // stores the flag.
        c.pause().resume();
        Backend.idleUntil(() -> false, 200);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != d && again.isShowing());
        again.findViewById(R.id.dialog_user_privacy_agree).performClick();
        assertTrue(UserSession.isPrivacyAgreed(ctx));
    }

    @Test
    public void backTwiceExits() throws Exception {
        signIn(server, ctx);
        MainActivity a = launch();
        // The first back press leaves the activity running, and the second one finishes it.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
