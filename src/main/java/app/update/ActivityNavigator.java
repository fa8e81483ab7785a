package app.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

import framework.core.service.ArticleLauncher;

/**
 * Starts an activity named by its fully qualified class name, so screens of other modules
 * (e.g. edu.zenveza.knowledgegraph.*) can be opened without a compile-time reference.
 * The bundle may be null; a name that no declared activity answers to is logged and skipped.
 */
public final class ActivityNavigator {
    private static final String TAG = "ActivityNavigator";

    private ActivityNavigator() {
    }

    public static boolean startActivity(Context context, String className, Bundle bundle) {
        return startActivity(context, className, bundle, 0);
    }

    /**
     * flags are added to the intent; a context that is not an activity always gets NEW_TASK.
     */
    public static boolean startActivity(Context context, String className, Bundle bundle, int flags) {
        if (context == null || className == null || className.isEmpty()) return false;
        Intent intent = new Intent();
        intent.setClassName(context, className);
        if (bundle != null) intent.putExtras(bundle);
        if (flags != 0) intent.addFlags(flags);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "cannot start " + className, e);
            return false;
        }
    }

    public static boolean startActivityWithFlags(Context context, String className, Bundle bundle, int flags) {
        return startActivity(context, className, bundle, flags);
    }

    public static boolean startActivityByName(Context context, String className, Bundle bundle) {
        return startActivity(context, className, bundle, 0);
    }

    public static boolean startActivityByName(Context context, String className, Bundle bundle, int flags) {
        return startActivity(context, className, bundle, flags);
    }

    /**
     * The referenced context may already be gone; then nothing starts.
     */
    public static boolean startActivityByName(WeakReference<? extends Context> contextRef, String className, Bundle bundle, int flags) {
        Context context = contextRef == null ? null : contextRef.get();
        return startActivity(context, className, bundle, flags);
    }

    public static boolean startByName(Context context, String className, Bundle bundle) {
        return startActivity(context, className, bundle, 0);
    }

    public static boolean start(Context context, String className, Bundle bundle) {
        return startActivity(context, className, bundle, 0);
    }

    public static boolean open(Context context, String className, Bundle bundle) {
        return startActivity(context, className, bundle, 0);
    }

    public static boolean openWithFlags(Context context, String className, Bundle bundle, int flags) {
        return startActivity(context, className, bundle, flags);
    }

    /**
     * Hands the request to the page opener the App registered with ArticleLauncher (the article
     * reading page); bundle carries the words, or is null.
     */
    public static void dispatchToHandler(Activity activity, Bundle bundle) {
        if (activity == null) return;
        ArticleLauncher.open(activity, bundle);
    }
}
