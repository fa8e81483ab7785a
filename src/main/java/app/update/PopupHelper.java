/*
 * Wraps one PopupWindow that is configured once from a Builder. The Builder starts with defaults:
 * wrap-content size, focusable, outside-touchable, and -1 for animation and soft input mode,
 * meaning "leave as is". Its setters chain, and build or create hands the Builder to the private
 * constructor. The constructor copies every setting into a new PopupWindow, so changes made to the
 * Builder afterwards do not reach an existing helper. Several Builder and helper methods are
 * aliases of one another and behave identically.
 */
package app.update;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow put together by {@link Builder}: content view, size, focus and outside-touch
 * behaviour, then shown under an anchor or at a location. The show methods return this helper so
 * callers keep it for isShowing()/dismiss().
 */
public class PopupHelper {
    private final PopupWindow popupWindow;
    private final View contentView;

    private PopupHelper(Builder builder) {
        this.contentView = builder.contentView;
        // Content, size and focus are fixed here; the remaining options are applied right after.
        popupWindow = new PopupWindow(builder.contentView, builder.width, builder.height, builder.focusable);
        // A background is needed for outside touches to reach the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(builder.outsideTouchable);
        popupWindow.setTouchable(true);
        // -1 is the "not set" mark; any other value, 0 included, is applied.
        if (builder.animationStyle != -1) popupWindow.setAnimationStyle(builder.animationStyle);
        if (builder.softInputMode != -1) popupWindow.setSoftInputMode(builder.softInputMode);
        if (builder.dismissListener != null) popupWindow.setOnDismissListener(builder.dismissListener);
    }

    /**
     * The popup opens below the anchor, shifted by the given pixel offsets.
     */
    public PopupHelper showAsDropDown(View anchor, int xOff, int yOff) {
        popupWindow.showAsDropDown(anchor, xOff, yOff);
        return this;
    }

    public PopupHelper showAtLocation(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
        return this;
    }

    /**
     * Same as showAtLocation.
     */
    public PopupHelper show(View parent, int gravity, int x, int y) {
        return showAtLocation(parent, gravity, x, y);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * A set dismiss listener is called by PopupWindow when the popup closes.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public static class Builder {
        private final Activity activity;
        private View contentView;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        /**
         * With focus, the popup takes key input, so back closes it.
         */
        private boolean focusable = true;
        /**
         * Together with the transparent background, a tap outside dismisses the popup.
         */
        private boolean outsideTouchable = true;
        private int animationStyle = -1;
        private int softInputMode = -1;
        private PopupWindow.OnDismissListener dismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setContentView(int layoutId) {
            // Inflating with a null parent ignores the layout's root size attributes; the popup's
            // size comes from setSize.
            this.contentView = LayoutInflater.from(activity).inflate(layoutId, null);
            return this;
        }

        public Builder setView(View view) {
            return setContentView(view);
        }

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Same as setSize.
         */
        public Builder size(int width, int height) {
            return setSize(width, height);
        }

        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public Builder setSoftInputMode(int softInputMode) {
            this.softInputMode = softInputMode;
            return this;
        }

        public Builder setDismissListener(PopupWindow.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public PopupHelper build() {
            return new PopupHelper(this);
        }

        /**
         * Same as build; each call makes a new helper with its own PopupWindow.
         */
        public PopupHelper create() {
            return build();
        }
    }
}
