/*
 * Records request/response pairs in an append-only log file under the app's private files
 * directory. It rolls to a fresh file once the current one reaches 10 MiB. Callers must set
 * appContext, call createLogFile and turn on enabled before logExchange writes anything; otherwise
 * calls return silently. Each exchange gets an increasing sequence number and a millisecond
 * timestamp.
 */
package app.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * API抓包工具 - 记录请求和响应用于问题诊断
 */
public class ApiRecorder {

    /**
     * Shared across threads, so every use is wrapped in synchronized(timeFormat), since
     * SimpleDateFormat keeps mutable state while formatting.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    public static volatile boolean enabled = false;
    public static File logFile;
    public static Context appContext;
    public static int requestCount = 0;
    private static boolean rolling = false;

    /**
     * Points logFile at a new name stamped with the current epoch milliseconds; while appContext
     * is null it does nothing, which leaves the previous file in use.
     */
    public static void createLogFile() {
        if (appContext == null) return;
        File dir = appContext.getFilesDir();
        logFile = new File(dir, "api_record_" + System.currentTimeMillis() + ".log");
    }

    /**
     * 记录一次请求及其响应
     */
    public static void logExchange(String url, String reqBody, String respBody) {
        if (!enabled) return;
        int seq;
        synchronized (ApiRecorder.class) {
            // Incremented under the class lock so concurrent callers each get a distinct number.
            seq = ++requestCount;
        }
        String time;
        synchronized (timeFormat) {
            time = timeFormat.format(new Date());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[").append(time).append("] ");
        sb.append("#").append(seq).append("\n");
        sb.append("URL: ").append(url != null ? url : "null").append("\n");
        sb.append(">>> REQUEST:\n");
        sb.append(reqBody != null ? reqBody : "(empty)").append("\n");
        sb.append("<<< RESPONSE:\n");
        sb.append(respBody != null ? respBody : "(empty)").append("\n\n");

        appendLog(sb.toString());
    }

    public static void appendLog(String text) {
        if (logFile == null) return;
        try {
            // 滚动期间写入的提示信息不再检查文件大小，避免无限递归
            if (!rolling && logFile.length() >= 10 * 1024 * 1024) {
                rolling = true;
                try {
                    appendLog("=== File limit reached, rolling to new file ===\n");
                    createLogFile();
                    appendLog("=== Continued from previous file ===\n");
                } finally {
                    rolling = false;
                }
            }
            // Each call opens the file in append mode and closes the writer, so the entry is on
            // disk once this returns; failures are only logged.
            FileWriter fw = new FileWriter(logFile, true);
            PrintWriter pw = new PrintWriter(fw);
            pw.print(text);
            pw.flush();
            pw.close();
        } catch (Exception e) {
            Log.e("ApiRecorder", "Write failed: " + e.getMessage());
        }
    }
}
