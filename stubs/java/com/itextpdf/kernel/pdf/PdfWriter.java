// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.OutputStream;

/** Where the PDF goes; the stream is closed when the document is closed. */
public class PdfWriter {
    private final OutputStream outputStream;

    public PdfWriter(OutputStream os) {
        this.outputStream = os;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() throws IOException {
        outputStream.close();
    }
}
