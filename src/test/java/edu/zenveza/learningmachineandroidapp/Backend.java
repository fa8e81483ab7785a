package edu.zenveza.learningmachineandroidapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.vip.entitlement.VipRepository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.net.config.ApiConfig;
import app.net.config.TokenStore;
import edu.zenveza.stub.AccountRoutes;
import edu.zenveza.stub.StubServer;

import java.util.function.BooleanSupplier;

/** Starts the backend stand-in on a free local port and points the app's base-URL settings at it. */
public final class Backend {
    private Backend() {
    }

    public static StubServer start() throws Exception {
        StubServer server = new StubServer().start(0);
        String url = server.baseUrl();
        app.net.V3ApiClient.setBaseUrl(url);
        app.net.v3.V3ApiClient.setBaseUrl(url);
        ApiConfig.setUrls("127.0.0.1", url, url);
        // a new process's VIP status holder: the last one's came from another server, and may still be fetching
        java.lang.reflect.Field vip = VipRepository.class.getDeclaredField("instance");
        vip.setAccessible(true);
        vip.set(null, null);
        // the pupils the tests sign in as (by issueTokens) have accounts, so users/me knows them
        AccountRoutes accounts = AccountRoutes.of(server);
        for (String id : new String[]{"u1", "u2"}) {
            AccountRoutes.Account a = accounts.createAccount(id.equals("u1") ? "13800000001" : "13800000002", "abc123");
            accounts.accounts.remove(a.id);
            a.id = id;
            accounts.accounts.put(id, a);
        }
        return server;
    }

    /** Signs the user in as the login leaves it: a token pair from the stand-in, and the stored user when given. */
    public static void signIn(StubServer server, Context ctx, String userId, String userInfo) {
        String[] t = server.issueTokens(userId, 3600);
        TokenStore.saveTokens(ctx, t[0], t[1]);
        if (userInfo != null) app.prefs.UserSession.saveUserInfo(ctx, user(server, userId, userInfo));
    }

    /** The user record the sign-in stores (the stand-in's users/me of the account), with the given fields over it. */
    public static String user(StubServer server, String userId, String fields) {
        AccountRoutes accounts = AccountRoutes.of(server);
        JsonObject u = accounts.user(accounts.accounts.get(userId));
        JsonParser.parseString(fields).getAsJsonObject().entrySet().forEach(e -> u.add(e.getKey(), e.getValue()));
        return u.toString();
    }

    /** Fetches the VIP status into the app's repository, as the VIP screens do, and waits for it. */
    public static void fetchVipStatus(Context ctx) throws InterruptedException {
        Object before = VipRepository.getInstance().getCachedStatus();
        VipRepository.getInstance().fetchStatus(ctx, true, null);
        assertTrue(idleUntil(() -> VipRepository.getInstance().getCachedStatus() != before, 5000));
    }

    /** A tap the app's double-tap guard lets through, then the main looper's work. */
    public static void tap(View v) {
        AppUtils.lastClickTime = 0;
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view at a position, after laying the list out. */
    public static View row(RecyclerView rv, int pos) {
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
