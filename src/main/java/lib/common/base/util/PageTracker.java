/*
 * Measures time spent on a page with the elapsed-realtime clock: start stores a timestamp under
 * the page name, and end removes it and logs the difference.
 */
package lib.common.base.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 页面停留统计：页面恢复时记下时间，暂停时输出停留时长。
 */
public class PageTracker {

    public static final Map<String, Long> startTimes = new ConcurrentHashMap<>();

    public static void onPageStart(String pageName) {
        startTimes.put(pageName, SystemClock.elapsedRealtime());
    }

    /**
     * A page that never started is ignored.
     */
    public static void onPageEnd(String pageName) {
        // remove makes each start count once, so a second end logs nothing.
        Long start = startTimes.remove(pageName);
        if (start == null) return;
        Log.i("PageTracker", pageName + " stay " + (SystemClock.elapsedRealtime() - start) + "ms");
    }
}
