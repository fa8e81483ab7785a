/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PdfFont. Two kinds: the standard Type 1 fonts (WinAnsi text) and the Adobe CJK fonts that readers supply
 * (STSong-Light and the like, UCS-2 text), neither embedded. Widths are in 1/1000 of the font size. */
package com.itextpdf.kernel.font;

import java.nio.charset.StandardCharsets;

public abstract class PdfFont {

    protected final String fontName;

    protected PdfFont(String fontName) {
        this.fontName = fontName;
    }

    /** Width of one character in 1/1000 of the font size. */
    public abstract int getWidth(int unicode);

    /** Width of the text at the given size, in points. */
    public float getWidth(String text, float fontSize) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            total += getWidth(text.charAt(i));
        }
        return total * fontSize / 1000f;
    }

    /** The text as a PDF string operand (literal or hex) for Tj. */
    public abstract String toPdfString(String text);

    /** The objects of this font in PDF syntax; the first is the font dictionary. Object numbers start at firstObj. */
    public abstract String[] toPdfObjects(int firstObj);

    /** Standard Type 1 fonts: Latin-1 text, an average width for every character. */
    static class StandardFont extends PdfFont {

        StandardFont(String name) {
            super(name);
        }

        @Override
        public int getWidth(int unicode) {
            if (unicode == ' ') {
                return 278;
            }
            return fontName.startsWith("Courier") ? 600 : 556;
        }

        @Override
        public String toPdfString(String text) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c > 255) {
                    c = '?';
                }
                if (c == '(' || c == ')' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 32 || c > 126) {
                    sb.append(String.format("\\%03o", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append(')').toString();
        }

        @Override
        public String[] toPdfObjects(int firstObj) {
            return new String[]{"<< /Type /Font /Subtype /Type1 /BaseFont /" + fontName
                    + " /Encoding /WinAnsiEncoding >>"};
        }
    }

    /** Adobe CJK font with a UCS-2 CMap: two bytes per character, half width for ASCII, full width otherwise. */
    static class CjkFont extends PdfFont {

        private final String encoding;
        private final String registryOrdering;

        CjkFont(String name, String encoding) {
            super(name);
            this.encoding = encoding;
            if (encoding.startsWith("UniGB")) {
                registryOrdering = "GB1";
            } else if (encoding.startsWith("UniCNS")) {
                registryOrdering = "CNS1";
            } else if (encoding.startsWith("UniJIS")) {
                registryOrdering = "Japan1";
            } else {
                registryOrdering = "Korea1";
            }
        }

        @Override
        public int getWidth(int unicode) {
            return unicode >= 0x20 && unicode <= 0x7e ? 500 : 1000;
        }

        @Override
        public String toPdfString(String text) {
            StringBuilder sb = new StringBuilder("<");
            byte[] bytes = text.getBytes(StandardCharsets.UTF_16BE);
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.append('>').toString();
        }

        @Override
        public String[] toPdfObjects(int firstObj) {
            String type0 = "<< /Type /Font /Subtype /Type0 /BaseFont /" + fontName + "-" + encoding
                    + " /Encoding /" + encoding + " /DescendantFonts [" + (firstObj + 1) + " 0 R] >>";
            String cidFont = "<< /Type /Font /Subtype /CIDFontType0 /BaseFont /" + fontName
                    + " /CIDSystemInfo << /Registry (Adobe) /Ordering (" + registryOrdering + ") /Supplement 2 >>"
                    + " /FontDescriptor " + (firstObj + 2) + " 0 R /DW 1000 /W [1 95 500] >>";
            String descriptor = "<< /Type /FontDescriptor /FontName /" + fontName
                    + " /Flags 6 /FontBBox [-25 -254 1000 880] /ItalicAngle 0 /Ascent 880 /Descent -120"
                    + " /CapHeight 880 /StemV 93 >>";
            return new String[]{type0, cidFont, descriptor};
        }
    }
}
