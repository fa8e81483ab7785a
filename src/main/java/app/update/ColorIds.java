package app.update;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the colour ids (R.color) that code outside R reads under these names; each is an alias of the R field.
 */
public final class ColorIds {
    public static final int nodeEdge = R.color.node_edge;
    public static final int labelText = R.color.label_text;
    public static final int labelSelected = R.color.label_selected;
    public static final int labelNormal = R.color.label_normal;
    public static final int grayBackground = R.color.gray_background;
    public static final int paperBackground = R.color.paper_background;
    public static final int exportBackground = R.color.export_background;
    public static final int enabledText = R.color.enabled_text;
    public static final int disabledText = R.color.disabled_text;
}
