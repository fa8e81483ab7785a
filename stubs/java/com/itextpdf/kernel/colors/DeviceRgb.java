/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * DeviceRgb, an RGB colour from 0..255 components. */
package com.itextpdf.kernel.colors;

public class DeviceRgb extends Color {

    public DeviceRgb(int r, int g, int b) {
        this(r / 255f, g / 255f, b / 255f);
    }

    public DeviceRgb(float r, float g, float b) {
        super(new float[]{clip(r), clip(g), clip(b)});
    }

    private static float clip(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
