package app.tasks;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** Simple static methods for executing small jobs.
 */
public final class TaskExecutors {

  public static final TaskExecutors instance = new TaskExecutors();

  // background thread
  public final ExecutorService backgroundExecutor;
  // Single-threaded scheduled executor.
  public final ScheduledExecutorService scheduledExecutor;
  // Runs commands on the calling thread up to a limited recursion depth.
  public final Executor limitedExecutor;

  public static ExecutorService getBackgroundExecutor() {
    return instance.backgroundExecutor;
  }

  public static Executor getLimitedExecutor() {
    return instance.limitedExecutor;
  }

  public TaskExecutors() {
    // Off Android, a cached thread pool is used instead.
    backgroundExecutor = isAndroid() ? AppExecutors.createBackgroundExecutor() :
            Executors.newCachedThreadPool();
    scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    limitedExecutor = new DepthLimitedExecutor();
  }

  public static boolean isAndroid() {
    String name = System.getProperty("java.runtime.name");
    // A missing property is treated as non-Android.
    if (name == null) {
      return false;
    }
    // Locale.US keeps the lower-casing independent of the device locale.
    return name.toLowerCase(Locale.US).contains("android");
  }

  /** This executor limits the maximum depth of a recursive task.
   *  If the limit is exceeded, the task will be degraded to run on the background thread.
   */
  public static class DepthLimitedExecutor implements Executor {
    /**
     * Nested calls 1 to 15 run inline on the caller. The 16th goes to the background pool, where
     * its thread keeps its own count, starting from 0.
     */
    static final int MAX_DEPTH = 15;
    public ThreadLocal<Integer> depth;
    public DepthLimitedExecutor() {
      depth = new ThreadLocal<>();
    }

    public final int decrementDepth() {
      Integer value = depth.get();
      if (value == null) {
        value = 0;
      }
      // Without a prior increment this stores and returns -1.
      depth.set(--value);
      if (value == 0) {
        // Removing the entry at zero leaves pooled threads with no leftover value.
        depth.remove();
      }
      return value;
    }

    public final int incrementDepth() {
      Integer value = depth.get();
      if (value == null) {
        value = 0;
      }
      depth.set(++value);
      return value;
    }

    @Override
    public void execute(Runnable command) {
      final int depth = incrementDepth();
      try {
        if (depth <= MAX_DEPTH) {
          command.run();
        } else {
          getBackgroundExecutor().execute(command);
        }
      } finally {
        // In finally, so a throwing command still unwinds the count.
        decrementDepth();
      }
    }
  }
}
