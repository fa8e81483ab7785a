package com.ralvirix.common.ImgRelation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/**
 * A ring that fills clockwise from the top to progress / maxNum of a full turn. animateProgress
 * grows it over the given time; while it grows, an associated TextView shows the text the
 * {@link OnAnimationListener} makes of the current step, and the listener may recolour the arc.
 */
public class CircleProgressView extends View {

    /**
     * Called on every animation step. interpolatedTime runs from 0 to 1; progress and maxNum are
     * the target and the maximum.
     */
    public interface OnAnimationListener {
        String howToChangeText(float interpolatedTime, float progress, float maxNum);

        void howTiChangeProgressColor(Paint paint, float interpolatedTime, float progress, float maxNum);
    }

    /** Same contract as OnAnimationListener. */
    public interface b extends OnAnimationListener {
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float maxNum = 100f;
    private float progress = 0f;
    private float interpolatedTime = 0f;
    private TextView textView;
    private boolean associated;
    private OnAnimationListener listener;
    private ValueAnimator animator;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.parseColor("#E6EBF5"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#3377FF"));
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    /** When true, the TextView given to setTextView follows the animation. */
    public void setAssociated(boolean associated) {
        this.associated = associated;
    }

    /** Values of zero or below are ignored. */
    public void setMaxNum(float maxNum) {
        if (maxNum > 0) this.maxNum = maxNum;
    }

    public void setOnAnimationListener(OnAnimationListener listener) {
        this.listener = listener;
    }

    /** Grows the ring from empty to progress over duration milliseconds. */
    public void animateProgress(float progress, int duration) {
        this.progress = Math.max(0f, progress);
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, duration));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> step((Float) a.getAnimatedValue()));
        animator.start();
    }

    public void k(int progress, int duration) {
        animateProgress(progress, duration);
    }

    public void setProgressNum(float progress, int duration) {
        animateProgress(progress, duration);
    }

    public void setProgressNum(double progress, int duration) {
        animateProgress((float) progress, duration);
    }

    private void step(float time) {
        interpolatedTime = time;
        if (listener != null) {
            listener.howTiChangeProgressColor(progressPaint, time, progress, maxNum);
            if (associated && textView != null) {
                textView.setText(listener.howToChangeText(time, progress, maxNum));
            }
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = progressPaint.getStrokeWidth() / 2f;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(oval, 0f, 360f, false, trackPaint);
        float sweep = 360f * Math.min(progress, maxNum) / maxNum * interpolatedTime;
        canvas.drawArc(oval, -90f, sweep, false, progressPaint);
    }
}
