/*
 * Draws a circular progress ring with two lines of text. It shows a full track circle, then a
 * clockwise arc from the top that covers progress/maxProgress of the circle, then the percentage
 * above the loading text, both centered. The constructor must read the styled attributes before it
 * builds the paints, because initPaints copies the colors, stroke width and text size that
 * loadAttributes loads. setProgress stores the value, builds the percentage text and schedules a
 * redraw. onDraw measures that text, so setProgress has to run once before the first draw.
 */
package edu.zenveza.shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.update.StyleableAttrs;

public class AttendanceProgressBar extends View {

    public float circleDiameter;//圆的直径
    public float strokeWidth;//圆弧的宽度
    public int maxProgress = 100;
    public Paint trackPaint;//画圆形背景的画笔
    public Paint progressPaint;//画圆弧的画笔
    public Paint textPaint; //画文字的画笔
    public int trackColor; //背景顏色
    public int progressColor; //圓圈顏色
    public int textColor;
    public float progressTextWidth;//进度文字宽度
    public int progress = 80;
    public float loadingTextWidth;
    public String progressText;
    public float textHeight;
    public float textSize;
    public String loadingText = "上传图片中";
    public int centerX;
    public int centerY;
    public float circleRadius;//圆的半径


    public AttendanceProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAttributes(context, attributeSet);
        initPaints();
    }

    //dp转换为px/
    public final int dpToPx(int dp) {
        // Adds 0.5 away from zero before the int cast truncates, so the result rounds to the
        // nearest pixel; 12 dp at density 2.625 gives 31.5 + 0.5 = 32 px.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + (dp >= 0 ? 0.5f : -0.5f));
    }

    public final void loadAttributes(Context context, AttributeSet attrs) {
        // The default style attribute and resource are both 0, so only the XML attributes and
        // theme values apply; the fallback sizes passed to getDimension below are raw pixels, not
        // dp.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.attendanceProgressBar, 0, 0);
        //圆的直径
        circleDiameter = typedArray.getDimension(StyleableAttrs.attendanceProgressBarCircleDiameter, 80);
        //圆弧的宽度
        strokeWidth = typedArray.getDimension(StyleableAttrs.attendanceProgressBarStrokeWidth, 10);
        //圆圈背景颜色
        trackColor = typedArray.getColor(StyleableAttrs.attendanceProgressBarTrackColor, Color.WHITE);
        //圆弧颜色
        progressColor = typedArray.getColor(StyleableAttrs.attendanceProgressBarProgressColor, Color.WHITE);
        //中心文字颜色
        textColor = typedArray.getColor(StyleableAttrs.attendanceProgressBarTextColor, Color.BLACK);
        //中心文字大小
        textSize = typedArray.getDimension(StyleableAttrs.attendanceProgressBarTextSize, 80);
        // Must come after the last read, because the recycled TypedArray goes back to a shared
        // pool and may not be used again.
        typedArray.recycle();
        // A STROKE circle is centered on its radius, so adding half the stroke puts the stroke's
        // inner edge at half the diameter; with the defaults of 80 and 10 px the radius is 45 and
        // the ring spans 40 to 50 px from the center.
        circleRadius = circleDiameter / 2 + strokeWidth / 2;
    }

    public final void initPaints() {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        //计算出文字的高度和宽度
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // ascent is negative, so descent minus ascent is the full line height, rounded up to whole
        // pixels; it is used only to place the two text lines.
        textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        // Cached here because the loading text changes only through setLoadingText, which measures
        // it again.
        loadingTextWidth = textPaint.measureText(loadingText, 0, loadingText.length());
    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * Centers the ring and arc in the current view size. The percentage is drawn about 12 dp above
     * the middle and the loading text about 12 dp below it, each shifted left by half its width so
     * it sits horizontally centered.
     */
    @Override
    public void onDraw(Canvas canvas) {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        //画不动的部分圆
        canvas.drawCircle(centerX, centerY, circleRadius, trackPaint);

        // The arc's bounding square equals the track circle's, so right and bottom work out to
        // centerX + radius and centerY + radius.
        RectF rectF = new RectF();
        rectF.left = centerX - circleRadius;
        rectF.top = centerY - circleRadius;
        rectF.right = centerX - circleRadius + circleRadius * 2;
        rectF.bottom = centerY - circleRadius + circleRadius * 2;
        // -90 degrees is twelve o'clock and a positive sweep runs clockwise; the float cast avoids
        // integer division, so progress 80 of 100 sweeps 288 degrees instead of 0.
        canvas.drawArc(rectF, -90, ((float) progress / maxProgress) * 360, false, progressPaint);
        //画文本
        progressTextWidth = textPaint.measureText(progressText, 0, progressText.length());
        //画中间的百分比
        canvas.drawText(progressText, centerX - progressTextWidth / 2.0f, centerY + textHeight / 2.0f - dpToPx(12), textPaint);
        //画中间提示语言
        canvas.drawText(loadingText, centerX - loadingTextWidth / 2.0f, centerY + textHeight / 4.0f + dpToPx(12), textPaint);
    }

    /**
     * 设置进度
     * 刷新界面调用postInvalidate()能在非UI线程刷新
     */
    public void setProgress(int progress) {
//将当前的进度算成百分比
        this.progress = progress;
        // Only this method sets progressText, which onDraw measures on every draw.
        this.progressText = String.valueOf(progress) + "%";
        postInvalidate();
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
        loadingTextWidth = textPaint.measureText(loadingText, 0, loadingText.length());
        // Uses plain invalidate, so unlike setProgress this must be called on the UI thread.
        invalidate();
    }
}
