/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PdfWriter, the stream the document is written to when it is closed. */
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PdfWriter {

    private final OutputStream out;

    public PdfWriter(OutputStream os) {
        this.out = os;
    }

    OutputStream getOutputStream() {
        return out;
    }

    public void close() throws IOException {
        out.close();
    }
}
