// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;

/** One page of the document, as handed to page event handlers. */
public class PdfPage {
    private final PdfDocument document;
    private final int number;
    private final Rectangle pageSize;
    private final PdfContentByte under;

    PdfPage(PdfDocument document, int number, Rectangle pageSize, PdfContentByte under) {
        this.document = document;
        this.number = number;
        this.pageSize = pageSize;
        this.under = under;
    }

    public Rectangle getPageSize() {
        return pageSize;
    }

    /** A content stream painted before (so beneath) the page's own content. */
    public PdfStream newContentStreamBefore() {
        return new PdfStream(under);
    }

    public PdfResources getResources() {
        return new PdfResources();
    }

    public PdfDocument getDocument() {
        return document;
    }

    int getNumber() {
        return number;
    }
}
