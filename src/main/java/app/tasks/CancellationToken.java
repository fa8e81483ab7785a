package app.tasks;

/**
 * Cancellation handle passed along with a task. Task treats any non-null token as unsupported,
 * so callers pass null.
 */
public final class CancellationToken {
}
