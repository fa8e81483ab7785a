package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base of the math-keyboard widgets: a horizontal row that carries a string viewId naming the
 * widget kind.
 */
public class BaseView extends LinearLayout {
    public String viewId;

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Sets whether view takes focus (false keeps the system keyboard away) and whether it
     * reacts to taps.
     */
    public void setupView(View view, boolean focusable, boolean clickable) {
        view.setFocusable(focusable);
        view.setFocusableInTouchMode(focusable);
        view.setClickable(clickable);
    }
}
