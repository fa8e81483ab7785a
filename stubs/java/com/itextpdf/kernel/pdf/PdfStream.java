/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PdfStream, a page content stream that canvases write their operators to. */
package com.itextpdf.kernel.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class PdfStream {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void write(String operators) {
        byte[] b = operators.getBytes(StandardCharsets.ISO_8859_1);
        bytes.write(b, 0, b.length);
    }

    public byte[] getBytes() {
        return bytes.toByteArray();
    }
}
