// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.io.image;

import com.lowagie.text.BadElementException;

import java.io.IOException;

public final class ImageDataFactory {
    private ImageDataFactory() {
    }

    /** Reads the image bytes; unreadable data throws, as in iText. */
    public static ImageData create(byte[] bytes) {
        try {
            com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(bytes);
            return new ImageData(bytes, image.getPlainWidth(), image.getPlainHeight());
        } catch (BadElementException | IOException e) {
            throw new IllegalArgumentException("Image type not supported", e);
        }
    }
}
