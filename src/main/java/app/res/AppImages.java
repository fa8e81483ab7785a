package app.res;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the drawable ids (R.drawable) that code outside R reads under these names; each is an alias of the R field.
 */
public final class AppImages {
    public static final int increase = R.drawable.arrow_increase;
    public static final int decrease = R.drawable.arrow_decrease;
}
