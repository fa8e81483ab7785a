package app.update;

/**
 * Implemented by a host activity whose title bar its fragments show or hide.
 */
public interface TitleBarHost {
    void setTitleVisible(boolean visible);

    default void showHeader(boolean visible) {
        setTitleVisible(visible);
    }
}
