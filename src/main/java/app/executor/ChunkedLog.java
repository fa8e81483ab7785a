/*
 * Logs long messages at debug or error level as consecutive chunks, with the chunk size taken from
 * the tag length.
 */
package app.executor;

import android.util.Log;

public class ChunkedLog {

    /**
     * 大日志分段打印
     */
    public static void logDebug(String tag, String msg) {
        // Chunk length is 2001 minus the tag length: tag "Net" gives 1998, so a 5000-char message
        // prints as 1998, 1998 and 1004 chars.
        int maxLen = 2001 - tag.length();
        while (msg.length() > maxLen) {
            Log.d(tag, msg.substring(0, maxLen));
            msg = msg.substring(maxLen);
        }
        Log.d(tag, msg);
    }

    /**
     * 大日志分段打印
     */
    public static void logError(String tag, String msg) {
        int maxLen = 2001 - tag.length();
        while (msg.length() > maxLen) {
            Log.e(tag, msg.substring(0, maxLen));
            msg = msg.substring(maxLen);
        }
        Log.e(tag, msg);
    }

}
