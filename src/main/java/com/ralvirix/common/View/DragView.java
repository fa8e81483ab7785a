/*
 * Lets the user drag an image view around the screen, keeps it inside the display, and on release
 * moves it to the nearer left or right edge. A touch that never moves more than 10 px fires a
 * ClickCallback instead. onTouchEvent works out a clamped rectangle and passes it to placeAt,
 * which stores it and lays the view out. After that, onDraw applies the stored rectangle again on
 * every draw, so a layout pass cannot leave the view somewhere else. onMeasure caches the measured
 * size that the clamping uses.
 */
package com.ralvirix.common.View;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 可拖动view
 */

public class DragView extends AppCompatImageView {
    /**
     * Touch point at ACTION_DOWN, in view-local coordinates. It is not updated during a move
     * because each move shifts the view under the finger, so the local position again measures the
     * offset since the last placement.
     */
    public float touchDownX, touchDownY;
    /**
     * Last rectangle passed to placeAt. onDraw applies it again.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
    public ClickCallback onClickCallback;
    /**
     * Set by the first placeAt and never cleared, so from then on every draw lays the view out
     * again.
     */
    public boolean layoutPending = false;
    /**
     * Measured size cached in onMeasure. The drag clamping uses it as the view's width and height.
     */
    public int viewWidth;
    public int viewHeight;
    public final int screenWidth;
    /**
     * Bottom limit for dragging: the display height minus the status bar height.
     */
    public final int usableHeight;

    /**
     * Reset on each ACTION_DOWN and set once a move passes the threshold. It stops the click on
     * ACTION_UP.
     */
    public boolean dragged = false;


    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once; the final fields keep the display size from construction time.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        usableHeight = context.getResources().getDisplayMetrics().heightPixels
                - getStatusBarHeight();
    }

    public void placeAt(int l, int t, int r, int b) {
        layoutPending = true;
        left = l;
        top = t;
        right = r;
        bottom = b;
        this.layout(l, t, r, b);
    }

    public ClickCallback getOnClickCallback() {
        return onClickCallback;
    }

    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform dimension "status_bar_height" by name and converts it to pixels.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen"
                , "android");
        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layoutPending) {
            placeAt(left, top, right, bottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs the base handling first; a disabled view then refuses the gesture by returning
        // false.
        super.onTouchEvent(event);
        if(!isEnabled()){
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - touchDownX;
                float dy = event.getY() - touchDownY;
                // Moves of 10 px or less on both axes are ignored, so a tap with slight jitter
                // still counts as a click.
                if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                    dragged = true;
                    // Example: getLeft() 100 and dx 30 give left 130 and right 130 + viewWidth.
                    int left = (int) (getLeft() + dx);
                    int right = viewWidth + left;

                    int top = (int) (getTop() + dy);
                    int bottom = viewHeight + top;

                    // Clamps horizontally. With screenWidth 1080 and viewWidth 200, a right edge
                    // of 1100 becomes right 1080, left 880.
                    if (left < 0) {
                        left = 0;
                        right = viewWidth + left;
                    } else if (right > screenWidth) {
                        right = screenWidth;
                        left = screenWidth - viewWidth;
                    }
                    if (top < 0) {
                        top = 0;
                        bottom = viewHeight + top;
                    } else if (bottom > usableHeight) {
                        bottom = usableHeight;
                        top = usableHeight - viewHeight;
                    }

                    placeAt(left, top, right, bottom);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Compares the view's centre with the screen centre. Example: left 400, width 200,
                // screen 1080 gives 500 <= 540, so it snaps to x = 0 and keeps its top and bottom.
                if (getLeft() + getWidth() / 2 <= screenWidth / 2) {
                    placeAt(0, getTop(), getWidth(), getBottom());
                } else {
                    placeAt(screenWidth - getWidth(), getTop(), screenWidth, getBottom());
                }
                setPressed(false);
                if (!dragged && onClickCallback != null) {
                    onClickCallback.onClick(this);
                }
            // ACTION_UP has no break, so after the click it continues into this case.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        // Returns true for every event while enabled, so this view keeps receiving the rest of the
        // gesture.
        return true;

    }

    public void setOnClickCallback(ClickCallback onClickCallback) {
        this.onClickCallback = onClickCallback;
    }

    /**
     * Called from ACTION_UP with this view, but only when no drag happened.
     */
    public interface ClickCallback {
        void onClick(View view);
    }
}
