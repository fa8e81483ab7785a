package feature.learn.correct.res;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the drawable ids (R.drawable) that code outside R reads under these names; each is an alias of the R field.
 */
public final class DrawableRes {
    public static final int delete_enabled_bg = R.drawable.delete_enabled_bg;
    public static final int delete_disabled_bg = R.drawable.delete_disabled_bg;
    public static final int loading = R.drawable.loading;
    public static final int status_point_success = R.drawable.status_point_success;
    public static final int status_point_fail = R.drawable.status_point_fail;
}
