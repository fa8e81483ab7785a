/*
 * Robolectric tests for the home screen's other-apps list: which installed apps it shows, how it
 * starts them, and the code dialog shown under parental control. setUp signs in and installs three
 * packages in the shadow package manager. The settings package also gets a MAIN/LAUNCHER activity.
 * apps finds the OtherFragment in MainActivity, waits for exactly two rows (the tests expect
 * settings and launcher3, in that order) and lays the list out. icon returns a row's icon after
 * zeroing AppUtils.lastClickTime, so each tap starts from a cleared click time.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.UserSession;
import app.util.AppUtils;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.MainActivityTest;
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
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherFragmentTest {
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        ctx = RuntimeEnvironment.getApplication();
        MainActivityTest.resetHome();
        MainActivityTest.signIn(server, ctx);
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        install(pm, "com.android.settings", "Settings", 1);
        install(pm, "com.android.launcher3", "Launcher3", 2);
        install(pm, "com.example.game", "Game", 3);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        pm.addActivityIfNotPresent(settings);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(settings, main);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a minimal PackageInfo whose label is set through nonLocalizedLabel, so no label
     * resources are needed. lastUpdateTime differs per package (1, 2, 3).
     */
    private static void install(ShadowPackageManager pm, String name, String label, long updated) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.lastUpdateTime = updated;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(p);
    }

    /**
     * If no OtherFragment is attached, other stays null and the getView call throws. The wait
     * allows up to five seconds for the count to reach two.
     */
    private RecyclerView apps(MainActivity a) throws Exception {
        OtherFragment other = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof OtherFragment) other = (OtherFragment) f;
        }
        RecyclerView list = other.getView().findViewById(R.id.lv_main);
        assertTrue(Backend.idleUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        // Lays the list out at 1000x1000 so view holders exist for both positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    private static View icon(RecyclerView list, int position) {
        AppUtils.lastClickTime = 0;
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_item_icon);
    }

    @Test
    public void listsTheWhitelistedInstalledAppsAndStartsThem() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = apps(a);
        // The displayed names are the screen's own labels, not the installed ones set in setUp.
        assertEquals("设置", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_item_name)).getText().toString());
        assertEquals("安卓桌面", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_item_name)).getText().toString());
        // Settings is started through its launcher activity component. Launcher3 is started as a
        // HOME intent restricted to its package.
        icon(list, 0).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.settings", started.getComponent().getPackageName());
        icon(list, 1).performClick();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.launcher3", home.getPackage());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void launcherUnderParentalControlAsksForTheSmsCode() throws Exception {
        // Parental control is switched on with a stored value, so tapping the launcher opens the
        // code dialog and does not start it.
        UserSession.setParentControl(ctx, true, "123456");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = apps(a);
        icon(list, 1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog shows the signed-in account's bound phone number.
        assertEquals("现绑手机号：13800000001", ((TextView) d.findViewById(R.id.textView14)).getText().toString());
        AppUtils.lastClickTime = 0;
        // Confirming with an empty field only shows a toast, and nothing is started.
        d.findViewById(R.id.text_one).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // the code sent to the bound phone opens the launcher; a wrong one does not
        AppUtils.lastClickTime = 0;
        // Sending asks the stub to issue a code for the bound phone under the "parentalControl"
        // purpose; the test reads it back through AccountRoutes.
        d.findViewById(R.id.tv_send_code).performClick();
        AccountRoutes accounts = AccountRoutes.of(server);
        assertTrue(Backend.idleUntil(() -> accounts.code("13800000001", "parentalControl") != null, 5000));
        android.widget.EditText input = null;
        // The input is the last EditText among the dialog's touchable views.
        for (View v : d.getWindow().getDecorView().getTouchables()) if (v instanceof android.widget.EditText) input = (android.widget.EditText) v;
        // Enters a value that always differs from the issued code: 111111 if the code is 000000,
        // otherwise 000000.
        input.setText("000000".equals(accounts.code("13800000001", "parentalControl")) ? "111111" : "000000");
        AppUtils.lastClickTime = 0;
        d.findViewById(R.id.text_one).performClick();
        assertTrue(Backend.idleUntil(() -> "验证码错误，请重新检测验证码".equals(ShadowToast.getTextOfLatestToast()), 5000));
        input.setText(accounts.code("13800000001", "parentalControl"));
        AppUtils.lastClickTime = 0;
        d.findViewById(R.id.text_one).performClick();
        // peek waits without consuming the intent; the get below consumes it and checks the HOME
        // category.
        assertTrue(Backend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
