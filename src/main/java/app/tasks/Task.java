/*
 * Gives a result holder that is completed at most once, through its inner TaskCompletionSource,
 * with a result, an error or a cancellation. Continuations added before completion are queued and
 * run by the completing thread; continuations added afterwards are dispatched at once. callAsync
 * runs a Callable on an executor and completes a fresh task with its outcome. continueWithToken
 * returns a new task that is fed by a continuation's outcome. Every read and write of the state
 * fields goes through the single lock object, which is also notified on completion.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/* Represents a time-consuming operation.
   It supports unfinished tasks, exception handling and task cancellation,
   and continuations can be chained on it.
   */
public class Task<TResult> {
    /**
     * Set once by one of the three trySet methods and never cleared; cancelled and error tell how
     * the task finished.
     */
    public boolean completed;
    public boolean cancelled;
    public TResult result;
    public Exception error;
    public final Object lock = new Object();
    /**
     * Callbacks queued by continueWithToken while the task is incomplete; replaced with null once
     * they have run.
     */
    public List<Continuation<TResult, Void>> continuations;
    /**
     * Shared executors, fetched once when the class initializes.
     */
    public static final ExecutorService backgroundExecutor = TaskExecutors.getBackgroundExecutor();
    public static final Executor limitedExecutor = TaskExecutors.getLimitedExecutor();
    public static final Executor uiExecutor = AppExecutors.getMainThreadExecutor();

    //Constructor
    public Task() {
        continuations = new ArrayList<>();
    }

