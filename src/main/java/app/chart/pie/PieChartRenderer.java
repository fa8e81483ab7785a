package app.chart.pie;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import f.g.c.a.c.d_2;
import f.g.c.a.e.m;
import f.g.c.a.e.n;
import f.g.c.a.e.o;
import f.g.c.a.h.b.g_2;
import f.g.c.a.k.i_2;
import f.g.c.a.l.e_2;
import f.g.c.a.l.j_2;

import java.util.ArrayList;
import java.util.List;

/**
 * 饼状图渲染所有组件的类
 */
public class PieChartRenderer extends i_2 {

    /**
     * 标签画笔
     */
    public Paint labelPaint = new Paint();

    /**
     * 测试样本
     */
    public String sampleText = "2.0%";

    public PieChartRenderer(d_2 chart, f.g.c.a.a.a_2 animator, j_2 viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    /**
     * Draws each slice's value and entry labels, with leader lines for outside labels; labels on
     * the same side are pushed apart so close ones do not overlap.
     */
    @Override
    public void e(Canvas c) {
        e_2 center = g.getCenterCircleBox();
        // 饼状图半径
        float r = g.getRadius();

        float rotationAngle = g.getRotationAngle();

        float[] drawAngles = g.getDrawAngles();
        float[] absoluteAngles = g.getAbsoluteAngles();

        float phaseX = b.a();
        float phaseY = b.b();

        // 圆环宽度的一半
        float ringHalfWidth = (r - g.getHoleRadius() * r / 100f) / 2f;
        // 中心空白处的半径
        float holeRadiusPercent = g.getHoleRadius() / 100.f;
        // 标签半径的偏移量
        float labelRadiusOffset = r / 10f * 3.6f;

        // Without this branch labels sit at 0.64 of the radius (r = 100 gives 100 - 36 = 64); with
        // it they sit mid-ring, e.g. 75 for r = 100 and a hole of 50.
        if (g.I()) {
            // 重新计算标签半径的偏移量
            labelRadiusOffset = (r - (r * holeRadiusPercent)) / 2f;

            if (!g.K() && g.J()) {
                // Turns half the ring width from arc length into degrees at radius r: with r = 100
                // and a hole of 50, 25 * 360 / (2π * 100) ≈ 14.3 degrees.
                rotationAngle += ringHalfWidth * 360 / (Math.PI * 2 * r);
            }
        }
        // 标签所在的半径
        float labelRadius = r - labelRadiusOffset;

        m chartData = g.getData();
        List<g_2> dataSets = chartData.g();

        float yValueSum = chartData.y();

        boolean drawEntryLabels = g.H();

        // Paired with c.restore() after all data sets are drawn.
        c.save();

        // 饼状图与标签之间的间距
        float labelPadding = f.g.c.a.l.i_2.e(5.f);

        // 绘制索引
        int index = 0;

        // index counts entries across all data sets, so drawAngles and absoluteAngles are read by
        // overall position, not by entryIndex.
        for (int dataSetIndex = 0; dataSetIndex < dataSets.size(); dataSetIndex++) {

            g_2 dataSet = dataSets.get(dataSetIndex);

            boolean drawValues = dataSet.h0();

            if (!drawValues && !drawEntryLabels)
                continue;

            n.a_2 xValuePosition = dataSet.K();
            n.a_2 yValuePosition = dataSet.S();

            a(dataSet);
            Rect bounds = new Rect();
            // labelSize is 1.4 times the height of sampleText in the current text paint, so it
            // follows the text size set just above.
            f_4.getTextBounds(sampleText, 0, sampleText.length(), bounds);
            f_4.setColor(dataSet.H(dataSetIndex));

            // 标签文字大小
            int labelSize = (int) (bounds.height() * 1.4f);
            // Height of "Q" plus 4 dp; a second text line is drawn one lineHeight lower, a single
            // line half a lineHeight lower.
            float lineHeight = f.g.c.a.l.i_2.a(f_4, "Q") + f.g.c.a.l.i_2.e(4f);

            f.g.c.a.f.d_2 formatter = dataSet.A();
            int entryCount = dataSet.n0();

            j.setColor(dataSet.F());
            j.setStrokeWidth(f.g.c.a.l.i_2.e(dataSet.I()));

            // 饼状图默认间距
            final float sliceSpace = r(dataSet);

            e_2 iconsOffset = e_2.d(dataSet.o0());
            iconsOffset.e = f.g.c.a.l.i_2.e(iconsOffset.e);
            iconsOffset.f_4 = f.g.c.a.l.i_2.e(iconsOffset.f_4);

            // Row 0 keeps each placed label's unshifted y, row 1 its y after shifting; 0 means no
            // label yet, since new arrays are zero-filled.
            float[][] leftPosition = new float[2][entryCount];
            float[][] rightPosition = new float[2][entryCount];

            for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                o entry = dataSet.D(entryIndex);

                // Angle at the middle of the slice, less half the slice spacing turned into
                // degrees at labelRadius (0.017453292 is π/180), scaled by the animation phases.
                float transformedAngle = rotationAngle + ((index == 0 ?
                        0f :
                        absoluteAngles[index - 1] * phaseX) + (drawAngles[index] - sliceSpace / (labelRadius * 0.017453292f) / 2f) / 2f) * phaseY;

                float value;
                // For example, an entry of 25 out of a sum of 200 becomes 12.5.
                if (g.L()) {
                    value = (entry.D() / yValueSum) * 100f;
                } else {
                    value = entry.D();
                }

                String formattedValue = formatter.getPieLabel(value, entry);
                String entryLabel = entry.I();
                float x = (float) Math.cos(transformedAngle * 0.017453292f);
                float y = (float) Math.sin(transformedAngle * 0.017453292f);

                boolean isXValuePositionOutside = drawEntryLabels && xValuePosition == n.a_2.OUTSIDE_SLICE;
                boolean isYValuePositionOutside = drawValues && yValuePosition == n.a_2.OUTSIDE_SLICE;
                boolean isXValuePositionInside = drawEntryLabels && xValuePosition == n.a_2.INSIDE_SLICE;
                boolean isYValuePositionInside = drawValues && yValuePosition == n.a_2.INSIDE_SLICE;

                if (isXValuePositionOutside || isYValuePositionOutside) {

                    float valueLinePart1Length = dataSet.J();
                    float valueLinePart2Length = dataSet.X();
                    float valueLinePart1OffsetPercentage = dataSet.f0() / 100.f;
                    float valueLineVariableLength = valueLinePart2Length * labelRadius;
                    float Part1InnerRadius, tempX, tempY, value1, value2;

                    if (this.g.I()) {
                        // 中间圆的半径
                        float innerRadius = r * holeRadiusPercent;
                        // Example: r = 100, a hole of 50 and an offset of 75 start the line at 50
                        // + 50 * 0.75 = 87.5.
                        Part1InnerRadius = innerRadius + ((r - innerRadius) * valueLinePart1OffsetPercentage);
                    } else {
                        Part1InnerRadius = r * valueLinePart1OffsetPercentage;
                    }

                    float value1LineMargin = 0;
                    if (dataSet.U()) {
                        // The horizontal segment is full length at 90 and 270 degrees and shrinks
                        // to zero at 0 and 180.
                        value1LineMargin = valueLineVariableLength * (float) Math.abs(Math.sin(transformedAngle * 0.017453292f));
                    } else {
                        value1LineMargin = valueLineVariableLength;
                    }

                    float line1X = Part1InnerRadius * x + center.e;
                    float line1Y = Part1InnerRadius * y + center.f_4;

                    float value1LineRadius = labelRadius * (valueLinePart1Length + 1);
                    tempX = value1LineRadius * x + center.e;
                    tempY = value1LineRadius * y + center.f_4;

                    // 标签所在的角度
                    double angle1 = transformedAngle % 360.0;

                    // Angles 90 to 270 are the left half, where text is right-aligned and ends
                    // before the line end; all other angles use left-aligned text on the right.
                    if (angle1 >= 90 && angle1 <= 270) {
                        // From here value holds the x where the horizontal segment ends; the
                        // percentage was already turned into formattedValue.
                        value = tempX - value1LineMargin;

                        float[] nearbyLabel = findNearestLabel(leftPosition, tempY);
                        leftPosition[0][entryIndex] = tempY;
                        if (nearbyLabel[0] != 0) {
                            float dist = Math.abs(nearbyLabel[0] - tempY);
                            // Within labelSize + lineHeight of the nearest earlier label, this
                            // label moves one labelSize above that label's final y; on the right
                            // side it moves below.
                            if (dist < labelSize + lineHeight) {
                                tempY = nearbyLabel[1] - labelSize;
                            }
                        }

                        value1 = tempX - value1LineMargin;
                        f_4.setTextAlign(Paint.Align.RIGHT);
                        if (isXValuePositionOutside) {
                            labelPaint.setTextAlign(Paint.Align.RIGHT);
                        }

                        // 标签
                        value2 = value1 - labelPadding;

                        leftPosition[1][entryIndex] = tempY;
                    } else {
                        value = tempX + value1LineMargin;

                        float[] nearbyLabel = findNearestLabel(rightPosition, tempY);
                        rightPosition[0][entryIndex] = tempY;
                        if (nearbyLabel[0] != 0) {
                            float dist = Math.abs(nearbyLabel[0] - tempY);
                            if (dist < labelSize + lineHeight) {
                                tempY = nearbyLabel[1] + labelSize;
                            }
                        }

                        value1 = tempX + value1LineMargin;
                        f_4.setTextAlign(Paint.Align.LEFT);
                        if (isXValuePositionOutside) {
                            labelPaint.setTextAlign(Paint.Align.LEFT);
                        }

                        // 标签
                        value2 = value1 + labelPadding;


                        rightPosition[1][entryIndex] = tempY;
                    }

                    if (dataSet.F() != 1122867) {
                        if (dataSet.a0()) {
                            j.setColor(dataSet.H(entryIndex));
                        }

                        // The bend point may have been shifted vertically, so the first segment
                        // can slant while the second stays horizontal.
                        c.drawLine(line1X, line1Y, tempX, tempY, j);
                        c.drawLine(tempX, tempY, value, tempY, j);
                    }

                    // 绘制标签和值
                    if (isXValuePositionOutside && isYValuePositionOutside) {
                        m(c, formattedValue, value2, tempY, dataSet.Q(entryIndex));

                        if (entryIndex < chartData.h() && entryLabel != null) {
                            k(c, entryLabel, value2, tempY + lineHeight);
                        }

                    } else if (isXValuePositionOutside) {
                        if (entryIndex < chartData.h() && entryLabel != null) {
                            k(c, entryLabel, value2, tempY + lineHeight / 2f);
                        }
                    } else if (isYValuePositionOutside) {
                        m(c, formattedValue, value2, tempY + lineHeight / 2f, dataSet.Q(entryIndex));
                    }
                }

                if (isXValuePositionInside || isYValuePositionInside) {
                    // 绘制中间的标签
                    float tempX, tempY;
                    tempX = labelRadius * x + center.e;
                    tempY = labelRadius * y + center.f_4;

                    f_4.setTextAlign(Paint.Align.CENTER);

                    if (isXValuePositionInside && isYValuePositionInside) {
                        m(c, formattedValue, tempX, tempY, dataSet.Q(entryIndex));

                        if (entryIndex < chartData.h() && entryLabel != null) {
                            k(c, entryLabel, tempX, tempY + lineHeight);
                        }
                    } else if (isXValuePositionInside) {
                        if (entryIndex < chartData.h() && entryLabel != null) {
                            k(c, entryLabel, tempX, tempY + lineHeight / 2f);
                        }
                    } else if (isYValuePositionInside) {
                        m(c, formattedValue, tempX, tempY + lineHeight / 2f, dataSet.Q(entryIndex));
                    }
                }

                if (entry.C() != null && dataSet.p()) {
                    Drawable icon = entry.C();

                    // value is reused again, here as the icon's distance from the centre.
                    value = labelRadius + iconsOffset.f_4;

                    float iconClickPosX = value * x + center.e;
                    float iconClickPosY = value * y + center.f_4 + iconsOffset.e;

                    f.g.c.a.l.i_2.f(c, icon,
                            (int) iconClickPosX,
                            (int) iconClickPosY,
                            icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

                }
                index++;
            }

            e_2.f(iconsOffset);
        }
        e_2.f(center);
        c.restore();
    }

    /**
     * Returns the unshifted and shifted y of the stored label closest to y, or {0, 0} when none is
     * stored; stored 0s count as empty, and ties keep the first.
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
