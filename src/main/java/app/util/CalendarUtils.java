/*
 * Turns a timestamp in seconds or milliseconds into a Calendar set to local midnight and reads its
 * weekday. startOfDay normalizes the value, sets it on a default-zone Calendar and then clears the
 * time fields.
 */
package app.util;

import java.util.Calendar;

public class CalendarUtils {

    public static long normalizeMillis(long value) {
        String str = Long.toString(value);
        // A ten-digit value is read as seconds, so 1700000000 becomes 1700000000000; values of any
        // other length pass through unchanged.
        return str.length() == 10 ? value * 1000 : value;
    }

    public static int getDayOfWeek(long dateMillis) {
        Calendar today = startOfDay(dateMillis);
        return today.get(Calendar.DAY_OF_WEEK);
    }

    public static Calendar startOfDay(long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        long timeMillis = normalizeMillis(dateMillis);
        calendar.setTimeInMillis(timeMillis);
        clearTime(calendar);
        return calendar;
    }

    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