    // Runs the continuation on the executor and passes its outcome to the completion source.
    public static <TContinuationResult, TResult> void dispatchContinuation(
            final Task<TContinuationResult>.TaskCompletionSource tcs,
            final Continuation<TResult, TContinuationResult> continuation,
            final Task<TResult> task, Executor executor, final CancellationToken ct) {
        // The token check runs on the executor thread, so a token cancelled after scheduling but
        // before running still yields a cancelled task and the continuation is not called.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ct != null && ct.isCancellationRequested()) {
                    tcs.setCancelled();
                    return;
                }
                try {
                    // A CancellationException from the continuation maps to cancellation. Any
                    // other Exception becomes the new task's error.
                    TContinuationResult result = continuation.then(task);
                    tcs.setResult(result);
                } catch (CancellationException e) {
                    tcs.setCancelled();
                } catch (Exception e) {
                    tcs.setException(e);
                }
            }
        });
    }

    public static <TContinuationResult, TResult> void runContinuation(
            final Task<TContinuationResult>.TaskCompletionSource tcs,
            final Continuation<TResult, TContinuationResult> continuation,
            final Task<TResult> task, final Executor executor, final CancellationToken ct)
    {
        // Forwarder used by the callbacks that continueWithToken queues.
        dispatchContinuation(tcs, continuation, task, executor, ct);
    }

    /**
     * Called by the trySet methods while they hold lock; the lock is reentrant. Callbacks run in
     * registration order. A checked exception is wrapped in a RuntimeException and ends the loop
     * before the list is cleared.
     */
    public final void runContinuations() {
        synchronized (lock) {
            for (final Continuation<TResult, Void> continuation: continuations) {
                try {
                    continuation.then(this);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // continueWithToken checks completed under the same lock before adding, so it never
            // touches the cleared list.
            continuations = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ///// the methods for the status and the result of the task   ///////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**  Whether the task has completed.
     * @return {@code true} if the task has completed, {@code false} otherwise.
     */
    public boolean isCompleted() {
        // Taking the lock makes the value written by the completing thread visible here.
        synchronized (lock) {
            return completed;
        }
    }

    /**  Get the target result of the task. If the task is not completed, it will return null.
     * @return The target result, otherwise null.
     */
    public TResult getResult() {
        // Stays null for an incomplete, cancelled or failed task.
        synchronized (lock) {
            return result;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////      Completion sources        ////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static <TResult> Task<TResult>.TaskCompletionSource createCompletionSource() {
        // An inner-class instance needs an outer task, so this creates a new task and binds the
        // source to it.
        return new Task<TResult>().new TaskCompletionSource();
    }



    /** Controls the completion of its task.
     */
    public class TaskCompletionSource {
        public TaskCompletionSource() {

        }

        // Get the task controlled by this source
        public Task<TResult> getTask() {
            return Task.this;
        }

        // Cancel
        public boolean trySetCancelled() {
            synchronized (lock) {
                if (completed) {
                    return false;
                }
                // The state is written before runContinuations, so continuations see a finished
                // task.
                completed = true;
                cancelled = true;
                // Wakes any thread waiting on lock.
                lock.notifyAll();
                runContinuations();
                return true;
            }
        }

        /**
         * The throwing variants are for callers that must be the only ones completing the task.
         */
        public void setCancelled() {
            if (!trySetCancelled()) {
                throw new IllegalStateException("Cannot cancel a completed task.");
            }
        }


        // set Exception
        public boolean trySetException(Exception e) {
            synchronized (lock) {
                if (completed) {
                    return false;
                }
                completed = true;
                error = e;
                lock.notifyAll();
                runContinuations();
                return true;
            }
        }

        public void setException(Exception e) {
            if (!trySetException(e)) {
                throw new IllegalStateException("Cannot set the error on a completed task.");
            }
        }


        /*  Set the task result and mark it finished.If the task was
            *already marked as finished, then false will be returned. */
        public boolean trySetResult(TResult result) {
            synchronized (lock) {
                if (completed) {
                    return false;
                }
                completed = true;
                // Qualified because the parameter shadows the field.
                Task.this.result = result;
                lock.notifyAll();
                runContinuations();
                return true;
            }
        }

        /**
         * Set the task result and mark it as finished.
         * @param result the result of the task.*/
        public void setResult(TResult result) {
            if (!trySetResult(result)) {
                throw new IllegalStateException("Cannot set the result of a completed task.");
            }
        }



    }

    ////////////////////////////////////////////////////////////////////////////////////////
    ////////   Runnable task creation methods
    ///////////////////////////////////////////////////////////////////////////////////

    // Runs the callable on the given executor
    public static <TResult> Task<TResult> callAsync(
            final Callable<TResult> callable, Executor executor,
            final CancellationToken ct) {
        // The element type is inferred from the declared variable.
        final Task<TResult>.TaskCompletionSource tcs = Task.createCompletionSource();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ct != null && ct.isCancellationRequested()) {
                    tcs.setCancelled();
                    return;
                }

                try {
                    tcs.setResult(callable.call());
                } catch (CancellationException e) {
                    tcs.setCancelled();
                } catch (Exception e) {
                    tcs.setException(e);
                }
            }
        });
        // Returned before the callable has necessarily run; with an inline executor it may already
        // be complete.
        return tcs.getTask();
    }

    public static <TResult> Task<TResult> call(final Callable<TResult> callable) {
        // No token, so only a CancellationException from the callable can cancel the task.
        return callAsync(callable, backgroundExecutor, null);
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(
            final Continuation<TResult, TContinuationResult> then,
            final Executor executor) {
        return continueWithToken(then,  executor, null);
    }

    // Runs the continuation once this task has completed
    public  <TContinuationResult> Task<TContinuationResult>  continueWithToken(
            final Continuation<TResult, TContinuationResult> then,
            final Executor executor,
            final CancellationToken ct) {
        // The task that will carry the continuation's result.
        final Task<TContinuationResult>.TaskCompletionSource tcs = createCompletionSource();

        boolean isComplete;
        // The completion check and the add share one lock hold, so completion cannot slip in
        // between and leave the callback unrun.
        synchronized (lock) {
            isComplete = isCompleted();
            if (!isComplete) {
                continuations.add(new Continuation<TResult, Void>() {
                    @Override
                    public Void then(Task<TResult> task) {
                        // Receives the completed task.
                        runContinuation(tcs, then, task, executor, ct);
                        return null;
                    }
                });
            }
        }

        // Dispatched outside the lock because the task had already completed.
        if (isComplete) {
            dispatchContinuation(tcs, then, this, executor, ct);
        }
        return tcs.getTask();
    }





}
