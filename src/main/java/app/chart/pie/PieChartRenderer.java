/*
 * Replaces the library pie renderer's value pass so slice values and entry labels are drawn either
 * in the middle of the ring or outside it on a two-segment leader line. drawValues walks every
 * entry of every data set with one running index into the chart's flattened angle arrays, derives
 * each slice's mid angle and picks inside or outside placement per data set. Outside labels are
 * split by side, and findNearestLabel reads per-side arrays filled earlier in the same data set to
 * push a crowded label up on the left or down on the right.
 */
package app.chart.pie;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 饼状图渲染所有组件的类
 */
public class PieChartRenderer extends com.github.mikephil.charting.renderer.PieChartRenderer {

    /**
     * 标签画笔
     */
    public Paint labelPaint = new Paint();

    /**
     * 测试样本
     */
    public String sampleText = "2.0%";

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    public void drawValues(Canvas c) {
        MPPointF center = mChart.getCenterCircleBox();
        // 饼状图半径
        float r = mChart.getRadius();

        float rotationAngle = mChart.getRotationAngle();

        float[] drawAngles = mChart.getDrawAngles();
        float[] absoluteAngles = mChart.getAbsoluteAngles();

        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();

        // 圆环宽度的一半
        float ringHalfWidth = (r - mChart.getHoleRadius() * r / 100f) / 2f;
        // 中心空白处的半径
        float holeRadiusPercent = mChart.getHoleRadius() / 100.f;
        // 标签半径的偏移量
        float labelRadiusOffset = r / 10f * 3.6f;

        // With a hole, labels sit halfway across the ring instead of 36% of the radius in from the
        // rim: r = 100 and a hole of 50 give an offset of 25 and a label radius of 75, while
        // without a hole the label radius is 64.
        if (mChart.isDrawHoleEnabled()) {
            // 重新计算标签半径的偏移量
            labelRadiusOffset = (r - (r * holeRadiusPercent)) / 2f;

            if (!mChart.isDrawSlicesUnderHoleEnabled() && mChart.isDrawRoundedSlicesEnabled()) {
                // Treats half the ring width as an arc length at radius r and turns it into
                // degrees (arc × 360 / circumference); with r = 100 and a 50% hole this adds 25 ×
                // 360 / 628.3 ≈ 14.3° to the label rotation.
                rotationAngle += ringHalfWidth * 360 / (Math.PI * 2 * r);
            }
        }
        // 标签所在的半径
        float labelRadius = r - labelRadiusOffset;

        PieData chartData = mChart.getData();
        List<IPieDataSet> dataSets = chartData.getDataSets();

        // Sum of all y values across data sets; the percentage below divides by it, so a total of
        // zero yields NaN or infinite percentages.
        float yValueSum = chartData.getYValueSum();

        boolean drawEntryLabels = mChart.isDrawEntryLabelsEnabled();

        c.save();

        // 饼状图与标签之间的间距
        float labelPadding = Utils.convertDpToPixel(5.f);

        // 绘制索引
        int index = 0;

        // index is not reset per data set: drawAngles and absoluteAngles hold one slot per entry
        // across all data sets, so it counts entries globally while entryIndex counts within this
        // set.
        for (int dataSetIndex = 0; dataSetIndex < dataSets.size(); dataSetIndex++) {

            IPieDataSet dataSet = dataSets.get(dataSetIndex);

            boolean drawValues = dataSet.isDrawValuesEnabled();

            // A data set with neither values nor entry labels enabled draws nothing, not even its
            // icons.
            if (!drawValues && !drawEntryLabels)
                continue;

            PieDataSet.ValuePosition xValuePosition = dataSet.getXValuePosition();
            PieDataSet.ValuePosition yValuePosition = dataSet.getYValuePosition();

            applyValueTextStyle(dataSet);
            Rect bounds = new Rect();
            // The height of sampleText under this set's value text style fixes labelSize, the
            // vertical step used to separate crowded outside labels; larger text spreads them
            // further.
            mValuePaint.getTextBounds(sampleText, 0, sampleText.length(), bounds);
            mValuePaint.setColor(dataSet.getColor(dataSetIndex));

            // 标签文字大小
            int labelSize = (int) (bounds.height() * 1.4f);
            // Height of "Q" plus 4dp: the drop from a value to its entry label when both are
            // shown, and half of it shifts a lone value or label.
            float lineHeight = Utils.calcTextHeight(mValuePaint, "Q") + Utils.convertDpToPixel(4f);

            ValueFormatter formatter = dataSet.getValueFormatter();
            int entryCount = dataSet.getEntryCount();

            mValueLinePaint.setColor(dataSet.getValueLineColor());
            mValueLinePaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getValueLineWidth()));

