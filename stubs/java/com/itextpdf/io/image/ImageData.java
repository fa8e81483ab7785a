// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.io.image;

import com.lowagie.text.BadElementException;

import java.io.IOException;

/** Decoded raster image (PNG, JPEG, GIF, BMP...) held as its bytes plus its size in pixels. */
public class ImageData {
    private final byte[] data;
    private final float width;
    private final float height;

    ImageData(byte[] data, float width, float height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** A new OpenPDF image of these bytes (each placement gets its own, so scaling does not leak). */
    public com.lowagie.text.Image toOpenPdfImage() {
        try {
            return com.lowagie.text.Image.getInstance(data);
        } catch (BadElementException | IOException e) {
            throw new IllegalArgumentException("Image data cannot be read", e);
        }
    }
}
