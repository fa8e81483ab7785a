package app.update;

/**
 * Implemented by a host activity that wants to hear how an error-label submission ended.
 */
public interface ActionCallback {
    void onFail();

    void onDone();
}