            // 饼状图默认间距
            final float sliceSpace = getSliceSpace(dataSet);

            // Pooled copy converted from dp to pixels; it goes back to the pool after this data
            // set's entries, so it must not be kept past the loop.
            MPPointF iconsOffset = MPPointF.getInstance(dataSet.getIconsOffset());
            iconsOffset.x = Utils.convertDpToPixel(iconsOffset.x);
            iconsOffset.y = Utils.convertDpToPixel(iconsOffset.y);

            // Row 0 holds each label's y before collision shifting, row 1 its final y. Slots stay
            // 0 until written and findNearestLabel ignores zeros, so only labels placed earlier on
            // the same side of this data set are compared.
            float[][] leftPosition = new float[2][entryCount];
            float[][] rightPosition = new float[2][entryCount];

            for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                PieEntry entry = dataSet.getEntryForIndex(entryIndex);

                // Mid angle of the slice in degrees: rotation plus the slice's start angle plus
                // half its sweep, after removing half the gap that sliceSpace takes at labelRadius
                // (0.017453292 is π/180). E.g. rotation 270, a first slice of 90° and no gap give
                // 270 + 45 = 315; phaseX scales the start and phaseY the whole offset while
                // animating.
                float transformedAngle = rotationAngle + ((index == 0 ?
                        0f :
                        absoluteAngles[index - 1] * phaseX) + (drawAngles[index] - sliceSpace / (labelRadius * 0.017453292f) / 2f) / 2f) * phaseY;

                float value;
                // In percent mode an entry of 30 out of a total of 120 becomes 25 before reaching
                // the formatter.
                if (mChart.isUsePercentValuesEnabled()) {
                    value = (entry.getY() / yValueSum) * 100f;
                } else {
                    value = entry.getY();
                }

                String formattedValue = formatter.getPieLabel(value, entry);
                String entryLabel = entry.getLabel();
                float x = (float) Math.cos(transformedAngle * 0.017453292f);
                float y = (float) Math.sin(transformedAngle * 0.017453292f);

                // The X position setting governs entry labels and the Y setting governs values,
                // each only when that kind of text is enabled, so a value and its label can end up
                // on different placements.
                boolean isXValuePositionOutside = drawEntryLabels && xValuePosition == PieDataSet.ValuePosition.OUTSIDE_SLICE;
                boolean isYValuePositionOutside = drawValues && yValuePosition == PieDataSet.ValuePosition.OUTSIDE_SLICE;
                boolean isXValuePositionInside = drawEntryLabels && xValuePosition == PieDataSet.ValuePosition.INSIDE_SLICE;
                boolean isYValuePositionInside = drawValues && yValuePosition == PieDataSet.ValuePosition.INSIDE_SLICE;

