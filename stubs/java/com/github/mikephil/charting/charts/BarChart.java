/* Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, PhilJay), which is not on Maven Central:
 * BarChart (with the BarLineChartBase parts the app uses): axes, grid, bars and values drawn on a Canvas.
 * setScaleMinima(scaleX, scaleY) shows the first 1/scaleX of the x range (no touch zoom or scroll here). */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends Chart<BarData> {

    protected YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean mDrawGridBackground = false;
    /**
     * The scale, highlight and fit-bars flags are stored but never read by this stub.
     * MPAndroidChart uses the scale flags for pinch zoom, the highlight flags to pick what a drag
     * or tap highlights, and fit bars to pad the x range.
     */
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mHighlightFullBarEnabled = false;
    private boolean mFitBars = false;
    private boolean mDrawValueAboveBar = true;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mXMin;
    private float mXMax;
    private float mYMin;
    private float mYMax;
    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    {
        // runs after the fields above, once the Chart constructor is done
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setScaleMinima(float scaleX, float scaleY) {
        mScaleX = Math.max(1f, scaleX);
        mScaleY = Math.max(1f, scaleY);
        invalidate();
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }

    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundPaint.setColor(color);
    }

    public float getHighestVisibleX() {
        return mXMin + (mXMax - mXMin) / mScaleX;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        calcMinMax();
        invalidate();
    }

    /** Axis ranges from the data, unless the axis has its own minimum or maximum. */
    private void calcMinMax() {
        float dataXMin = Float.MAX_VALUE;
        float dataXMax = -Float.MAX_VALUE;
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float x = set.getEntryForIndex(i).getX();
                dataXMin = Math.min(dataXMin, x);
                dataXMax = Math.max(dataXMax, x);
            }
        }
        if (dataXMin > dataXMax) {
            dataXMin = 0f;
            dataXMax = 0f;
        }
        // Half a bar width is added at both x ends whether or not setFitBars(true) was called.
        // MPAndroidChart adds this padding only when fit bars is on. For example, bars at x 0 to 6
        // with width 0.8 give a range of -0.4 to 6.4 here in every case.
        float half = mData.getBarWidth() / 2f;
        mXMin = mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum() : dataXMin - half;
        mXMax = mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum() : dataXMax + half;
        if (mXMax <= mXMin) {
            mXMax = mXMin + 1f;
        }
        float dataYMin = mData.getEntryCount() == 0 ? 0f : Math.min(0f, mData.getYMin());
        float dataYMax = mData.getEntryCount() == 0 ? 0f : mData.getYMax();
        mYMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : dataYMin;
        float range = Math.max(dataYMax - mYMin, 0f);
        // The top headroom is fixed at a tenth of the range in this stub. MPAndroidChart takes it
        // from the axis's space-top percentage, which defaults to ten, so a changed setSpaceTop
        // has no effect here.
        mYMax = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaximum() : dataYMax + range * 0.1f;
        if (mYMax <= mYMin) {
            mYMax = mYMin + 1f;
        }
        mYMax = mYMin + (mYMax - mYMin) / mScaleY;
    }

    /** A round step between y labels, about labelCount of them over the range. */
    private float yStep() {
        float raw = (mYMax - mYMin) / Math.max(1, mAxisLeft.getLabelCount() - 1);
        if (mAxisLeft.isGranularityEnabled()) {
            raw = Math.max(raw, mAxisLeft.getGranularity());
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double step = normalized > 5 ? 10 : normalized > 2 ? 5 : normalized > 1 ? 2 : 1;
        return (float) (step * magnitude);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        calcMinMax();
        float step = yStep();
        List<Float> yLabels = new ArrayList<>();
        for (double v = Math.ceil(mYMin / step) * step; v <= mYMax + step / 1000f; v += step) {
            yLabels.add((float) v);
        }

        mLabelPaint.setTextSize(mAxisLeft.getTextSize());
        mLabelPaint.setTypeface(mAxisLeft.getTypeface());
        float leftLabelWidth = 0f;
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()
                && mAxisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            for (float v : yLabels) {
                leftLabelWidth = Math.max(leftLabelWidth, mLabelPaint.measureText(mAxisLeft.getFormattedLabel(v)));
            }
            leftLabelWidth += Utils.convertDpToPixel(mAxisLeft.getXOffset());
        }
        // An enabled right axis only reserves the width of the left labels and draws its axis
        // line. It gets no labels, grid or range of its own, unlike MPAndroidChart, which lays out
        // and labels the right axis from its own settings.
        float rightLabelWidth = mAxisRight.isEnabled() ? leftLabelWidth : 0f;
        mLabelPaint.setTextSize(mXAxis.getTextSize());
        float xLabelHeight = mXAxis.isEnabled()
                ? Utils.calcTextHeight(mLabelPaint, "Q") + Utils.convertDpToPixel(mXAxis.getYOffset()) * 2 : 0f;
        boolean xBottom = mXAxis.getPosition() != XAxis.XAxisPosition.TOP
                && mXAxis.getPosition() != XAxis.XAxisPosition.TOP_INSIDE;
        float base = Utils.convertDpToPixel(5f);
        float left = mExtraLeftOffset + base + leftLabelWidth;
        float right = mExtraRightOffset + base + rightLabelWidth;
        float top = mExtraTopOffset + base + (xBottom ? 0f : xLabelHeight);
        float bottom = mExtraBottomOffset + base + (xBottom ? xLabelHeight : 0f) + getLegendHeight();
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        RectF content = mViewPortHandler.getContentRect();
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        float visibleXMax = getHighestVisibleX();
        float xScale = content.width() / (visibleXMax - mXMin);
        float yScale = content.height() / (mYMax - mYMin);

        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }

        // y grid lines and labels
        mLabelPaint.setTextSize(mAxisLeft.getTextSize());
        mLabelPaint.setColor(mAxisLeft.getTextColor());
        mLabelPaint.setTypeface(mAxisLeft.getTypeface());
        mLabelPaint.setTextAlign(Paint.Align.RIGHT);
        float labelHalf = Utils.calcTextHeight(mLabelPaint, "A") / 2f;
        for (float v : yLabels) {
            float y = content.bottom - (v - mYMin) * yScale;
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                mAxisPaint.setColor(mAxisLeft.getGridColor());
                mAxisPaint.setStrokeWidth(mAxisLeft.getGridLineWidth());
                canvas.drawLine(content.left, y, content.right, y, mAxisPaint);
            }
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
                boolean outside = mAxisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
                mLabelPaint.setTextAlign(outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = outside ? content.left - Utils.convertDpToPixel(mAxisLeft.getXOffset())
                        : content.left + Utils.convertDpToPixel(mAxisLeft.getXOffset());
                canvas.drawText(mAxisLeft.getFormattedLabel(v), x, y + labelHalf, mLabelPaint);
            }
        }
        if (mAxisLeft.isDrawZeroLineEnabled() && mYMin <= 0 && mYMax >= 0) {
            mAxisPaint.setColor(mAxisLeft.getZeroLineColor());
            mAxisPaint.setStrokeWidth(1f);
            float y = content.bottom + mYMin * yScale;
            canvas.drawLine(content.left, y, content.right, y, mAxisPaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mAxisPaint.setColor(mAxisLeft.getAxisLineColor());
            mAxisPaint.setStrokeWidth(mAxisLeft.getAxisLineWidth());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, mAxisPaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            mAxisPaint.setColor(mAxisRight.getAxisLineColor());
            mAxisPaint.setStrokeWidth(mAxisRight.getAxisLineWidth());
            canvas.drawLine(content.right, content.top, content.right, content.bottom, mAxisPaint);
        }

        // x labels and grid lines
        if (mXAxis.isEnabled()) {
            float xStep = mXAxis.isGranularityEnabled() ? mXAxis.getGranularity() : 1f;
            float span = visibleXMax - mXMin;
            while (span / xStep > mXAxis.getLabelCount() * 4) {
                xStep *= 2f;
            }
            mLabelPaint.setTextSize(mXAxis.getTextSize());
            mLabelPaint.setColor(mXAxis.getTextColor());
            mLabelPaint.setTypeface(mXAxis.getTypeface());
            mLabelPaint.setTextAlign(Paint.Align.CENTER);
            float textHeight = Utils.calcTextHeight(mLabelPaint, "Q");
            float yOffset = Utils.convertDpToPixel(mXAxis.getYOffset());
            float labelY = xBottom ? content.bottom + yOffset + textHeight : content.top - yOffset;
            float shift = mXAxis.isCenterAxisLabelsEnabled() ? xStep / 2f : 0f;
            // centred labels sit half a step right of their value, so one step before the first is drawn too
            double first = Math.ceil(mXMin / xStep) * xStep - (shift > 0f ? xStep : 0f);
            for (double v = first; v <= visibleXMax + xStep / 1000f; v += xStep) {
                float x = content.left + ((float) v + shift - mXMin) * xScale;
                if (x < content.left - 1 || x > content.right + 1) {
                    continue;
                }
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mAxisPaint.setColor(mXAxis.getGridColor());
                    mAxisPaint.setStrokeWidth(mXAxis.getGridLineWidth());
                    canvas.drawLine(x, content.top, x, content.bottom, mAxisPaint);
                }
                if (mXAxis.isDrawLabelsEnabled()) {
                    canvas.drawText(mXAxis.getFormattedLabel((float) v), x, labelY, mLabelPaint);
                }
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                mAxisPaint.setColor(mXAxis.getAxisLineColor());
                mAxisPaint.setStrokeWidth(mXAxis.getAxisLineWidth());
                float y = xBottom ? content.bottom : content.top;
                canvas.drawLine(content.left, y, content.right, y, mAxisPaint);
            }
        }

        // bars and their values
        canvas.save();
        canvas.clipRect(content.left, content.top - content.height(), content.right, content.bottom);
        float half = mData.getBarWidth() / 2f;
        float zeroY = content.bottom - (Math.max(0f, mYMin) - mYMin) * yScale;
        for (IBarDataSet set : mData.getDataSets()) {
            mValuePaint.setTextSize(Utils.convertDpToPixel(set.getValueTextSize()));
            mValuePaint.setTypeface(set.getValueTypeface());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float l = content.left + (e.getX() - half - mXMin) * xScale;
                float r = content.left + (e.getX() + half - mXMin) * xScale;
                float t = content.bottom - (Math.min(e.getY(), mYMax) - mYMin) * yScale;
                if (r < content.left || l > content.right) {
                    continue;
                }
                mBarPaint.setColor(set.getColor(i));
                canvas.drawRect(l, Math.min(t, zeroY), r, Math.max(t, zeroY), mBarPaint);
                if (set.isDrawValuesEnabled()) {
                    mValuePaint.setColor(set.getValueTextColor(i));
                    float gap = Utils.convertDpToPixel(4.5f);
                    float y = mDrawValueAboveBar ? t - gap : t + gap + Utils.calcTextHeight(mValuePaint, "8");
                    canvas.drawText(set.getValueFormatter().getBarLabel(e), (l + r) / 2f, y, mValuePaint);
                }
            }
        }
        canvas.restore();

        if (mLegend.isEnabled()) {
            List<String> labels = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();
            for (IBarDataSet set : mData.getDataSets()) {
                labels.add(set.getLabel());
                colors.add(set.getColor());
            }
            drawLegend(canvas, labels, colors);
        }
    }
}
