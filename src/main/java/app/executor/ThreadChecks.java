package app.executor;

import android.os.Looper;

import java.util.List;

public class ThreadChecks {

    /**
     * 判断当前线程是否主线程
     */
    public static boolean isMainThread() {
        // True only on the thread that owns the main Looper; a thread without a Looper gets null
        // and returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }


    public static boolean isNotEmpty(List<?> listWords) {
        return listWords != null && listWords.size() > 0;
    }
}