                if (isXValuePositionOutside || isYValuePositionOutside) {

                    float valueLinePart1Length = dataSet.getValueLinePart1Length();
                    float valueLinePart2Length = dataSet.getValueLinePart2Length();
                    float valueLinePart1OffsetPercentage = dataSet.getValueLinePart1OffsetPercentage() / 100.f;
                    float valueLineVariableLength = valueLinePart2Length * labelRadius;
                    float Part1InnerRadius, tempX, tempY, value1, value2;

                    if (mChart.isDrawHoleEnabled()) {
                        // 中间圆的半径
                        float innerRadius = r * holeRadiusPercent;
                        // The leader line starts a fraction of the way across the ring from the
                        // hole edge: r = 100, a 50% hole and a 75% offset give 50 + 50 × 0.75 =
                        // 87.5.
                        Part1InnerRadius = innerRadius + ((r - innerRadius) * valueLinePart1OffsetPercentage);
                    } else {
                        Part1InnerRadius = r * valueLinePart1OffsetPercentage;
                    }

                    float value1LineMargin = 0;
                    if (dataSet.isValueLineVariableLength()) {
                        // Scales the horizontal segment by |sin| of the angle, so it nearly
                        // vanishes for labels at the far left and right and is full length at the
                        // top and bottom.
                        value1LineMargin = valueLineVariableLength * (float) Math.abs(Math.sin(transformedAngle * 0.017453292f));
                    } else {
                        value1LineMargin = valueLineVariableLength;
                    }

                    float line1X = Part1InnerRadius * x + center.x;
                    float line1Y = Part1InnerRadius * y + center.y;

                    // The elbow lies part1Length × labelRadius beyond labelRadius, e.g. 75 × (0.4
                    // + 1) = 105.
                    float value1LineRadius = labelRadius * (valueLinePart1Length + 1);
                    tempX = value1LineRadius * x + center.x;
                    tempY = value1LineRadius * y + center.y;

                    // 标签所在的角度
                    double angle1 = transformedAngle % 360.0;

                    // Angles from 90° to 270° have a non-positive cosine and so fall on the left:
                    // text is right-aligned and the level segment runs leftward; the else branch
                    // mirrors this on the right.
                    if (angle1 >= 90 && angle1 <= 270) {
                        value = tempX - value1LineMargin;

                        // The nearest earlier left label is found by its unshifted y; if closer
                        // than labelSize + lineHeight, this label moves labelSize above that
                        // label's final y. E.g. labelSize 28, lineHeight 24, neighbour at 400,
                        // tempY 420: distance 20 < 52, so tempY becomes 372. The unshifted y is
                        // stored first, the shifted one after.
                        float[] nearbyLabel = findNearestLabel(leftPosition, tempY);
                        leftPosition[0][entryIndex] = tempY;
                        if (nearbyLabel[0] != 0) {
                            float dist = Math.abs(nearbyLabel[0] - tempY);
                            if (dist < labelSize + lineHeight) {
                                tempY = nearbyLabel[1] - labelSize;
                            }
                        }

                        // value1 equals the segment end; the text anchor value2 sits labelPadding
                        // beyond it on the outer side.
                        value1 = tempX - value1LineMargin;
                        mValuePaint.setTextAlign(Paint.Align.RIGHT);
                        if (isXValuePositionOutside) {
                            mEntryLabelsPaint.setTextAlign(Paint.Align.RIGHT);
                        }

                        // 标签
                        value2 = value1 - labelPadding;

                        leftPosition[1][entryIndex] = tempY;
                    } else {
                        value = tempX + value1LineMargin;

                        // Mirror of the left case, except a crowded label moves labelSize below
                        // its neighbour's final y, so right-side labels stack downward.
                        float[] nearbyLabel = findNearestLabel(rightPosition, tempY);
                        rightPosition[0][entryIndex] = tempY;
                        if (nearbyLabel[0] != 0) {
                            float dist = Math.abs(nearbyLabel[0] - tempY);
                            if (dist < labelSize + lineHeight) {
                                tempY = nearbyLabel[1] + labelSize;
                            }
                        }

                        value1 = tempX + value1LineMargin;
                        mValuePaint.setTextAlign(Paint.Align.LEFT);
                        if (isXValuePositionOutside) {
                            mEntryLabelsPaint.setTextAlign(Paint.Align.LEFT);
                        }

                        // 标签
                        value2 = value1 + labelPadding;


                        rightPosition[1][entryIndex] = tempY;
                    }

                    // Both leader segments are skipped when the line color equals this constant;
                    // the text is still drawn.
                    if (dataSet.getValueLineColor() != 1122867) {
                        if (dataSet.isUsingSliceColorAsValueLineColor()) {
                            mValueLinePaint.setColor(dataSet.getColor(entryIndex));
                        }

                        // Runs from the ring to the elbow, which already follows any collision
                        // shift of tempY, then level to the segment end.
                        c.drawLine(line1X, line1Y, tempX, tempY, mValueLinePaint);
                        c.drawLine(tempX, tempY, value, tempY, mValueLinePaint);
                    }

                    // 绘制标签和值
                    if (isXValuePositionOutside && isYValuePositionOutside) {
                        // With both texts outside, the value sits at tempY and the entry label one
                        // lineHeight lower; a lone text is shifted down half a lineHeight instead.
                        drawValue(c, formattedValue, value2, tempY, dataSet.getValueTextColor(entryIndex));

                        // chartData.getEntryCount() counts entries of all data sets; a null entry
                        // label is skipped.
                        if (entryIndex < chartData.getEntryCount() && entryLabel != null) {
                            drawEntryLabel(c, entryLabel, value2, tempY + lineHeight);
                        }

                    } else if (isXValuePositionOutside) {
                        if (entryIndex < chartData.getEntryCount() && entryLabel != null) {
                            drawEntryLabel(c, entryLabel, value2, tempY + lineHeight / 2f);
                        }
                    } else if (isYValuePositionOutside) {
                        drawValue(c, formattedValue, value2, tempY + lineHeight / 2f, dataSet.getValueTextColor(entryIndex));
                    }
                }

