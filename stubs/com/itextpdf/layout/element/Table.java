// Stand-in for the PDF library's Table, handing the work to OpenPDF's PdfPTable.
package com.itextpdf.layout.element;

import java.util.ArrayList;
import java.util.List;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.borders.Border;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.SplitCharacter;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;

/**
 * A grid of cells, left-aligned, widths in points. Cells fill each row from the left, skipping
 * places a rowspan from above still takes; startNewRow leaves the rest of a row empty. A table
 * made with a number of columns takes each column's width from the first single-column cell in it.
 */
public class Table {
    private static final Object NEW_ROW = new Object();

    private final int columns;
    private final float[] columnWidths;
    private final List<Object> entries = new ArrayList<>();
    private Float width;
    private boolean fontSet;
    private PdfFont font;

    public Table(float[] columnWidths) {
        this.columns = columnWidths.length;
        this.columnWidths = columnWidths;
    }

    public Table(int columns) {
        this.columns = columns;
        this.columnWidths = null;
    }

    public void addCell(Cell cell) {
        entries.add(cell);
    }

    public void startNewRow() {
        entries.add(NEW_ROW);
    }

    public int getNumberOfColumns() {
        return columns;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /** null when the font was not found: adding the table then throws IllegalStateException */
    public void setFont(PdfFont font) {
        this.fontSet = true;
        this.font = font;
    }

    /** the table draws no frame of its own; its cells draw their sides */
    public void setBorder(Border border) {
    }

    /** @param inherited the document's font, used unless setFont was called */
    public PdfPTable toOpenPdfTable(BaseFont inherited, SplitCharacter split) {
        BaseFont baseFont = !fontSet ? inherited : font == null ? null : font.getBaseFont();
        float[] widths = columnWidths != null ? columnWidths : widthsFromCells();
        float sum = 0;
        for (float w : widths) {
            sum += w;
        }
        PdfPTable table = new PdfPTable(widths);
        table.setTotalWidth(width != null ? width : sum);
        table.setLockedWidth(true);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        table.getDefaultCell().setPadding(0);
        for (Object entry : entries) {
            if (entry == NEW_ROW) {
                table.completeRow();
            } else {
                table.addCell(((Cell) entry).toOpenPdfCell(baseFont, split));
            }
        }
        table.completeRow();
        return table;
    }

    /** column widths from single-column cells; columns without one share what the table width leaves */
    private float[] widthsFromCells() {
        float[] widths = new float[columns];
        // rows that a cell placed earlier still takes in each column, this row included
        int[] taken = new int[columns];
        if (columns == 0) {
            return widths;
        }
        int col = 0;
        for (Object entry : entries) {
            if (entry == NEW_ROW) {
                col = col > 0 ? nextRow(taken) : col;
                continue;
            }
            Cell cell = (Cell) entry;
            col = skipTaken(taken, col);
            while (col >= columns) {
                col = skipTaken(taken, nextRow(taken));
            }
            if (cell.getColspan() == 1 && widths[col] == 0 && cell.getWidth() != null) {
                widths[col] = cell.getWidth().getValue();
            }
            int end = Math.min(columns, col + cell.getColspan());
            for (int k = col; k < end; k++) {
                taken[k] = Math.max(1, cell.getRowspan());
            }
            col = skipTaken(taken, end);
            if (col >= columns) {
                col = nextRow(taken);
            }
        }
        float known = 0;
        int unknown = 0;
        for (float w : widths) {
            known += w;
            unknown += w == 0 ? 1 : 0;
        }
        float share = unknown == 0 || width == null ? 0 : (width - known) / unknown;
        for (int k = 0; k < columns; k++) {
            widths[k] = widths[k] == 0 ? Math.max(share, 1) : widths[k];
        }
        return widths;
    }

    private static int skipTaken(int[] taken, int col) {
        while (col < taken.length && taken[col] > 0) {
            col++;
        }
        return col;
    }

    private static int nextRow(int[] taken) {
        for (int k = 0; k < taken.length; k++) {
            taken[k] = Math.max(0, taken[k] - 1);
        }
        return 0;
    }
}
