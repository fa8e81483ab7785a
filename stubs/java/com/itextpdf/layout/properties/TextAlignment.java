// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout.properties;

public enum TextAlignment {
    LEFT, CENTER, RIGHT, JUSTIFIED, JUSTIFIED_ALL;

    /** The matching OpenPDF alignment constant. */
    public int toOpenPdfAlignment() {
        switch (this) {
            case CENTER:
                return com.lowagie.text.Element.ALIGN_CENTER;
            case RIGHT:
                return com.lowagie.text.Element.ALIGN_RIGHT;
            case JUSTIFIED:
                return com.lowagie.text.Element.ALIGN_JUSTIFIED;
            case JUSTIFIED_ALL:
                return com.lowagie.text.Element.ALIGN_JUSTIFIED_ALL;
            default:
                return com.lowagie.text.Element.ALIGN_LEFT;
        }
    }
}
