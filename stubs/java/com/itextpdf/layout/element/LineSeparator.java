// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout.element;

import com.itextpdf.kernel.pdf.canvas.draw.ILineDrawer;

/** A horizontal rule across the available width, drawn as its line drawer says. */
public class LineSeparator extends BlockElement<LineSeparator> {
    protected final ILineDrawer lineDrawer;

    public LineSeparator(ILineDrawer lineDrawer) {
        this.lineDrawer = lineDrawer;
    }

    @Override
    public com.lowagie.text.Element toOpenPdf(float availableWidth) {
        java.awt.Color color = awt(strokeColor != null ? strokeColor : lineDrawer.getColor());
        com.lowagie.text.Paragraph p = new com.lowagie.text.Paragraph();
        p.add(new com.lowagie.text.Chunk(new com.lowagie.text.pdf.draw.LineSeparator(
                lineDrawer.getLineWidth(), 100, color, com.lowagie.text.Element.ALIGN_CENTER, 0)));
        p.setSpacingBefore(marginTop);
        p.setSpacingAfter(marginBottom);
        return p;
    }
}
