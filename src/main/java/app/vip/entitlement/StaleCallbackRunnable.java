package app.vip.entitlement;

/** Runnable that delivers a stale-result callback to the registered listener. */
public class StaleCallbackRunnable implements Runnable {
    private final StatusCallback callback;
    StaleCallbackRunnable(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Delivers the pre-fetch snapshot flagged stale, not fromCache.
        callback.listener.onResult(callback.cached, false, true);
    }
}
