/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PdfDocumentEvent, a page event with its document and page; INSERT_PAGE is sent when a page is added. */
package com.itextpdf.kernel.events;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;

public class PdfDocumentEvent extends Event {

    public static final String START_PAGE = "StartPdfPage";
    public static final String INSERT_PAGE = "InsertPdfPage";

    private final PdfPage page;
    private final PdfDocument document;

    public PdfDocumentEvent(String type, PdfPage page) {
        super(type);
        this.page = page;
        this.document = page.getDocument();
    }

    public PdfDocument getDocument() {
        return document;
    }

    public PdfPage getPage() {
        return page;
    }
}
