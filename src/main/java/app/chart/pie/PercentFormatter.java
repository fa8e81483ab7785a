package app.chart.pie;

import f.g.c.a.e.o;
import f.g.c.a.f.d_2;

import java.text.DecimalFormat;

/**
 * Value text keeps one decimal with grouping, so 1234.56 becomes "1,234.6".
 */
public class PercentFormatter extends d_2 {

    /**
     * 格式化小数点
     */
    public DecimalFormat format = new DecimalFormat("###,###,##0.0");

    public f.g.c.a.c.d_2 pieChart;

    public PercentFormatter() {

    }

    /**
     * @param pieChart 饼状图
     */
    public PercentFormatter(f.g.c.a.c.d_2 pieChart) {
        this();
        this.pieChart = pieChart;
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value) + "%";
    }

    @Override
    public String getPieLabel(float value, o pieEntry) {
        // Only with a chart whose L() is true does the label get the entry text and "%"; otherwise
        // it is the bare number.
        if (pieChart != null && pieChart.L()) {
            return pieEntry.I() + " " + getFormattedValue(value);
        } else {
            return format.format(value);
        }
    }
}
