/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * Color, a colour in a PDF colour space given by its component values (0..1). */
package com.itextpdf.kernel.colors;

public abstract class Color {

    protected final float[] colorValue;

    protected Color(float[] colorValue) {
        this.colorValue = colorValue;
    }

    public float[] getColorValue() {
        return colorValue;
    }
}
