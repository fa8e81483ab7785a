/* Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, PhilJay), which is not on Maven Central:
 * PieChartRenderer: draws the slices (drawData), the hole and centre text (drawExtras) and the values and entry
 * labels (drawValues); subclasses may override drawValues and use drawValue / drawEntryLabel. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class PieChartRenderer {

    protected PieChart mChart;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected Paint mRenderPaint;
    protected Paint mValuePaint;
    protected Paint mValueLinePaint;
    protected Paint mEntryLabelsPaint;
    protected Paint mHolePaint;
    protected Paint mCenterTextPaint;

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        this.mChart = chart;
        this.mAnimator = animator;
        this.mViewPortHandler = viewPortHandler;

        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.FILL);

        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setColor(Color.rgb(63, 63, 63));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(Utils.convertDpToPixel(9f));

        mValueLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueLinePaint.setStyle(Paint.Style.STROKE);

        mEntryLabelsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEntryLabelsPaint.setColor(Color.WHITE);
        mEntryLabelsPaint.setTextAlign(Paint.Align.CENTER);
        mEntryLabelsPaint.setTextSize(Utils.convertDpToPixel(13f));

        mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHolePaint.setColor(Color.WHITE);
        mHolePaint.setStyle(Paint.Style.FILL);

        mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    public Paint getPaintCenterText() {
        return mCenterTextPaint;
    }

    public Paint getPaintEntryLabels() {
        return mEntryLabelsPaint;
    }

    /** Text style of the values of the given data set (size given in dp). */
    protected void applyValueTextStyle(IDataSet set) {
        mValuePaint.setTypeface(set.getValueTypeface());
        mValuePaint.setTextSize(Utils.convertDpToPixel(set.getValueTextSize()));
    }

    /** Space between slices in pixels. */
    protected float getSliceSpace(IPieDataSet dataSet) {
        return Utils.convertDpToPixel(dataSet.getSliceSpace());
    }

    /**
     * Slices are drawn here as filled wedges from the centre, and drawExtras then paints the hole
     * over them; the library instead builds each slice as a ring-shaped path and draws it into an
     * offscreen bitmap.
     */
    public void drawData(Canvas c) {
        PieData pieData = mChart.getData();
        if (pieData == null) {
            return;
        }
        RectF circleBox = mChart.getCircleBox();
        float rotationAngle = mChart.getRotationAngle();
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();
        float[] drawAngles = mChart.getDrawAngles();
        int index = 0;
        for (IPieDataSet set : pieData.getDataSets()) {
            float radius = mChart.getRadius();
            float sliceSpace = getSliceSpace(set);
            float spaceAngle = radius <= 0 ? 0f : sliceSpace / (float) (Math.PI / 180.0 * radius);
            float angle = 0f;
            for (int j = 0; j < set.getEntryCount(); j++) {
                if (index >= drawAngles.length) {
                    break;
                }
                float sliceAngle = drawAngles[index];
                if (Math.abs(set.getEntryForIndex(j).getY()) > 0f && sliceAngle > spaceAngle) {
                    mRenderPaint.setColor(set.getColor(j));
                    float start = rotationAngle + (angle + spaceAngle / 2f) * phaseY;
                    float sweep = (sliceAngle - spaceAngle) * phaseY;
                    c.drawArc(circleBox, start, sweep * phaseX, true, mRenderPaint);
                }
                angle += sliceAngle * phaseX;
                index++;
            }
        }
    }

    /** The hole in the middle and the centre text. */
    public void drawExtras(Canvas c) {
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        // The library also draws a translucent ring around the hole and lays the centre text out
        // over several lines; this stub draws only the hole and one centred line of text.
        if (mChart.isDrawHoleEnabled()) {
            float holeRadius = radius * (mChart.getHoleRadius() / 100f);
            c.drawCircle(center.x, center.y, holeRadius, mHolePaint);
        }
        CharSequence centerText = mChart.getCenterText();
        if (mChart.isDrawCenterTextEnabled() && !TextUtils.isEmpty(centerText)) {
            float y = center.y - (mCenterTextPaint.descent() + mCenterTextPaint.ascent()) / 2f;
            c.drawText(centerText.toString(), center.x, y, mCenterTextPaint);
        }
        MPPointF.recycleInstance(center);
    }

    /** Values (and entry labels) at the middle of each slice, halfway across the ring. */
    public void drawValues(Canvas c) {
        PieData data = mChart.getData();
        if (data == null) {
            return;
        }
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        float rotationAngle = mChart.getRotationAngle();
        float[] drawAngles = mChart.getDrawAngles();
        float[] absoluteAngles = mChart.getAbsoluteAngles();
        float labelRadius = mChart.isDrawHoleEnabled()
                ? radius - (radius - radius * mChart.getHoleRadius() / 100f) / 2f
                : radius - radius / 10f * 3.6f;
        float yValueSum = data.getYValueSum();
        boolean drawEntryLabels = mChart.isDrawEntryLabelsEnabled();
        float lineHeight = Utils.calcTextHeight(mValuePaint, "Q") + Utils.convertDpToPixel(4f);
        int index = 0;
        for (IPieDataSet set : data.getDataSets()) {
            boolean drawValues = set.isDrawValuesEnabled();
            applyValueTextStyle(set);
            mValuePaint.setTextAlign(Paint.Align.CENTER);
            // Every value is placed inside its slice here, and the data set's value positions,
            // value-line settings and icon flag are never read; the library draws OUTSIDE_SLICE
            // values on leader lines and draws icons when they are enabled.
            for (int j = 0; j < set.getEntryCount() && index < drawAngles.length; j++) {
                PieEntry entry = set.getEntryForIndex(j);
                float offset = index == 0 ? 0f : absoluteAngles[index - 1];
                float angle = (float) Math.toRadians(rotationAngle + offset + drawAngles[index] / 2f);
                float x = (float) (labelRadius * Math.cos(angle) + center.x);
                float y = (float) (labelRadius * Math.sin(angle) + center.y);
                float value = mChart.isUsePercentValuesEnabled() && yValueSum != 0f
                        ? entry.getY() / yValueSum * 100f : entry.getY();
                if (drawValues) {
                    drawValue(c, set.getValueFormatter().getPieLabel(value, entry), x, y, set.getValueTextColor(j));
                }
                if (drawEntryLabels && entry.getLabel() != null) {
                    drawEntryLabel(c, entry.getLabel(), x, drawValues ? y + lineHeight : y);
                }
                index++;
            }
        }
        MPPointF.recycleInstance(center);
    }

    public void drawValue(Canvas c, String valueText, float x, float y, int color) {
        mValuePaint.setColor(color);
        c.drawText(valueText, x, y, mValuePaint);
    }

    protected void drawEntryLabel(Canvas c, String label, float x, float y) {
        c.drawText(label, x, y, mEntryLabelsPaint);
    }
}
