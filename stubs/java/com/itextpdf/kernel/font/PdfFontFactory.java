/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PdfFontFactory: the 14 standard fonts by name, and the Adobe CJK fonts with a UCS-2 encoding. */
package com.itextpdf.kernel.font;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class PdfFontFactory {

    private static final List<String> STANDARD = Arrays.asList("Helvetica", "Helvetica-Bold", "Helvetica-Oblique",
            "Helvetica-BoldOblique", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic", "Courier",
            "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique", "Symbol", "ZapfDingbats");

    private static final List<String> CJK = Arrays.asList("STSong-Light", "STSongStd-Light", "MHei-Medium",
            "MSung-Light", "MSungStd-Light", "HeiseiMin-W3", "HeiseiKakuGo-W5", "KozMinPro-Regular",
            "HYGoThic-Medium", "HYSMyeongJo-Medium");

    private PdfFontFactory() {
    }

    /** Helvetica. */
    public static PdfFont createFont() {
        return new PdfFont.StandardFont("Helvetica");
    }

    public static PdfFont createFont(String fontProgram, String encoding) throws IOException {
        if (CJK.contains(fontProgram) && encoding != null && encoding.contains("UCS2")) {
            return new PdfFont.CjkFont(fontProgram, encoding);
        }
        if (STANDARD.contains(fontProgram)) {
            return new PdfFont.StandardFont(fontProgram);
        }
        throw new IOException("Font not available: " + fontProgram + " with " + encoding);
    }
}
