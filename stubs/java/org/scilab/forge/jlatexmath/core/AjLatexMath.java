// Stand-in for the Android port of JLaTeXMath (ajlatexmath, org.scilab.forge.jlatexmath.core), which is not
// served on Maven Central. TeXFormula and TeXIcon hand the typesetting on to the served desktop JLaTeXMath
// (java.awt, which the JVM hosting the app here has); this keeps the density and colour they use.
package org.scilab.forge.jlatexmath.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

/** Global state of the formula renderer: the context's density and the colour formulas are drawn in. */
public class AjLatexMath {

    private static Context sContext;
    private static float sDensity = 1f;
    private static int sColor = Color.BLACK;

    /** Keeps the application context; its display density turns the dp sizes of the callers into pixels. */
    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sDensity = sContext.getResources().getDisplayMetrics().density;
    }

    public static Context getContext() {
        return sContext;
    }

    /** Pixels per dp (1 before init). */
    public static float getDensity() {
        return sDensity;
    }

    /** Colour used for every formula painted after this call. */
    public static void setColor(int color) {
        sColor = color;
    }

    public static int getColor() {
        return sColor;
    }

    /** Line leading in dp for text of the given size in dp: the font's spacing less its glyph height. */
    public static float getLeading(float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize * sDensity);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return Math.max(0f, paint.getFontSpacing() - (fm.descent - fm.ascent)) / sDensity;
    }
}
