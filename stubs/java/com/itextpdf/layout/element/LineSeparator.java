/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * LineSeparator, a horizontal line across the width, drawn by its line drawer. */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.pdf.canvas.draw.ILineDrawer;

public class LineSeparator extends BlockElement<LineSeparator> {

    private final ILineDrawer lineDrawer;

    public LineSeparator(ILineDrawer lineDrawer) {
        this.lineDrawer = lineDrawer;
    }

    public ILineDrawer getLineDrawer() {
        if (strokeColor != null) {
            lineDrawer.setColor(strokeColor);
        }
        return lineDrawer;
    }
}
