/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * RootElement, what Document and Canvas share: blocks are laid out top to bottom in an area; paragraph lines
 * break at the area width (between any two characters) and, in a Document, a line or table row that does not fit
 * goes to a new page. */
package com.itextpdf.layout;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.canvas.draw.ILineDrawer;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.ILeafElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.properties.TextAlignment;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public abstract class RootElement<T extends RootElement<T>> implements Closeable {

    private static final float CELL_PADDING = 2f;
    private static final Color BLACK = new DeviceRgb(0, 0, 0);

    protected PdfDocument pdfDocument;
    protected PdfFont defaultFont;

    /** Current drawing surface and the free area on it: left edge, width, top (moves down) and bottom limit. */
    protected PdfCanvas canvas;
    protected float areaLeft;
    protected float areaWidth;
    protected float areaTop;
    protected float cursorY;
    protected float areaBottom;

    /** Makes the first area, or the next one when the current one is full; false when there is no next one. */
    protected abstract boolean nextArea();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T add(IBlockElement element) {
        if (canvas == null) {
            nextArea();
        }
        if (element instanceof Paragraph) {
            layoutParagraph((Paragraph) element);
        } else if (element instanceof Table) {
            layoutTable((Table) element);
        } else if (element instanceof LineSeparator) {
            layoutSeparator((LineSeparator) element);
        } else if (element instanceof Image) {
            Paragraph holder = new Paragraph().setMargin(0f);
            holder.add((ILeafElement) element);
            layoutParagraph(holder);
        }
        return self();
    }

    private PdfFont font() {
        if (defaultFont == null) {
            defaultFont = PdfFontFactory.createFont();
        }
        return defaultFont;
    }

    private boolean atAreaTop() {
        return cursorY >= areaTop;
    }

    /** Moves to a new area when height does not fit below the cursor, unless nothing is drawn in this one yet. */
    private void ensure(float height) {
        if (cursorY - height < areaBottom && !atAreaTop()) {
            nextArea();
        }
    }

    private void layoutParagraph(Paragraph p) {
        cursorY -= p.getMarginTop();
        float width = areaWidth - p.getMarginLeft() - p.getMarginRight();
        for (Line line : breakLines(p, width, areaTop - areaBottom)) {
            ensure(line.height());
            drawLine(line, areaLeft + p.getMarginLeft(), width, cursorY, p.getTextAlignment());
            cursorY -= line.height();
        }
        cursorY -= p.getMarginBottom();
    }

    private void layoutSeparator(LineSeparator separator) {
        ILineDrawer drawer = separator.getLineDrawer();
        float height = drawer.getLineWidth();
        cursorY -= separator.getMarginTop();
        ensure(height);
        drawer.draw(canvas, new Rectangle(areaLeft + separator.getMarginLeft(), cursorY - height,
                areaWidth - separator.getMarginLeft() - separator.getMarginRight(), height));
        cursorY -= height + separator.getMarginBottom();
    }

    private void layoutTable(Table table) {
        float[] widths = table.getColumnWidths().clone();
        float total = 0;
        for (float w : widths) {
            total += w;
        }
        float available = areaWidth - table.getMarginLeft() - table.getMarginRight();
        if (total > available && total > 0) {
            for (int i = 0; i < widths.length; i++) {
                widths[i] = widths[i] * available / total;
            }
        }
        Border border = table.getBorder();
        float borderWidth = border != null ? border.getWidth() : 0.5f;
        Color borderColor = border != null && border.getColor() != null ? border.getColor() : BLACK;
        int columns = widths.length;
        List<IBlockElement> cells = table.getCells();
        cursorY -= table.getMarginTop();
        for (int start = 0; start < cells.size(); start += columns) {
            List<List<Line>> rowLines = new ArrayList<>();
            float rowHeight = 0;
            for (int c = 0; c < columns && start + c < cells.size(); c++) {
                Paragraph content = asParagraph(cells.get(start + c));
                float inner = widths[c] - 2 * CELL_PADDING - content.getMarginLeft() - content.getMarginRight();
                List<Line> lines = breakLines(content, inner, areaTop - areaBottom - 2 * CELL_PADDING);
                float h = content.getMarginTop() + content.getMarginBottom() + 2 * CELL_PADDING;
                for (Line line : lines) {
                    h += line.height();
                }
                rowLines.add(lines);
                rowHeight = Math.max(rowHeight, h);
            }
            ensure(rowHeight);
            float x = areaLeft + table.getMarginLeft();
            for (int c = 0; c < rowLines.size(); c++) {
                Paragraph content = asParagraph(cells.get(start + c));
                float y = cursorY - CELL_PADDING - content.getMarginTop();
                float inner = widths[c] - 2 * CELL_PADDING - content.getMarginLeft() - content.getMarginRight();
                for (Line line : rowLines.get(c)) {
                    drawLine(line, x + CELL_PADDING + content.getMarginLeft(), inner, y, content.getTextAlignment());
                    y -= line.height();
                }
                canvas.saveState().setStrokeColor(borderColor).setLineWidth(borderWidth)
                        .rectangle(x, cursorY - rowHeight, widths[c], rowHeight).stroke().restoreState();
                x += widths[c];
            }
            cursorY -= rowHeight;
        }
        cursorY -= table.getMarginBottom();
    }

    private static Paragraph asParagraph(IBlockElement element) {
        if (element instanceof Paragraph) {
            return (Paragraph) element;
        }
        Paragraph p = new Paragraph().setMargin(0f);
        if (element instanceof Image) {
            p.add((ILeafElement) element);
        }
        return p;
    }

    /** One piece of a line: a string in one text style, or an image. */
    private static final class Piece {
        Text style;
        StringBuilder chars;
        Image image;
        float width;
        float imageHeight;
    }

    private static final class Line {
        final List<Piece> pieces = new ArrayList<>();
        float width;
        float maxFontSize;
        float maxImageHeight;

        float ascent() {
            return Math.max(maxFontSize * 1.05f, maxImageHeight);
        }

        float descent() {
            return maxFontSize * 0.3f;
        }

        float height() {
            return ascent() + descent();
        }
    }

    private List<Line> breakLines(Paragraph p, float maxWidth, float maxHeight) {
        List<Line> lines = new ArrayList<>();
        Line line = new Line();
        for (ILeafElement child : p.getChildren()) {
            if (child instanceof Text) {
                Text text = (Text) child;
                PdfFont f = text.getFont() != null ? text.getFont() : font();
                float size = text.getFontSize();
                String s = text.getText();
                Piece piece = null;
                for (int i = 0; i < s.length(); i++) {
                    char ch = s.charAt(i);
                    if (ch == '\n') {
                        line.maxFontSize = Math.max(line.maxFontSize, size);
                        lines.add(line);
                        line = new Line();
                        piece = null;
                        continue;
                    }
                    float w = f.getWidth(ch) * size / 1000f;
                    if (line.width + w > maxWidth && line.width > 0) {
                        lines.add(line);
                        line = new Line();
                        piece = null;
                    }
                    if (piece == null) {
                        piece = new Piece();
                        piece.style = text;
                        piece.chars = new StringBuilder();
                        line.pieces.add(piece);
                        line.maxFontSize = Math.max(line.maxFontSize, size);
                    }
                    piece.chars.append(ch);
                    piece.width += w;
                    line.width += w;
                }
            } else if (child instanceof Image) {
                Image image = (Image) child;
                float w = image.getImageScaledWidth();
                float h = image.getImageScaledHeight();
                // Too large for the area: scaled down, keeping its shape.
                float scale = Math.min(1f, Math.min(maxWidth / Math.max(w, 1e-3f), maxHeight / Math.max(h, 1e-3f)));
                w *= scale;
                h *= scale;
                if (line.width + w > maxWidth && line.width > 0) {
                    lines.add(line);
                    line = new Line();
                }
                Piece piece = new Piece();
                piece.image = image;
                piece.width = w;
                piece.imageHeight = h;
                line.pieces.add(piece);
                line.width += w;
                line.maxImageHeight = Math.max(line.maxImageHeight, h);
            }
        }
        if (!line.pieces.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }

    private void drawLine(Line line, float left, float width, float top, TextAlignment alignment) {
        float x = left;
        if (alignment == TextAlignment.CENTER) {
            x += (width - line.width) / 2f;
        } else if (alignment == TextAlignment.RIGHT) {
            x += width - line.width;
        }
        float baseline = top - line.ascent();
        for (Piece piece : line.pieces) {
            if (piece.image != null) {
                canvas.addImageFittedIntoRectangle(piece.image.getImageData(),
                        new Rectangle(x, baseline, piece.width, piece.imageHeight), false);
            } else {
                Text style = piece.style;
                PdfFont f = style.getFont() != null ? style.getFont() : font();
                canvas.beginText()
                        .setFontAndSize(f, style.getFontSize())
                        .setFillColor(style.getFontColor() != null ? style.getFontColor() : BLACK)
                        .setTextMatrix(x, baseline)
                        .showText(piece.chars.toString())
                        .endText();
            }
            x += piece.width;
        }
    }
}
