package app.executor;

import android.app.Activity;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ThreadChecks {

    /**
     * 判断当前线程是否主线程
     */
    public static boolean isMainThread() {
        // True only on the thread that owns the main Looper; a thread without a Looper gets null
        // and returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the call on the activity's UI thread and waits for its result; on the UI thread it runs
     * at once. A failure of the call is rethrown unchecked.
     */
    public static <T> T callOnMainThread(Activity activity, Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        if (isMainThread()) {
            task.run();
        } else {
            activity.runOnUiThread(task);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }


    public static boolean isNotEmpty(List<?> listWords) {
        return listWords != null && listWords.size() > 0;
    }
}
