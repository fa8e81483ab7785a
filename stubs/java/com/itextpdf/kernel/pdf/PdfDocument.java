// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPageEventHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The PDF being written. The OpenPDF document behind it opens when the layout Document is made
 * on it (that is when the page size is known); info set before that goes into the file.
 */
public class PdfDocument {
    private final PdfWriter writer;
    private final PdfDocumentInfo info = new PdfDocumentInfo();
    private final Map<String, List<IEventHandler>> handlers = new LinkedHashMap<>();
    private Document document;

    public PdfDocument(PdfWriter writer) {
        if (writer == null) {
            throw new NullPointerException("writer");
        }
        this.writer = writer;
    }

    public PdfDocumentInfo getDocumentInfo() {
        return info;
    }

    public void addEventHandler(String type, IEventHandler handler) {
        handlers.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
    }

    public int getPageNumber(PdfPage page) {
        return page.getNumber();
    }

    /** Opens the OpenPDF document with this page size and margins; used by the layout Document. */
    public Document open(PageSize pageSize, float top, float right, float bottom, float left) {
        if (document != null) {
            return document;
        }
        com.lowagie.text.Rectangle size = new com.lowagie.text.Rectangle(pageSize.getWidth(), pageSize.getHeight());
        document = new Document(size, left, right, top, bottom);
        try {
            com.lowagie.text.pdf.PdfWriter pdfWriter = com.lowagie.text.pdf.PdfWriter.getInstance(document, writer.getOutputStream());
            pdfWriter.setPageEvent(new PdfPageEventHelper() {
                @Override
                public void onEndPage(com.lowagie.text.pdf.PdfWriter w, Document d) {
                    List<IEventHandler> list = handlers.get(PdfDocumentEvent.INSERT_PAGE);
                    if (list == null) {
                        return;
                    }
                    PdfPage page = new PdfPage(PdfDocument.this, w.getPageNumber(),
                            new Rectangle(0, 0, d.getPageSize().getWidth(), d.getPageSize().getHeight()),
                            w.getDirectContentUnder());
                    for (IEventHandler handler : list) {
                        handler.handleEvent(new PdfDocumentEvent(PdfDocumentEvent.INSERT_PAGE, page));
                    }
                }
            });
        } catch (DocumentException e) {
            throw new IllegalStateException(e);
        }
        info.applyTo(document);
        document.open();
        return document;
    }

    /** Closes the OpenPDF document if it was opened, else the writer's stream. */
    public void close() {
        if (document != null) {
            document.close();
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
