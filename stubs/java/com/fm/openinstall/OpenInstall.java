// Stand-in for the OpenInstall SDK (com.fm.openinstall, not on Maven Central): an attribution
// service that has no install or wake-up data to report. Only the members the app calls.
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public final class OpenInstall {

    private static Context appContext;

    private OpenInstall() {
    }

    /** Keeps the application context; no data is collected. */
    public static void preInit(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void init(Context context, Configuration config) {
        appContext = context.getApplicationContext();
    }

    /**
     * No launch intent carries wake-up data here: returns false and never calls the adapter.
     */
    public static boolean getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        return false;
    }

    /**
     * Reports an install with empty channel and bind data, on the main thread, as the SDK does
     * when it has no attribution for this install.
     */
    public static void getInstall(AppInstallAdapter adapter) {
        if (adapter == null) return;
        new Handler(Looper.getMainLooper()).post(() -> adapter.onInstall(new AppData("", "")));
    }

    /** Registration statistics are not sent anywhere. */
    public static void reportRegister() {
    }
}
