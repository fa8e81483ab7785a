/*
 * Names log files by the record's time, down to the second, in the device's time zone, and reports
 * the name as changeable.
 */
package app.log.format;

import com.elvishew.xlog.printer.file.naming.FileNameGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Supplier;

public class LocalTimeFormatter implements FileNameGenerator {

    /**
     * One formatter per thread, since SimpleDateFormat keeps mutable state and is not safe for
     * concurrent use.
     */
    public final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(new Supplier<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat get() {
            return new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.CHINA);
        }
    });

    @Override
    public String generateFileName(int logLevel, long timeInMillis) {
        SimpleDateFormat format = formatter.get();
        // Reapplied on each call, so a later change of the device zone is picked up.
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(timeInMillis));
    }

    @Override
    public boolean isFileNameChangeable() {
        return true;
    }

}
