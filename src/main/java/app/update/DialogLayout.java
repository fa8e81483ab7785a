package app.update;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the layout ids (R.layout) that code outside R reads under these names; each is an alias of the R field.
 */
public final class DialogLayout {
    public static final int floatMenu = R.layout.float_menu;
    public static final int feedbackDialog = R.layout.float_menu_feedback_dialog;
    public static final int SHARE_DIALOG = R.layout.share_dialog;
}
