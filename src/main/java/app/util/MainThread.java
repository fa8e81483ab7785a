package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程 Handler，后台回调通过它回到 UI 线程。
 */
public class MainThread {
    public static final Handler handler = new Handler(Looper.getMainLooper());
}
