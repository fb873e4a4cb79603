/*
 * Wraps the Apache POI CellReference conversions in one-based column numbering.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import org.apache.poi.ss.util.CellReference;

/**
 * 列字母与列号互转（1 起：A=1，Z=26，AA=27）。
 * 公式分析（FunctionAnalysisUtils、ExpressHandler、AggregateFunctionAnalyser）与导出（ExcelExporter）共用这一份换算。
 */
public class ExcelColumn {

    /** 列号转列字母：1 为 "A"，27 为 "AA" */
    public static String toColumnName(int columnNumber) {
        // The POI method counts from zero, so 27 becomes 26, which is AA.
        return CellReference.convertNumToColString(columnNumber - 1);
    }

    /** 列字母转列号：A 为 1，AA 为 27。length 为列字母的长度，调用方都传整串，换算按整串进行 */
    public static int columnToNumber(String column, int length) {
        // The POI index counts from zero, so AA gives 26 and then 27.
        return CellReference.convertColStringToIndex(column) + 1;
    }
}
