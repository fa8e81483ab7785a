package app.tasks;

/**
 * A step that runs once a Task has finished; it receives that task and its result becomes the
 * result of the task that continueWith returned.
 */
public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
