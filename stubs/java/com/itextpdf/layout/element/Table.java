// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A table whose cells are filled row by row. Column widths are in points; a table wider than the
 * page is shrunk to the page width keeping their proportions. Cells have iText's 0.5 pt black
 * border and 2 pt padding; the table's own border is drawn around it.
 */
public class Table extends BlockElement<Table> {
    private static final float CELL_PADDING = 2;
    private static final float CELL_BORDER = 0.5f;

    protected final float[] columnWidths;
    protected final List<BlockElement<?>> cells = new ArrayList<>();

    public Table(float[] pointColumnWidths) {
        if (pointColumnWidths == null || pointColumnWidths.length == 0) {
            throw new IllegalArgumentException("The widths array in table constructor can not be empty.");
        }
        this.columnWidths = pointColumnWidths.clone();
    }

    public Table addCell(BlockElement<?> element) {
        cells.add(element);
        return this;
    }

    @Override
    public com.lowagie.text.Element toOpenPdf(float availableWidth) {
        float total = 0;
        for (float w : columnWidths) {
            total += w;
        }
        float width = Math.min(total, availableWidth - marginLeft - marginRight);
        PdfPTable table = new PdfPTable(columnWidths.length);
        try {
            table.setTotalWidth(width);
            table.setWidths(columnWidths);
        } catch (com.lowagie.text.DocumentException e) {
            throw new IllegalStateException(e);
        }
        table.setLockedWidth(true);
        table.setSpacingBefore(marginTop);
        table.setSpacingAfter(marginBottom);
        for (int i = 0; i < cells.size(); i++) {
            float cellWidth = width * columnWidths[i % columnWidths.length] / total;
            PdfPCell cell = new PdfPCell();
            cell.setPadding(CELL_PADDING);
            cell.setBorderWidth(CELL_BORDER);
            cell.setUseDescender(true);
            cell.addElement(cells.get(i).toOpenPdf(cellWidth - 2 * CELL_PADDING - 2 * CELL_BORDER));
            table.addCell(cell);
        }
        table.completeRow();
        if (border != null) {
            Color color = border.getColor();
            float lineWidth = border.getWidth();
            table.setTableEvent((t, widths, heights, headerRows, rowStart, canvases) -> {
                PdfContentByte line = canvases[PdfPTable.LINECANVAS];
                float[] rgb = color.getColorValue();
                line.saveState();
                line.setRGBColorStrokeF(rgb[0], rgb[1], rgb[2]);
                line.setLineWidth(lineWidth);
                float left = widths[0][0];
                float right = widths[0][widths[0].length - 1];
                line.rectangle(left, heights[heights.length - 1], right - left, heights[0] - heights[heights.length - 1]);
                line.stroke();
                line.restoreState();
            });
        }
        return table;
    }
}
