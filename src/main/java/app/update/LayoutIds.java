package app.update;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the layout ids (R.layout) that code outside R reads under these names; each is an alias of the R field.
 */
public final class LayoutIds {
    public static final int feedbackFloat = R.layout.feedback_float;
    public static final int feedbackDialog = R.layout.feedback_dialog;
    public static final int dialogErrorLabel = R.layout.dialog_error_label;
    public static final int dialogDeleteConfirm = R.layout.dialog_delete_confirm;
    public static final int itemErrorLabel = R.layout.item_error_label;
}
