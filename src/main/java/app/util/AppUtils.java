/*
 * Static helpers for toasts, yyyy-MM-dd date arithmetic and formatting, screen size and dp
 * conversion, immersive windows, click throttling, and reading channel and product metadata from
 * the manifest. Each date method builds its own SimpleDateFormat in the default time zone, so no
 * formatter is shared between calls. Two pieces of static state are kept: the last toast, which
 * each showToast replaces, and the last click time, which isFastClick uses. Many short methods
 * near the end are other names that forward to the main helpers unchanged.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

/**
 * App 通用工具类，集中处理 UI、日期、设备等常用功能
 */
public class AppUtils {
    /**
     * Time in ms of the previous isFastClick call; because it starts at 0, the first call never
     * counts as fast.
     */
    public static long lastClickTime = 0;
    /**
     * Toast currently shown, kept so that the next showToast can cancel it before showing a new
     * one.
     */
    public static Toast toast;

    /**
     * 展示Toast提示，如果已有Toast，则替换原有的Toast内容。
     */
    public static void showToast(Activity activity, String text) {
        // All work on the toast field happens inside the posted runnable, so through this method
        // it is only read and replaced on the UI thread.
        activity.runOnUiThread(() -> {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            // A fresh Toast is made with empty text and then filled by setText; since the old one
            // was cancelled first, rapid calls show only the latest message.
            toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
            toast.setText(text);
            toast.show();
        });
    }

