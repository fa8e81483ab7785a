// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout.element;

/** An element laid out as a block (paragraph, table, line separator). */
public interface IBlockElement extends IElement {
    /** The OpenPDF element for this block, laid out within the given width in points. */
    com.lowagie.text.Element toOpenPdf(float availableWidth);
}
