// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.pdf.canvas.draw;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;

/** A plain 1 pt line, black unless coloured. */
public class SolidLine implements ILineDrawer {
    private float lineWidth = 1;
    private Color color = new DeviceRgb(0, 0, 0);

    public SolidLine() {
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }
}
