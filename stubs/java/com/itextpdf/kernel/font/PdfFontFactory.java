// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.font;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;

public final class PdfFontFactory {
    private PdfFontFactory() {
    }

    /**
     * A font by name and encoding, e.g. the CJK font "STSong-Light" with "UniGB-UCS2-H" (not embedded,
     * as in iText: the reader supplies the glyphs).
     */
    public static PdfFont createFont(String fontProgram, String encoding) throws IOException {
        try {
            return new PdfFont(BaseFont.createFont(fontProgram, encoding, BaseFont.NOT_EMBEDDED));
        } catch (DocumentException e) {
            throw new IOException("Font " + fontProgram + " with encoding " + encoding + " is not recognized", e);
        }
    }
}
