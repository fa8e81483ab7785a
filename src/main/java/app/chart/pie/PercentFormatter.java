package app.chart.pie;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Value text keeps one decimal with grouping, so 1234.56 becomes "1,234.6".
 */
public class PercentFormatter extends ValueFormatter {

    /**
     * 格式化小数点
     */
    public DecimalFormat format = new DecimalFormat("###,###,##0.0");

    public PieChart pieChart;

    public PercentFormatter() {

    }

    /**
     * @param pieChart 饼状图
     */
    public PercentFormatter(PieChart pieChart) {
        this();
        this.pieChart = pieChart;
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value) + "%";
    }

    @Override
    public String getPieLabel(float value, PieEntry pieEntry) {
        // Only with a chart whose isUsePercentValuesEnabled() is true does the label get the entry text and "%"; otherwise
        // it is the bare number.
        if (pieChart != null && pieChart.isUsePercentValuesEnabled()) {
            return pieEntry.getLabel() + " " + getFormattedValue(value);
        } else {
            return format.format(value);
        }
    }
}
