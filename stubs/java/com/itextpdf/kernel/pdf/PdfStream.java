// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.pdf;

import com.lowagie.text.pdf.PdfContentByte;

/** A content stream of a page, here the OpenPDF content layer drawn into. */
public class PdfStream {
    private final PdfContentByte content;

    PdfStream(PdfContentByte content) {
        this.content = content;
    }

    public PdfContentByte toOpenPdfContent() {
        return content;
    }
}
