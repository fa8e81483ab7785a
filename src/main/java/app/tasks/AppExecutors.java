package app.tasks;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Simple static methods for executing small jobs or UI jobs.
 *  Contains a pool of threads whose number is not fixed; idle threads,
 *  core threads included, are terminated after the keep-alive time.
 */
public final class AppExecutors {

  /**
   * Built before cpuCount and the pool sizes are assigned, so the constructor must not read them:
   * they are still 0 at that point.
   */
  public static final AppExecutors instance = new AppExecutors();

  public static final int cpuCount = Runtime.getRuntime().availableProcessors();
  public static final int corePoolSize = cpuCount + 1;
  /**
   * With 4 processors this gives 5 core threads and a maximum of 9.
   */
  public static final int maxPoolSize = cpuCount * 2 + 1;

  // Executor for the main thread, an easy way to make calls run on the UI thread.
  public final Executor mainThreadExecutor;

  public static Executor getMainThreadExecutor() {
    return instance.mainThreadExecutor;
  }

  public AppExecutors() {
    mainThreadExecutor = new MainThreadExecutor();
  }


  // Posts the commands to the main thread using a Handler.
  public static class MainThreadExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
      // Always posts, even from the main thread, so the command runs later and never inline.
      new Handler(Looper.getMainLooper()).post(command);
    }
  }


  @SuppressLint("NewApi")
  public static void setCoreThreadTimeOut(ThreadPoolExecutor threadPool, boolean value) {
    // Below this level, core threads stay alive after idling.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      threadPool.allowCoreThreadTimeOut(value);
    }
  }

  public static ExecutorService createBackgroundExecutor() {
    // The queue has no bound, so extra tasks wait in it rather than starting threads beyond
    // corePoolSize.
    ThreadPoolExecutor executor =
            new ThreadPoolExecutor(
                    corePoolSize,  // Thread pool base threads.
                    maxPoolSize,  // Maximum number of threads.
                    1L,  // Keep-alive time of idle threads.
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());  // Task queue to cache unexecuted tasks.
    // Core timeout is accepted only because the keep-alive is above zero.
    setCoreThreadTimeOut(executor, true);
    return executor;
  }
}
