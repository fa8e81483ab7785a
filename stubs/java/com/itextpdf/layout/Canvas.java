/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * Canvas: lays blocks out inside one rectangle of a PdfCanvas, top to bottom, without new pages. */
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;

public class Canvas extends RootElement<Canvas> {

    private final Rectangle rootArea;
    private boolean started = false;

    public Canvas(PdfCanvas pdfCanvas, Rectangle rootArea) {
        this.pdfDocument = pdfCanvas.getDocument();
        this.rootArea = rootArea;
        this.canvas = pdfCanvas;
        nextArea();
    }

    @Override
    protected boolean nextArea() {
        if (started) {
            return false;
        }
        started = true;
        areaLeft = rootArea.getLeft();
        areaWidth = rootArea.getWidth();
        areaTop = rootArea.getTop();
        areaBottom = rootArea.getBottom();
        cursorY = areaTop;
        return true;
    }

    @Override
    public void close() {
        // the PdfCanvas belongs to the caller
    }
}
