/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * Image, a picture in a paragraph; its natural size is its pixel size in points, and a width or height set alone
 * keeps the aspect ratio. */
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;

public class Image implements ILeafElement, IBlockElement {

    private final ImageData imageData;
    private Float width;
    private Float height;

    public Image(ImageData imageData) {
        this.imageData = imageData;
    }

    public ImageData getImageData() {
        return imageData;
    }

    public Image setWidth(float width) {
        this.width = width;
        return this;
    }

    public Image setHeight(float height) {
        this.height = height;
        return this;
    }

    /** Width it is drawn at, in points. */
    public float getImageScaledWidth() {
        if (width != null) {
            return width;
        }
        if (height != null && imageData.getHeight() > 0) {
            return height * imageData.getWidth() / imageData.getHeight();
        }
        return imageData.getWidth();
    }

    /** Height it is drawn at, in points. */
    public float getImageScaledHeight() {
        if (height != null) {
            return height;
        }
        if (width != null && imageData.getWidth() > 0) {
            return width * imageData.getHeight() / imageData.getWidth();
        }
        return imageData.getHeight();
    }
}
