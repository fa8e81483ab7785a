/*
 * Writes log lines through android.util.Log under one tag, filtered by the shared level threshold.
 */
package app.util;

import android.util.Log;

/**
 * 静态日志工具：info/error 写到统一 tag，d/log 受 setLevel 设置的输出级别控制。
 */
public class Logger {

    public static final String TAG = "AxsEdu";
    public static final String logTag = TAG;

    /**
     * android.util.Log 的级别（VERBOSE=2 … ERROR=6）；低于此级别的 d/log 不输出。
     */
    public static volatile int level = Log.VERBOSE;

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static void info(String msg) {
        if (level <= Log.INFO) Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        // With level set to Log.WARN (5), error still prints because 5 <= 6, while info and d are
        // dropped.
        if (level <= Log.ERROR) Log.e(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        // String.valueOf turns a null msg into "null" instead of handing null to Log.
        if (level <= Log.DEBUG) Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        logWithTag(TAG, msg);
    }

    /**
     * Only here is the tag the caller's; the DEBUG threshold still applies.
     */
    public static void logWithTag(String tag, String msg) {
        if (level <= Log.DEBUG) Log.d(tag, String.valueOf(msg));
    }
}
