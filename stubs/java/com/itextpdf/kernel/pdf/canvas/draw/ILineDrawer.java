// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.pdf.canvas.draw;

import com.itextpdf.kernel.colors.Color;

/** How a line separator is drawn. */
public interface ILineDrawer {
    float getLineWidth();

    Color getColor();

    void setColor(Color color);
}
