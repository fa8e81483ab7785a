/*
 * Pie chart that differs from PieChart only in its renderer. The renderer is swapped during
 * initialisation, so all three constructors draw labels the same way.
 */
package edu.zenveza.learningmachineandroidapp.method.Piechart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.PieChart;

import app.chart.pie.PieChartRenderer;

/**
 * 学情报告的饼状图：值标签画在扇区外的引线上，由 app.chart.pie.PieChartRenderer 绘制，
 * 同侧相近的标签会上下错开，不会重叠。
 */
public class MyPieChart extends PieChart {

    public MyPieChart(Context context) {
        super(context);
    }

    public MyPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        // MPAndroidChart calls init() from the chart constructors. Replacing mRenderer here means
        // the custom renderer is in place before any drawing, whichever constructor was used.
        mRenderer = new PieChartRenderer(this, mAnimator, mViewPortHandler);
    }
}
