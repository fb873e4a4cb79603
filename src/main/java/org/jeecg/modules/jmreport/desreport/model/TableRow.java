/*
 * Holds one row of iText PDF cells together with two candidate heights and a border flag.
 * getRealRowHeight picks the height to use based on whether the row has a wrapping text cell.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.itextpdf.layout.element.Cell;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格栏
 */
@Data
public class TableRow {
    /**
     * The constructor replaces this default list with the caller's list.
     */
    private List<Cell> cellList = new ArrayList<>();
    /**
     * Scaled height, used when no cell wraps text.
     */
    private int height;
    /**
     * Height used instead of height once a text-wrapping cell is present.
     */
    private int mergeHeight;
    private boolean hasBorder;
    /**
     * The constructor always sets this false; only the Lombok-generated setter changes it.
     */
    private boolean hasTextWarpCell;

    public TableRow(List<Cell> cellList, int scaledHeight, int mergedHeight, boolean border) {
        this.cellList = cellList;
        this.height = scaledHeight;
        this.mergeHeight = mergedHeight;
        this.hasBorder = border;
        this.hasTextWarpCell = false;
    }

    /**
     * With height 20, mergeHeight 45 and hasTextWarpCell true, the result is 45; with the flag
     * false, it is 20.
     */
    public int getRealRowHeight() {
        if (this.hasTextWarpCell) {
            return mergeHeight;
        } else {
            return height;
        }

    }
}
