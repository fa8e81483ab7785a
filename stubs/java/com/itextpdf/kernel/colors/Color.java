// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.colors;

/** A colour given by its components in the range 0..1. */
public class Color {
    protected final float[] colorValue;

    protected Color(float[] colorValue) {
        this.colorValue = colorValue;
    }

    public float[] getColorValue() {
        return colorValue.clone();
    }
}
