package app.res;

/**
 * Re-exports view ids from R so callers reach them through this class.
 */
public final class ResourceIdsA {

    public final static int titleId  = R.id.titleId;
    public final static int contentId = R.id.contentId;
    /** Text of the self-closing tip dialog (R.string). */
    public final static int tipTextId = R.string.loading_dialog_tip;
}
