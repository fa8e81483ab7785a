// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;
import com.lowagie.text.pdf.PdfContentByte;

/** Low-level drawing (text objects, paths) into a page content stream; each call writes its PDF operator. */
public class PdfCanvas {
    private final PdfContentByte content;

    public PdfCanvas(PdfStream contentStream, PdfResources resources, PdfDocument document) {
        this.content = contentStream.toOpenPdfContent();
    }

    public PdfContentByte toOpenPdfContent() {
        return content;
    }

    public PdfCanvas beginText() {
        content.beginText();
        return this;
    }

    public PdfCanvas endText() {
        content.endText();
        return this;
    }

    public PdfCanvas setFontAndSize(PdfFont font, float size) {
        content.setFontAndSize(font.toOpenPdfFont(), size);
        return this;
    }

    /** Moves to the start of the next line, offset from the start of the current one. */
    public PdfCanvas moveText(double x, double y) {
        content.moveText((float) x, (float) y);
        return this;
    }

    public PdfCanvas showText(String text) {
        content.showText(text);
        return this;
    }

    public PdfCanvas setStrokeColor(Color color) {
        float[] rgb = color.getColorValue();
        content.setRGBColorStrokeF(rgb[0], rgb[1], rgb[2]);
        return this;
    }

    public PdfCanvas setLineWidth(float width) {
        content.setLineWidth(width);
        return this;
    }

    public PdfCanvas moveTo(double x, double y) {
        content.moveTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas lineTo(double x, double y) {
        content.lineTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas stroke() {
        content.stroke();
        return this;
    }

    /** Ends the use of this canvas; what was drawn stays in the page (OpenPDF writes it with the page). */
    public void release() {
    }
}
