package app.update;

/**
 * Implemented by a host activity that fragments report a step or page number to.
 */
public interface StateListener {
    void onProgress(int state);
}
