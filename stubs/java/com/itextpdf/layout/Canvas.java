// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.element.Image;
import com.lowagie.text.DocumentException;

/** Places elements in a fixed area of a page canvas, from the area's top left. */
public class Canvas {
    private final PdfCanvas pdfCanvas;
    private final Rectangle area;
    private float usedHeight;

    public Canvas(PdfCanvas pdfCanvas, Rectangle rootArea) {
        this.pdfCanvas = pdfCanvas;
        this.area = rootArea;
    }

    public Canvas add(Image image) {
        float[] size = image.layoutSize(area.getWidth());
        com.lowagie.text.Image img = image.toOpenPdfImage(area.getWidth());
        float y = area.getTop() - usedHeight - size[1];
        try {
            pdfCanvas.toOpenPdfContent().addImage(img, size[0], 0, 0, size[1], area.getX(), y);
        } catch (DocumentException e) {
            throw new IllegalStateException(e);
        }
        usedHeight += size[1];
        return this;
    }
}
