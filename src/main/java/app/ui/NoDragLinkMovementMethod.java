/*
 * Link movement method that swallows touch-move events unless allowDrag is set, so dragging over a
 * TextView does not scroll it, while other touches still reach LinkMovementMethod and its link
 * handling.
 */
package app.ui;

import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class NoDragLinkMovementMethod extends LinkMovementMethod {
    public static Object noCopySpan = new NoCopySpan.Concrete();
    public static NoDragLinkMovementMethod instance;
    /**
     * Static flag, so changing it affects every TextView using this movement method.
     */
    public static boolean allowDrag = false;

    /**
     * Lazily creates one shared instance with an unsynchronised null check.
     */
    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new NoDragLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, final Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE && !allowDrag) {
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
