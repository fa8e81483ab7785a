/*
 * Date helpers that give the current time as text, the number of whole days from a yyyy-MM-dd date
 * to today, and the weekday of a timestamp through CalendarUtils. FileUtils uses the day count to
 * find old dated folders.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/***
 * 获取日期差工具类
 */
public class DateDiffUtils {

    /***
     * 按指定格式获取当前日期
     */
    public static String formatNow(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date date = new Date(System.currentTimeMillis());
        return formatter.format(date);
    }

    /**
     * 获取给定日期距今天的天数,目前用来判断旧文件
     */
    public static int daysSinceDate(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Today is formatted and then parsed again to strip its time, so both dates sit at local
        // midnight and the difference is in whole days; past dates give a positive count and
        // future dates a negative one.
        try {
            // 解析传入的日期字符串
            Date startDate = sdf.parse(dateStr);
            // 获取当前日期（忽略时间部分）
            Date today = sdf.parse(sdf.format(new Date()));
            if (startDate == null || today == null) {
                return -1;
            }
            // 计算天数差值（毫秒转天数）
            long diffInMillis = today.getTime() - startDate.getTime();
            // Rounded to the nearest whole day, so a 23-hour span across a clock change counts as 1.
            return (int) Math.round((double) diffInMillis / TimeUnit.DAYS.toMillis(1));

        } catch (ParseException e) {
            // Unparsable names return -1, so a caller comparing against a non-negative day limit
            // never treats them as old.
            return -1;
        }
    }

    public static String format(String format) {
        return formatNow(format);
    }

    /**
     * 给定时间所在的星期几（1 = 周日 … 7 = 周六）
     */
    public static long getWeekIndex(long dateMillis) {
        return CalendarUtils.getDayOfWeek(dateMillis);
    }
}
