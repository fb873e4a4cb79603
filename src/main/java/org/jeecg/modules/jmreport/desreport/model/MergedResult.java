/*
 * Says whether an excel cell is merged, and gives the row and column bounds of its region.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * excel 单元格所在的合并区域
 */
@Data
@AllArgsConstructor
public class MergedResult {
    private boolean merged;
    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;
}
