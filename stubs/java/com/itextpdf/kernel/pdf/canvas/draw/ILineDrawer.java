/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * ILineDrawer, draws the line of a LineSeparator. */
package com.itextpdf.kernel.pdf.canvas.draw;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;

public interface ILineDrawer {

    void draw(PdfCanvas canvas, Rectangle drawArea);

    float getLineWidth();

    void setLineWidth(float lineWidth);

    Color getColor();

    void setColor(Color color);
}
