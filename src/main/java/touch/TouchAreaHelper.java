/*
 * Posts a walk over the view tree so that sizes are already laid out, converts minDp to pixels,
 * and gives each visible clickable view smaller than that a TouchDelegate with an enlarged hit
 * rectangle on its parent. A parent holds only one TouchDelegate, so all delegates of a parent go
 * into one MultiTouchDelegate, which offers each touch to them in turn.
 */
package touch;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Widens the touch area of small clickable views: after layout, every clickable view under root
 * narrower or lower than minDp gets a hit rectangle of at least minDp, handled by its parent.
 */
public final class TouchAreaHelper {
    private TouchAreaHelper() {
    }

    public static void expandTouchArea(View root, float minDp) {
        if (root == null) return;
        root.post(() -> {
            // Rounded to the nearest pixel: 44dp at density 2.625 gives 115.5 + 0.5 = 116 px.
            int minPx = (int) (minDp * root.getResources().getDisplayMetrics().density + 0.5f);
            walk(root, minPx);
        });
    }

    private static void walk(View view, int minPx) {
        if (view.isClickable() && view.getVisibility() == View.VISIBLE
                && (view.getWidth() < minPx || view.getHeight() < minPx)
                && view.getParent() instanceof ViewGroup) {
            expand(view, (ViewGroup) view.getParent(), minPx);
        }
        // Children are visited even when their parent was itself expanded, so small views at every
        // depth are handled.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), minPx);
            }
        }
    }

    private static void expand(View view, ViewGroup parent, int minPx) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        // Half the shortfall goes on each side: a 40px-wide view with minPx 88 grows by 24 px left
        // and right; a side that is already large enough gets 0.
        int dx = Math.max(0, (minPx - rect.width()) / 2);
        int dy = Math.max(0, (minPx - rect.height()) / 2);
        // A negative inset enlarges the rectangle, which is in the parent's coordinates as
        // getHitRect returns them.
        rect.inset(-dx, -dy);
        TouchDelegate existing = parent.getTouchDelegate();
        MultiTouchDelegate multi;
        if (existing instanceof MultiTouchDelegate) {
            multi = (MultiTouchDelegate) existing;
        } else {
            multi = new MultiTouchDelegate(parent);
            // A plain delegate the parent already had is kept as the first entry, so it is still
            // asked first.
            if (existing != null) multi.delegates.add(existing);
            parent.setTouchDelegate(multi);
        }
        multi.delegates.add(new TouchDelegate(rect, view));
    }

    /** A parent holds one TouchDelegate; this one hands the touch to the first that takes it. */
    private static final class MultiTouchDelegate extends TouchDelegate {
        final List<TouchDelegate> delegates = new ArrayList<>();

        MultiTouchDelegate(View parent) {
            super(new Rect(), parent);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            for (TouchDelegate delegate : delegates) {
                // Each delegate gets its own copy because TouchDelegate may move the event's
                // location before forwarding it; the copy is recycled once the delegate has
                // finished with it.
                MotionEvent copy = MotionEvent.obtain(event);
                boolean handled = delegate.onTouchEvent(copy);
                copy.recycle();
                if (handled) return true;
            }
            return false;
        }
    }
}
