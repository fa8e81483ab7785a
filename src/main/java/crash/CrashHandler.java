/*
 * Installs one shared handler as the default for uncaught exceptions in every thread. On a crash
 * it logs, schedules the app's launch activity about 1.2 s later, then kills its own process. init
 * must run first, since uncaughtException reads application.
 */
package crash;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 未捕获异常处理：记录崩溃线程与堆栈，约 1.2 秒后以新进程重新启动应用，再结束当前进程。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    public Application application;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        application = app;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CrashHandler", "uncaught exception in thread " + thread.getName(), throwable);
        Intent start = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // With no launcher activity, no restart is scheduled, but the process is still killed.
        if (start != null) {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent restart = PendingIntent.getActivity(application, 0, start,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) application.getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.RTC, System.currentTimeMillis() + 1200, restart);
        }
        // The earlier default handler is not kept or called, so the system's own crash handling
        // never runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
