package app.update;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the style ids (R.style) that code outside R reads under these names; each is an alias of the R field.
 */
public final class StyleResIds {
    public static final int dialogThemeStyle = R.style.DialogStyle;
    public static final int dialogStyle = R.style.DialogStyle;
}
