/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PageSize, the page rectangles (A4 is 595 x 842 points). */
package com.itextpdf.kernel.geom;

public class PageSize extends Rectangle {

    public static final PageSize A3 = new PageSize(842, 1190);
    public static final PageSize A4 = new PageSize(595, 842);
    public static final PageSize A5 = new PageSize(420, 595);
    public static final PageSize LETTER = new PageSize(612, 792);
    public static final PageSize DEFAULT = A4;

    public PageSize(float width, float height) {
        super(0, 0, width, height);
    }

    public PageSize(Rectangle box) {
        super(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    }

    /** The same size turned on its side. */
    public PageSize rotate() {
        return new PageSize(height, width);
    }
}
