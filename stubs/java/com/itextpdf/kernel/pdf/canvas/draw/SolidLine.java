/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * SolidLine, a solid horizontal line through the middle of the area. */
package com.itextpdf.kernel.pdf.canvas.draw;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;

public class SolidLine implements ILineDrawer {

    private float lineWidth = 1f;
    private Color color = new DeviceRgb(0, 0, 0);

    public SolidLine() {
    }

    @Override
    public void draw(PdfCanvas canvas, Rectangle drawArea) {
        float y = drawArea.getY() + drawArea.getHeight() / 2f;
        canvas.saveState()
                .setStrokeColor(color)
                .setLineWidth(lineWidth)
                .moveTo(drawArea.getX(), y)
                .lineTo(drawArea.getX() + drawArea.getWidth(), y)
                .stroke()
                .restoreState();
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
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
