/*
 * Exposes the default theme resource id as a constant for other code.
 */
package app.res;

public final class ThemeIds {

    public final static int themeDefaultId = R.style.Theme_ViewPinPdf_Default;

}
