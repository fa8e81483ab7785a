package app.resid;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the colour ids (R.color) that code outside R reads under these names; each is an alias of the R field.
 */
public final class ColorRes {
    public static final int curBarColor = R.color.cur_bar_color;
    public static final int lastBarColor = R.color.last_bar_color;
    public static final int warning = R.color.stat_warning;
    public static final int statValue = R.color.stat_value;
    public static final int chartCenterText = R.color.chart_center_text;
    public static final int masteryGood = R.color.mastery_good;
    public static final int masteryNormal = R.color.mastery_normal;
    public static final int masteryPoor = R.color.mastery_poor;
    public static final int chartValueText = R.color.chart_value_text;
    public static final int delete_enabled_text = R.color.delete_enabled_text;
    public static final int delete_disabled_text = R.color.delete_disabled_text;
    public static final int status_text = R.color.status_text;
}
