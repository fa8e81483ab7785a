package app.update;

import android.os.Handler;

/**
 * The host activity's Handler, registered while the host lives (setHandler(null) on destroy), so
 * its fragments can post messages to it.
 */
public final class HandlerHolder {
    private static Handler handler;

    private HandlerHolder() {
    }

    public static void setHandler(Handler h) {
        handler = h;
    }

    public static Handler getHandler() {
        return handler;
    }
}
