package app.resid;

/**
 * The value is set in a static block, so it is not a compile-time constant.
 */
public final class StyleIds {
    public static final int styleIdValue;

    static {
        styleIdValue = 2131887151;
    }

    /** Style of the delete confirm dialog (R.style). */
    public static final int confirm_dialog_style = R.style.DialogStyle;
}
