/*
 * Provides one shared process-wide pool, reachable through the constant or either getter, and a
 * factory for fresh single-thread executors. The pool's queue is synchronous, so a task runs only
 * if a thread can take it at once. Past 150 threads the rejection handler runs the task on a new
 * standalone thread outside the pool.
 */
package app.executor;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    /**
     * Each call builds a new executor, which the caller owns and must shut down.
     */
    public static ExecutorService newSingleThreadExecutor() {
        return Executors.newSingleThreadExecutor();
    }

    public static final ThreadPoolExecutor
            EXECUTOR = new ThreadPoolExecutor(
            //核心线程
            Runtime.getRuntime().availableProcessors(),
            //最大
            150,
            //空闲线程存活时间
            60, TimeUnit.SECONDS,
            //任务队列
            new SynchronousQueue<>(),
            //线程工厂
            Executors.defaultThreadFactory(),
            //拒绝策略
            new RetryRejectPolicy()
    );


    public static ThreadPoolExecutor getExecutor() {
        return EXECUTOR;
    }

    public static class RetryRejectPolicy implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // 这里是拒绝执行时的回调
            Log.d("MyRejectPolicy", "rejectedExecution  " + r);
            // 新建一个线程来执行被拒绝的任务
            new Thread(r).start();
        }
    }

    public static ThreadPoolExecutor get() {
        return EXECUTOR;
    }
}
