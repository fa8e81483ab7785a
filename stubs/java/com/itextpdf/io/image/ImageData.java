/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * ImageData, a decoded raster image: its size in pixels and its RGB samples (transparency laid over white). */
package com.itextpdf.io.image;

public class ImageData {

    private final int width;
    private final int height;
    private final byte[] rgb;

    public ImageData(int width, int height, byte[] rgb) {
        this.width = width;
        this.height = height;
        this.rgb = rgb;
    }

    /** Width in pixels, which is also the natural width in points (72 dpi). */
    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Samples row by row, three bytes per pixel. */
    public byte[] getRgb() {
        return rgb;
    }
}
