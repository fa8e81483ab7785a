// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.colors;

public class DeviceRgb extends Color {
    /** Red, green and blue in 0..255. */
    public DeviceRgb(int r, int g, int b) {
        super(new float[]{clamp(r) / 255f, clamp(g) / 255f, clamp(b) / 255f});
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
