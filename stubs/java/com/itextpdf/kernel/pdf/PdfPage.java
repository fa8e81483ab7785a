/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PdfPage: its size, its resources and its content streams, drawn in order. */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class PdfPage {

    private final PdfDocument document;
    private final PageSize pageSize;
    private final PdfResources resources = new PdfResources();
    private final List<PdfStream> contents = new ArrayList<>();

    PdfPage(PdfDocument document, PageSize pageSize) {
        this.document = document;
        this.pageSize = pageSize;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public Rectangle getPageSize() {
        return pageSize;
    }

    public PdfResources getResources() {
        return resources;
    }

    /** A new stream drawn before (under) everything already on the page. */
    public PdfStream newContentStreamBefore() {
        PdfStream stream = new PdfStream();
        contents.add(0, stream);
        return stream;
    }

    /** A new stream drawn after (over) everything already on the page. */
    public PdfStream newContentStreamAfter() {
        PdfStream stream = new PdfStream();
        contents.add(stream);
        return stream;
    }

    List<PdfStream> getContents() {
        return contents;
    }
}
