package app.update;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Task helpers for uploads started from a dialog.
 */
public final class BatchUploader {
    private BatchUploader() {
    }

    /**
     * Class name of the activity on top of this app's current task, or "" when it cannot be
     * read.
     */
    public static String getTopActivityName(Activity activity) {
        if (activity == null) return "";
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return "";
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) return "";
        return tasks.get(0).topActivity.getClassName();
    }
}
