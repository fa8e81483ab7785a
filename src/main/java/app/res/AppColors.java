package app.res;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the colour ids (R.color) that code outside R reads under these names; each is an alias of the R field.
 */
public final class AppColors {
    public static final int chartCenterText = R.color.chart_center_text;
    public static final int pieGood = R.color.mastery_good;
    public static final int pieFair = R.color.mastery_normal;
    public static final int piePoor = R.color.mastery_poor;
    public static final int chartValueText = R.color.chart_value_text;
    public static final int decrease = R.color.stat_decrease;
    public static final int highlight = R.color.stat_highlight;
}
