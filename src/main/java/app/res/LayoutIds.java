package app.res;

/**
 * Holds the main activity layout id from R.layout for use outside R.
 */
public final class LayoutIds {

    public final static int layoutMainId = R.layout.activity_main;

    /** Layout of the self-closing tip dialog: a closing title and the tip text. */
    public final static int layoutTipDialogId = R.layout.dialog_loading_tip;

}
