package app.update;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the colour ids (R.color) that code outside R reads under these names; each is an alias of the R field.
 */
public final class ColorResources {
    public static final int C_333333 = R.color.black_3;
    public static final int C_E3E9F3 = R.color.c_e3e9f3;
    public static final int snackbar_text_color = R.color.snackbar_text_color;
    public static final int snackbar_action_color = R.color.snackbar_action_color;
    public static final int COLOR_SNACKBAR_MESSAGE = R.color.snackbar_text_color;
    public static final int COLOR_SNACKBAR_ACTION = R.color.snackbar_action_color;
}
