// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.IBlockElement;
import com.lowagie.text.DocumentException;

/**
 * Lays blocks out page after page with iText's default 36 pt margins. Each new page fires the
 * PdfDocument's INSERT_PAGE handlers. Pages are written as they fill, whatever immediateFlush says.
 */
public class Document {
    private static final float MARGIN = 36;

    private final PageSize pageSize;
    private final com.lowagie.text.Document document;

    public Document(PdfDocument pdfDoc, PageSize pageSize, boolean immediateFlush) {
        this.pageSize = pageSize;
        this.document = pdfDoc.open(pageSize, MARGIN, MARGIN, MARGIN, MARGIN);
    }

    public Document add(IBlockElement element) {
        try {
            document.add(element.toOpenPdf(pageSize.getWidth() - 2 * MARGIN));
        } catch (DocumentException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Writes the last page and the file's end, and closes the output stream. */
    public void close() {
        document.close();
    }
}
