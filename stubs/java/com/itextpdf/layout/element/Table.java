/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * Table: column widths in points (shrunk to the page width when wider), cells filled row by row, each with a
 * 2 pt padding and a border (the table's border when set, otherwise 0.5 pt black). */
package com.itextpdf.layout.element;

import java.util.ArrayList;
import java.util.List;

public class Table extends BlockElement<Table> {

    private final float[] columnWidths;
    private final List<IBlockElement> cells = new ArrayList<>();

    public Table(float[] pointColumnWidths) {
        if (pointColumnWidths == null || pointColumnWidths.length == 0) {
            throw new IllegalArgumentException("The widths array in table constructor can not be null or empty");
        }
        this.columnWidths = pointColumnWidths.clone();
    }

    public Table addCell(IBlockElement content) {
        cells.add(content);
        return this;
    }

    public float[] getColumnWidths() {
        return columnWidths;
    }

    public List<IBlockElement> getCells() {
        return cells;
    }
}
