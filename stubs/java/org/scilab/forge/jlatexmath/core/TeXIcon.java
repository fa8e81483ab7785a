// Stand-in for org.scilab.forge.jlatexmath.core.TeXIcon of the Android port of JLaTeXMath (not served): the
// desktop JLaTeXMath icon, painted into an image and handed to an android.graphics.Canvas as a Bitmap.
package org.scilab.forge.jlatexmath.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class TeXIcon {

    private final org.scilab.forge.jlatexmath.TeXIcon icon;
    private Insets insets = new Insets(0, 0, 0, 0);

    TeXIcon(org.scilab.forge.jlatexmath.TeXIcon icon, int color) {
        this.icon = icon;
        icon.setForeground(new java.awt.Color(color, true));
    }

    public void setInsets(Insets insets) {
        this.insets = insets;
        icon.setInsets(new java.awt.Insets(insets.top, insets.left, insets.bottom, insets.right));
    }

    public Insets getInsets() {
        return insets;
    }

    public int getIconWidth() {
        return icon.getIconWidth();
    }

    public int getIconHeight() {
        return icon.getIconHeight();
    }

    /** Paints the formula with its top-left corner at (x, y). */
    public void paintIcon(Canvas canvas, int x, int y) {
        int w = Math.max(1, getIconWidth());
        int h = Math.max(1, getIconHeight());
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        canvas.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), x, y, null);
    }
}
