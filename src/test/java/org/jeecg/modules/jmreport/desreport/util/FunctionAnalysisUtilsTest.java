/*
 * Checks evaluateFormula on a fixed rows JSON. A reference such as B3 maps column letter to cell
 * index and row number to row key minus one. Ranges and comma lists feed SUM, AVERAGE, MAX and
 * MIN, arithmetic works on cell values, and results come back as strings without a trailing .0.
 */
package org.jeecg.modules.jmreport.desreport.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * PDF 导出的公式计算：FunctionAnalysisUtils.evaluateFormula 读 rows 中的单元格
 */
class FunctionAnalysisUtilsTest {

    /**
     * A1..C3 为 1 2 3 / 10 20 30 / 100 200 300；第 4 行 -5 -7 1234567.89；
     * 第 5 行 A5=0、B5 为空、C5 为 "-"、D5 为文本；第 6 行是补齐的空行，第 7 行只有 B7
     */
    private static final JSONObject ROWS = JSON.parseObject("{"
            + "\"0\":{\"cells\":{\"0\":{\"text\":\"1\"},\"1\":{\"text\":\"2\"},\"2\":{\"text\":\"3\"}}},"
            + "\"1\":{\"cells\":{\"0\":{\"text\":\"10\"},\"1\":{\"text\":\"20\"},\"2\":{\"text\":\"30\"}}},"
            + "\"2\":{\"cells\":{\"0\":{\"text\":\"100\"},\"1\":{\"text\":\"200\"},\"2\":{\"text\":\"300\"}}},"
            + "\"3\":{\"cells\":{\"0\":{\"text\":\"-5\"},\"1\":{\"text\":\"-7\"},\"2\":{\"text\":\"1234567.89\"}}},"
            + "\"4\":{\"cells\":{\"0\":{\"text\":\"0\"},\"1\":{\"text\":\"\"},\"2\":{\"text\":\"-\"},\"3\":{\"text\":\"abc\"}}},"
            + "\"5\":{},"
            + "\"6\":{\"cells\":{\"1\":{\"text\":\"7\"}}},"
            + "\"len\":100,\"isDrag\":true}");

    private static String eval(String formula) {
        return FunctionAnalysisUtils.evaluateFormula(formula, ROWS);
    }

    @Test
    void aggregatesOverARange() {
        // A1:A3 is 1+10+100 = 111; A1:C3 adds all nine cells to get 666.
        assertEquals("111", eval("=SUM(A1:A3)"));
        assertEquals("666", eval("=SUM(A1:C3)"));
        // 111 / 3 = 37.
        assertEquals("37", eval("=AVERAGE(A1:A3)"));
        assertEquals("300", eval("=MAX(A1:C3)"));
        assertEquals("1", eval("=MIN(A1:C3)"));
        // MAX(-5, -7) = -5, so negative values are kept.
        assertEquals("-5", eval("=MAX(A4:B4)"));
        assertEquals("1234867.89", eval("=SUM(C3:C4)"));
    }

    @Test
    void aggregatesOverAListOfCells() {
        assertEquals("201", eval("=SUM(A1,B3)"));
        // (1 + 200) / 2 = 100.5.
        assertEquals("100.5", eval("=AVERAGE(A1,B3)"));
        assertEquals("30", eval("=MAX(A1,C2)"));
        // A5 holds 0, which counts: MIN(0, 3) = 0.
        assertEquals("0", eval("=MIN(A5,C1)"));
    }

    @Test
    void arithmeticFormula() {
        // 1 + 20*2 = 41, so * binds tighter than +.
        assertEquals("41", eval("=A1+B2*2"));
        assertEquals("10.5", eval("=(A1+B2)/2"));
        assertEquals("1", eval("=A1"));
    }

    @Test
    void emptyAndNonNumericCells() {
        // 空单元格、文本都不计，也不抛错
        assertEquals("1234555.89", eval("=SUM(A4:C5)"));
    }
}
