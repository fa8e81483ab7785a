// Stand-in for org.scilab.forge.jlatexmath.core.TeXIcon of the Android port of JLaTeXMath (not served; the
// desktop jlatexmath needs java.awt, see AjLatexMath): it lays the formula's text out in lines (broken at the
// pixel width it was given, if any) and paints it on an android.graphics.Canvas.
package org.scilab.forge.jlatexmath.core;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class TeXIcon {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> lines = new ArrayList<>();
    private final float lineSpacing;
    private final int align;
    private final float textWidth;
    private Insets insets = new Insets(0, 0, 0, 0);

    TeXIcon(String text, float sizePx, float interLineSpacing, int maxWidth, boolean isMaxWidth, int align, int color) {
        paint.setTextSize(sizePx);
        paint.setColor(color);
        this.lineSpacing = interLineSpacing;
        this.align = align;
        for (String paragraph : text.split("\n", -1)) {
            breakLine(paragraph, maxWidth);
        }
        float w = 0;
        for (String line : lines) {
            w = Math.max(w, paint.measureText(line));
        }
        this.textWidth = (!isMaxWidth && maxWidth > 0) ? Math.max(w, maxWidth) : w;
    }

    private void breakLine(String paragraph, int maxWidth) {
        String rest = paragraph;
        while (maxWidth > 0 && rest.length() > 1 && paint.measureText(rest) > maxWidth) {
            int n = paint.breakText(rest, true, maxWidth, null);
            n = Math.max(1, n);
            int space = rest.lastIndexOf(' ', n);
            if (space > 0) n = space + 1;
            lines.add(rest.substring(0, n).trim());
            rest = rest.substring(n);
        }
        lines.add(rest);
    }

    public void setInsets(Insets insets) {
        this.insets = insets;
    }

    public Insets getInsets() {
        return insets;
    }

    private float lineHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    public int getIconWidth() {
        return (int) Math.ceil(textWidth) + insets.left + insets.right;
    }

    public int getIconHeight() {
        float h = lines.size() * lineHeight() + Math.max(0, lines.size() - 1) * lineSpacing;
        return (int) Math.ceil(h) + insets.top + insets.bottom;
    }

    /** Paints the lines with their top-left corner at (x, y) plus the insets. */
    public void paintIcon(Canvas canvas, int x, int y) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float top = y + insets.top;
        for (String line : lines) {
            float left = x + insets.left;
            float free = textWidth - paint.measureText(line);
            if (align == 2) left += free / 2; // TeXConstants.ALIGN_CENTER
            else if (align == 1) left += free; // TeXConstants.ALIGN_RIGHT
            canvas.drawText(line, left, top - fm.ascent, paint);
            top += lineHeight() + lineSpacing;
        }
    }
}
