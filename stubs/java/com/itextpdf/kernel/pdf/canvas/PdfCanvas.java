/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PdfCanvas: writes PDF drawing operators (text, paths, colours, images) to one content stream of a page. */
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;

import java.util.Locale;

public class PdfCanvas {

    private final PdfStream contentStream;
    private final PdfResources resources;
    private final PdfDocument document;
    private PdfFont font;

    public PdfCanvas(PdfStream contentStream, PdfResources resources, PdfDocument document) {
        this.contentStream = contentStream;
        this.resources = resources;
        this.document = document;
    }

    /** Draws over what the page already has. */
    public PdfCanvas(PdfPage page) {
        this(page.newContentStreamAfter(), page.getResources(), page.getDocument());
    }

    public PdfDocument getDocument() {
        return document;
    }

    private PdfCanvas op(String operator) {
        contentStream.write(operator);
        contentStream.write("\n");
        return this;
    }

    private static String n(double v) {
        if (v == (long) v) {
            return String.valueOf((long) v);
        }
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static String color(Color c) {
        float[] v = c.getColorValue();
        StringBuilder sb = new StringBuilder();
        for (float f : v) {
            sb.append(n(f)).append(' ');
        }
        return sb.toString();
    }

    public PdfCanvas saveState() {
        return op("q");
    }

    public PdfCanvas restoreState() {
        return op("Q");
    }

    public PdfCanvas beginText() {
        return op("BT");
    }

    public PdfCanvas endText() {
        return op("ET");
    }

    public PdfCanvas setFontAndSize(PdfFont font, float size) {
        if (font == null) {
            throw new IllegalArgumentException("Font is null");
        }
        this.font = font;
        String name = resources.addFont(document, font);
        return op("/" + name + " " + n(size) + " Tf");
    }

    /** Moves the text position by (x, y) from the start of the current line. */
    public PdfCanvas moveText(double x, double y) {
        return op(n(x) + " " + n(y) + " Td");
    }

    public PdfCanvas setTextMatrix(float x, float y) {
        return op("1 0 0 1 " + n(x) + " " + n(y) + " Tm");
    }

    public PdfCanvas showText(String text) {
        if (font == null) {
            throw new IllegalStateException("Font and size must be set before writing any text");
        }
        return op(font.toPdfString(text) + " Tj");
    }

    public PdfCanvas setFillColor(Color color) {
        return op(color(color) + "rg");
    }

    public PdfCanvas setStrokeColor(Color color) {
        return op(color(color) + "RG");
    }

    public PdfCanvas setLineWidth(float width) {
        return op(n(width) + " w");
    }

    public PdfCanvas moveTo(double x, double y) {
        return op(n(x) + " " + n(y) + " m");
    }

    public PdfCanvas lineTo(double x, double y) {
        return op(n(x) + " " + n(y) + " l");
    }

    public PdfCanvas rectangle(double x, double y, double width, double height) {
        return op(n(x) + " " + n(y) + " " + n(width) + " " + n(height) + " re");
    }

    public PdfCanvas stroke() {
        return op("S");
    }

    /** Draws the image stretched over the rectangle. */
    public PdfCanvas addImageFittedIntoRectangle(ImageData image, Rectangle rect, boolean asInline) {
        String name = resources.addImage(document, image);
        return op("q " + n(rect.getWidth()) + " 0 0 " + n(rect.getHeight()) + " " + n(rect.getX()) + " "
                + n(rect.getY()) + " cm /" + name + " Do Q");
    }

    public void release() {
        // the stream stays with its page
    }
}
