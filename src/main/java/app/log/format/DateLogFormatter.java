package app.log.format;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateLogFormatter implements f.e.a.f.b {
    @Override
    public CharSequence a(long time, int level, String tag, String message) {

        String logLevelStr = f.e.a.c_2.a(level);

        // Fields are joined with '|', so a tag or message containing '|' makes the line ambiguous
        // to split.
        return formatDate(time) + "|" + logLevelStr + "|" + tag + "|" + message;
    }

    @SuppressLint("SimpleDateFormat")
    public final String formatDate(long timeMillis) {
        // A new formatter is built per call, so concurrent callers never share one.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timeMillis));
    }
}
