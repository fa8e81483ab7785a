/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * Document: lays blocks out on pages of the given size with 36 pt margins, adding pages as they fill. */
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;

public class Document extends RootElement<Document> {

    private final PageSize pageSize;
    private float topMargin = 36f;
    private float rightMargin = 36f;
    private float bottomMargin = 36f;
    private float leftMargin = 36f;

    /** Content is always written to the pages as it is added, whatever immediateFlush says. */
    public Document(PdfDocument pdfDoc, PageSize pageSize, boolean immediateFlush) {
        this.pdfDocument = pdfDoc;
        this.pageSize = pageSize;
        pdfDoc.setDefaultPageSize(pageSize);
    }

    @Override
    protected boolean nextArea() {
        PdfPage page = pdfDocument.addNewPage(pageSize);
        canvas = new PdfCanvas(page);
        areaLeft = leftMargin;
        areaWidth = pageSize.getWidth() - leftMargin - rightMargin;
        areaTop = pageSize.getHeight() - topMargin;
        areaBottom = bottomMargin;
        cursorY = areaTop;
        return true;
    }

    /** Closes the PDF document, which writes the file. */
    @Override
    public void close() {
        pdfDocument.close();
    }
}
