/*
 * Formats each log record as one line: local timestamp with milliseconds, level name, tag and
 * message, separated by vertical bars.
 */
package app.log.format;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.flattener.Flattener2;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateLogFormatter implements Flattener2 {
    @Override
    public CharSequence flatten(long time, int level, String tag, String message) {

        String logLevelStr = LogLevel.getLevelName(level);

        return formatDate(time) + "|" + logLevelStr + "|" + tag + "|" + message;
    }

    @SuppressLint("SimpleDateFormat")
    public final String formatDate(long timeMillis) {
        // A new formatter per call means no SimpleDateFormat is shared across threads; it uses the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timeMillis));
    }
}
