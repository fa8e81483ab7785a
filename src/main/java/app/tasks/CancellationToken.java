package app.tasks;

/**
 * Cancellation handle passed along with a task. Nothing here cancels a token, so a task run
 * with one runs as with none.
 */
public final class CancellationToken {
    public boolean isCancellationRequested() {
        return false;
    }
}
