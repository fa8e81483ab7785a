// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;

/**
 * An image placed in the flow. It is drawn at one point per pixel unless a width or height is
 * set; with only one of them set, the other follows the image's aspect ratio.
 */
public class Image extends AbstractElement<Image> implements ILeafElement {
    protected final ImageData imageData;
    protected Float width;
    protected Float height;

    public Image(ImageData imageData) {
        this.imageData = imageData;
    }

    public Image setWidth(float width) {
        this.width = width;
        return this;
    }

    public Image setHeight(float height) {
        this.height = height;
        return this;
    }

    /** Width and height in points as laid out, shrunk (keeping the ratio) to fit maxWidth. */
    public float[] layoutSize(float maxWidth) {
        float w0 = imageData.getWidth();
        float h0 = imageData.getHeight();
        float w;
        float h;
        if (width != null && height != null) {
            w = width;
            h = height;
        } else if (width != null) {
            w = width;
            h = w0 == 0 ? 0 : width * h0 / w0;
        } else if (height != null) {
            h = height;
            w = h0 == 0 ? 0 : height * w0 / h0;
        } else {
            w = w0;
            h = h0;
        }
        if (maxWidth > 0 && w > maxWidth) {
            h = h * maxWidth / w;
            w = maxWidth;
        }
        return new float[]{w, h};
    }

    /** A scaled OpenPDF image for this element. */
    public com.lowagie.text.Image toOpenPdfImage(float maxWidth) {
        com.lowagie.text.Image image = imageData.toOpenPdfImage();
        float[] size = layoutSize(maxWidth);
        image.scaleAbsolute(size[0], size[1]);
        return image;
    }
}