                if (isXValuePositionInside || isYValuePositionInside) {
                    // 绘制中间的标签
                    float tempX, tempY;
                    // Inside texts sit on labelRadius, centered, using the same vertical stacking
                    // as outside ones but with no collision handling.
                    tempX = labelRadius * x + center.x;
                    tempY = labelRadius * y + center.y;

                    mValuePaint.setTextAlign(Paint.Align.CENTER);
                    mEntryLabelsPaint.setTextAlign(Paint.Align.CENTER);

                    if (isXValuePositionInside && isYValuePositionInside) {
                        drawValue(c, formattedValue, tempX, tempY, dataSet.getValueTextColor(entryIndex));

                        if (entryIndex < chartData.getEntryCount() && entryLabel != null) {
                            drawEntryLabel(c, entryLabel, tempX, tempY + lineHeight);
                        }
                    } else if (isXValuePositionInside) {
                        if (entryIndex < chartData.getEntryCount() && entryLabel != null) {
                            drawEntryLabel(c, entryLabel, tempX, tempY + lineHeight / 2f);
                        }
                    } else if (isYValuePositionInside) {
                        drawValue(c, formattedValue, tempX, tempY + lineHeight / 2f, dataSet.getValueTextColor(entryIndex));
                    }
                }

                if (entry.getIcon() != null && dataSet.isDrawIconsEnabled()) {
                    Drawable icon = entry.getIcon();

                    value = labelRadius + iconsOffset.y;

                    float iconClickPosX = value * x + center.x;
                    float iconClickPosY = value * y + center.y + iconsOffset.x;

                    Utils.drawImage(c, icon,
                            (int) iconClickPosX,
                            (int) iconClickPosY,
                            icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

                }
                // Advances for every entry, drawn or not, to stay in step with the angle arrays.
                index++;
            }

            MPPointF.recycleInstance(iconsOffset);
        }
        MPPointF.recycleInstance(center);
        c.restore();
    }

    /**
     * Returns {unshifted y, final y} of the recorded label whose unshifted y is closest to y, or
     * {0, 0} when no slot is filled, which callers detect by testing element 0. Ties keep the
     * earliest slot since the comparison is strict; slots 300 and 420 with y = 400 give distances
     * 100 and 20 and return the pair for 420.
     */
    public final float[] findNearestLabel(float[][] labels, float y) {
        List<Float> distance = new ArrayList<>();
        List<Float> posY = new ArrayList<>();
        List<Float> labelPos = new ArrayList<>();

        float[] result = new float[2];

        for (int i = 0; i < labels[0].length; i++) {
            if (labels[0][i] != 0) {
                distance.add(Math.abs(labels[0][i] - y));
                posY.add(labels[0][i]);
                labelPos.add(labels[1][i]);
            }
        }

        if (distance.size() == 0) return result;

        float min = distance.get(0);
        result[0] = posY.get(0);
        result[1] = labelPos.get(0);

        for (int i = 0; i < distance.size(); i++) {
            if (distance.get(i) < min) {
                min = distance.get(i);
                result[0] = posY.get(i);
                result[1] = labelPos.get(i);
            }
        }

        return result;
    }

}