    /**
     * 计算两个日期之间的天数差
     */
    public static int daysBetween(String date1, String date2) {
        // -1 marks missing or unparsable input; a later second date gives a positive count and an
        // earlier one a negative count.
        if (date1 == null || date2 == null || date1.isEmpty() || date2.isEmpty()) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date startDate = format.parse(date1);
            Date endDate = format.parse(date2);
            if (startDate == null || endDate == null) {
                return -1;
            }
            long diff = endDate.getTime() - startDate.getTime();
            // Rounds to the nearest whole day. For example, 172,800,000 ms gives 2 days, and a
            // 23-hour span across a clock change gives 1.
            return (int) Math.round((double) diff / (1000 * 60 * 60 * 24)); // 将时间差转换为天数
        } catch (ParseException e) {
            Log.e("AxsEdu", "exception", e);
            return -1;
        }
    }

    /**
     * 判断字符串是否为 4~8 位纯数字
     */
    public static boolean isNumericCode(String str) {
        // Requires a length of 4 to 8 and only the ASCII characters '0' to '9', so "0123" passes
        // while "123" and "12a4" fail.
        if (str.length() < 4 || str.length() > 8) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * dp -> px
     */
    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 获取应用渠道标识
     */
    public static String getChannelName(Context context) {
        // Default name, returned when the metadata or the channel key is missing, when the package
        // is not found, or when the channel matches no case below; the method therefore never
        // returns null.
        String name = "IXueSi";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (null == metaData) {
                return name;
            }
            String channel = metaData.getString("channel");
            if (null == channel || TextUtils.isEmpty(channel)) {
                return name;
            }
            // Lowercase channel keys map to a capitalized display name; the last two cases return
            // the key unchanged.
            switch (channel) {
                case "languageworld":
                    name = "LanguageWorld";
                    break;
                case "easternhanlin":
                    name = "EasternHanLin";
                    break;
                case "laddercore":
                    name = "LadderCore";
                    break;
                case "HSZXG":
                    name = "HSZXG";
                    break;
                case "QY":
                    name = "QY";
                    break;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return name;
    }

    /**
     * 通过日期增减天数获取新日期字符串（yyyy-MM-dd）
     */
    public static String getAppointDate(String dateStr, int days) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(dateStr); // 解析日期
            if (date == null) {
                return null;
            }
            // 计算调整后的日期（毫秒）
            long newTimeMillis = date.getTime() + (days * 24L * 60 * 60 * 1000);
            // Corrects for a time-zone offset change between the two instants so the result stays
            // at local midnight: if the offset drops by one hour, the raw sum would land at 23:00
            // on the day before and format one day short, so the hour is added back.
            newTimeMillis += sdf.getTimeZone().getOffset(date.getTime()) - sdf.getTimeZone().getOffset(newTimeMillis);
            Date newDate = new Date(newTimeMillis); // 转换为新日期
            return sdf.format(newDate); // 格式化为字符串
        } catch (ParseException e) {
            Log.e("getAppointDate", "getAppointDate error: " + e.getLocalizedMessage());
            return null;
        }
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        // 获取屏幕的显示参数
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    /**
     * 隐藏导航栏并进入沉浸式模式
     */
    public static void setFullScreen(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        // Applies the same immersive, navigation-hiding flags to the window's attributes object
        // and directly to the decor view.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view, nothing is hidden; HIDE_NOT_ALWAYS leaves the keyboard up if
            // the user opened it explicitly.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each axis gets its own scale factor, so the aspect ratio is not kept: scaling 200x100 to
        // 100x100 gives factors 0.5 and 1.0.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // The true flag turns on filtering, so the scaled pixels are smoothed rather than picked
        // from the nearest source pixel.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                true);
    }

    /**
     * 是否频繁点击（距上次调用不足 500 毫秒）
     */
    public synchronized static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        boolean fast = timeD < 500;
        // Every call moves lastClickTime, fast or not, so taps every 400 ms keep returning true,
        // while a tap 600 ms after the previous one returns false.
        lastClickTime = time;
        return fast;
    }

    /**
     * 判断是否是将来的日期
     *
     * @param dateStr 日期字符串
     * @return true表示是未来日期，false表示不是
     */
    public static boolean isFutureDate(String dateStr) {
        if (TextUtils.isEmpty(dateStr)) {
            return false;
        }

        // Splitting on '-' needs at least three parts and ignores any extra ones; a non-numeric
        // part throws NumberFormatException, and an impossible date such as month 13 throws
        // DateTimeException from LocalDate.of.
        String[] parts = dateStr.split("-");
        if (parts.length < 3) {
            return false;
        }

        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        LocalDate inputDate = LocalDate.of(year, month, day);
        LocalDate today = LocalDate.now();

        // Compared with the device's current local date, so today's date is not counted as future.
        return today.isBefore(inputDate);
    }

    /**
     * 判断是否是过去的日期
     *
     * @param dateStr 日期字符串
     * @return true表示是过去日期，false表示不是
     */
    public static boolean isPastDate(String dateStr) {
        if (TextUtils.isEmpty(dateStr)) {
            return false;
        }

        String[] parts = dateStr.split("-");
        if (parts.length < 3) {
            return false;
        }

        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        LocalDate inputDate = LocalDate.of(year, month, day);
        LocalDate today = LocalDate.now();

        // Today's date is not counted as past, which is what lets isExpired treat today as still
        // valid.
        return today.isAfter(inputDate);
    }

    /**
     * 判断是否是当前日期
     *
     * @param dateStr 日期字符串
     * @return true表示是当前日期，false表示不是
     */
    public static boolean isToday(String dateStr) {
        if (TextUtils.isEmpty(dateStr)) {
            return false;
        }

        String[] parts = dateStr.split("-");
        if (parts.length < 3) {
            return false;
        }

        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        LocalDate inputDate = LocalDate.of(year, month, day);
        LocalDate today = LocalDate.now();

        return today.isEqual(inputDate);
    }

    /**
     * 格式化为：yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * 格式化 yyyy年MM月dd日
     */
    public static String formatChineseDate(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(date);
    }

    /**
     * 格式化为：yyyy-MM-dd
     */
    public static String formatDate(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * 格式化为：yyyyMMddHHmmss
     */
    public static String formatCompactDateTime(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date);
    }

    /**
     * 秒数转为时分秒文字描述，如 1时2分3秒
     */
    public static String formatDuration(long seconds) {
        // 3723 s gives 1, 2 and 3, shown as 1时2分3秒; zero units are left out, so 3600 gives 1时 and
        // 0 gives an empty string.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainingSeconds = seconds % 60;

        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(hours).append("时");
        }
        if (minutes > 0) {
            builder.append(minutes).append("分");
        }
        if (remainingSeconds > 0) {
            builder.append(remainingSeconds).append("秒");
        }
        return builder.toString();
    }

    /**
     * 获取日期毫秒
     */
    public static long parseDateMillis(String dateStr) {
        // -1 signals empty or unparsable input; callers such as formatDisplayDate treat any
        // negative result as failure.
        if (dateStr == null || TextUtils.isEmpty(dateStr)) {
            return -1;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(dateStr);
            if (date == null) {
                return -1;
            }
            return date.getTime();
        } catch (ParseException e) {
            Log.e("AxsEdu", "exception", e);
            return -1;
        }
    }

    /**
     * 通道类型
     */
    public static int getChannelType(Context context) {
        // Only three channel names get their own type, 2 to 4; every other name, including the
        // default, stays 1.
        int channelType = 1;
        String channelName = getChannelName(context);
        if (TextUtils.isEmpty(channelName)) {
            return channelType;
        }
        switch (channelName) {
            case "LanguageWorld":
                channelType = 2;
                break;
            case "LadderCore":
                channelType = 3;
                break;
            case "EasternHanLin":
                channelType = 4;
                break;
        }
        return channelType;
    }

    /**
     * 通道id
     */
    public static int getChannelId(Context context) {
        // Same mapping as getChannelType, shifted to 1001: the three mapped names give 1002 to
        // 1004 and every other name gives 1001.
        int channelId = 1001;
        String channelName = getChannelName(context);
        if (TextUtils.isEmpty(channelName)) {
            return channelId;
        }
        switch (channelName) {
            case "LanguageWorld":
                channelId = 1002;
                break;
            case "LadderCore":
                channelId = 1003;
                break;
            case "EasternHanLin":
                channelId = 1004;
                break;
        }
        return channelId;
    }

    // ---- 其它页面使用的调用名 ----

    public static void setStatusBar(Window window) {
        // This and the next three window methods all forward to setFullScreen unchanged.
        setFullScreen(window);
    }

    public static void setupWindow(Window window) {
        setFullScreen(window);
    }

    public static void setStatusBarStyle(Window window) {
        setFullScreen(window);
    }

    public static void apply(Window window) {
        setFullScreen(window);
    }

    public static boolean isRapidClick() {
        return isFastClick();
    }

    public static int screenWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int screenHeight(Context context) {
        return getScreenHeight(context);
    }

    public static int dp2px(Context context, float dpValue) {
        return dpToPx(context, dpValue);
    }

    public static int dp(Context context, float dpValue) {
        return dpToPx(context, dpValue);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return scaleBitmap(bitmap, newWidth, newHeight);
    }

    public static void hideSoftInput(Activity activity) {
        hideKeyboard(activity);
    }

    /** 数字密码：4~8 位纯数字 */
    public static boolean isNumericPassword(String str) {
        return isNumericCode(str);
    }

    /** 家长管控码：4~8 位纯数字 */
    public static boolean isValidParentPassword(String str) {
        return isNumericCode(str);
    }

    /** 显示用日期：yyyy年MM月dd日 */
    public static String formatDisplayDate(long timestamp) {
        return formatChineseDate(timestamp);
    }

    /** yyyy-MM-dd 日期串转为显示用日期，无法解析时原样返回 */
    public static String formatDisplayDate(String dateStr) {
        // Negative millis are read as a parse failure, but dates before 1970 also have negative
        // millis, so they too are returned unchanged.
        long millis = parseDateMillis(dateStr);
        return millis < 0 ? dateStr : formatChineseDate(millis);
    }

    /** 文件名用时间：yyyyMMddHHmmss */
    public static String formatTime(long timestamp) {
        return formatCompactDateTime(timestamp);
    }

    /** yyyy-MM-dd 日期已经过去（今天不算过期） */
    public static boolean isExpired(String dateStr) {
        return isPastDate(dateStr);
    }

    /** 最小屏宽不足 600dp 视为手机 */
    public static boolean isPhone() {
        // Reads the configuration of the system resources, so no Context is needed; 600 dp is the
        // threshold.
        return android.content.res.Resources.getSystem().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * 请求体中的产品码：清单 meta-data "productCode"，没有时用渠道标识
     */
    public static String getProductCode(Context context) {
        // A non-empty productCode meta-data value wins; a missing package or value falls back to
        // getChannelName, which always returns a non-null name.
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && !TextUtils.isEmpty(metaData.getString("productCode"))) {
                return metaData.getString("productCode");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AxsEdu", "swallowed NameNotFoundException", e);
        }
        return getChannelName(context);
    }
}
