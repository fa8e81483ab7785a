/*
 * Exposes the dialog style resource id as a constant for other code.
 */
package app.res;

public final class StyleIds {

    public final static int styleDialogId = R.style.DialogStyle;
}
