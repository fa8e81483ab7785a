// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.events;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;

/** Page event of a document; handlers registered for INSERT_PAGE get one for every page the document gets. */
public class PdfDocumentEvent extends Event {
    public static final String INSERT_PAGE = "InsertPdfPage";

    private final PdfPage page;

    public PdfDocumentEvent(String type, PdfPage page) {
        super(type);
        this.page = page;
    }

    public PdfDocument getDocument() {
        return page.getDocument();
    }

    public PdfPage getPage() {
        return page;
    }
}
