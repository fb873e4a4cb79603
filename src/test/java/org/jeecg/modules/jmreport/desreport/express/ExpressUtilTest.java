/*
 * Checks cell formulas end to end: calculate turns a text grid into designer-style report JSON,
 * wraps it in a Result<JimuReport>, runs ExpressUtil.calculateFormulas on it and parses the
 * rewritten JSON. withRow appends the formulas as grid row 3, which is spreadsheet row 4, so tests
 * read results from row 3 by column index, with A as 0 and M as 12.
 */
package org.jeecg.modules.jmreport.desreport.express;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.junit.jupiter.api.Test;

/**
 * 单元格公式：经 ExpressUtil.calculateFormulas 在 Result&lt;JimuReport&gt; 上计算，如 show 所做
 */
class ExpressUtilTest {

    /** 数据：A1..C3，M1 为日期；第 2 行 B2 为文本，C2 为空 */
    private static final String[][] DATA = {
            {"10", "20", "30", null, null, null, null, null, null, null, null, null, "2024-03-05"},
            {"5", "abc", null},
            {"15.5", "2", "-4"},
    };

    /** 设计器写出的报表 JSON：rows 含 len、isDrag，styles 为样式数组 */
    private static JSONObject calculate(String[][] grid, JSONArray styles) {
        return calculate(grid, styles, null);
    }

    /** formulaAttributes：加到每个公式单元格上的属性（如 style、decimalPlaces） */
    private static JSONObject calculate(String[][] grid, JSONArray styles, JSONObject formulaAttributes) {
        // The true flag makes fastjson keep keys in insertion order, so rows and cells are written
        // in grid order.
        JSONObject rows = new JSONObject(true);
        for (int r = 0; r < grid.length; r++) {
            JSONObject cells = new JSONObject(true);
            for (int c = 0; c < grid[r].length; c++) {
                // A null slot writes no cell at all, which is how C2 is empty.
                if (grid[r][c] != null) {
                    JSONObject cell = new JSONObject(true);
                    cell.put("text", grid[r][c]);
                    // Extra attributes go only on formula cells, whose text starts with =.
                    if (formulaAttributes != null && grid[r][c].startsWith("=")) {
                        cell.putAll(formulaAttributes);
                    }
                    cells.put(String.valueOf(c), cell);
                }
            }
            JSONObject row = new JSONObject(true);
            row.put("cells", cells);
            rows.put(String.valueOf(r), row);
        }
        rows.put("len", 100);
        rows.put("isDrag", true);
        JSONObject json = new JSONObject(true);
        json.put("rows", rows);
        json.put("styles", styles);
        json.put("cols", JSON.parseObject("{\"len\":26}"));
        json.put("merges", new JSONArray());
        JimuReport report = new JimuReport();
        report.setJsonStr(json.toJSONString());
        Result<JimuReport> result = Result.OK(report);
        // calculateFormulas updates the report inside result, so the JSON is read back from it.
        ExpressUtil.calculateFormulas(result);
        return JSON.parseObject(result.getResult().getJsonStr());
    }

    private static String[][] withRow(String... formulas) {
        return new String[][]{DATA[0], DATA[1], DATA[2], formulas};
    }

    private static JSONObject cell(JSONObject json, int row, int col) {
        return json.getJSONObject("rows").getJSONObject(String.valueOf(row)).getJSONObject("cells").getJSONObject(String.valueOf(col));
    }

    private static String text(JSONObject json, int row, int col) {
        return cell(json, row, col).getString("text");
    }

    @Test
    void formulaCellsBecomeTheirValues() {
        JSONObject json = calculate(withRow(
                "=SUM(A1:A3)", "=AVERAGE(A1:A3)", "=MAX(A1:C3)", "=MIN(A1:C3)",
                "=A1+B1*2", "=(A1+B1)/2", "=round(B4,2)", "=floor(A3)",
                "=case(A1>5,\"big\",\"small\")", "=concat(A1,B1)", "=date_str(M1,\"yyyy/MM/dd\")", "=cnmoney(A3)",
                "=sum(A1,B3)", "=ceil(A3)", "=SUM(A1:B1,C3)", "=SUM(A1:B1)*2", "=concat(A1, \"-\", B1)",
                "=(A1+B1)/(B3-0.5)"), new JSONArray());
        // Worked values: AVERAGE is 30.5/3 to ten places; round(B4,2) reads that AVERAGE result
        // from column B of the formula row, giving 10.17; (A1+B1)/(B3-0.5) is 30/1.5 = 20;
        // SUM(A1:B1,C3) is 10+20-4 = 26.
        String[] expected = {"30.5", "10.1666666667", "30", "-4", "50", "15", "10.17", "15",
                "big", "1020", "2024/03/05", "壹拾伍元伍角整", "12", "16", "26", "60", "10-20", "20"};
        for (int c = 0; c < expected.length; c++) {
            assertEquals(expected[c], text(json, 3, c), "column " + c);
        }
        // The formula text survives in the cell's exp attribute.
        assertEquals("=SUM(A1:A3)", cell(json, 3, 0).getString("exp"));
    }

    @Test
    void aCallInsideAMultiArgumentFunction() {
        // 参数中的 SUM(...)、round(...) 里的单元格也取值；以 SUM 开头的公式仍由聚合函数计算
        JSONObject json = calculate(withRow("=round(SUM(A1,B1),2)", "=cnmoney(SUM(A1,B1))", "=concat(A1,round(B1,2))",
                "=SUM(A1,B1)*round(C1,2)"), new JSONArray());
        assertEquals("30", text(json, 3, 0));
        assertEquals("叁拾元整", text(json, 3, 1));
        // Inside concat the rounded 20 keeps two places as 20.00, while the top-level round of 30
        // above prints just 30.
        assertEquals("1020.00", text(json, 3, 2));
        // 30 from the SUM times 30 from C1.
        assertEquals("900", text(json, 3, 3));
    }

    @Test
    void colorSetsTheCellStyle() {
        JSONObject json = calculate(withRow("=color(A1,\"#ff0000\")"), new JSONArray());
        assertEquals("10", text(json, 3, 0));
        int style = cell(json, 3, 0).getIntValue("style");
        // The cell's style value is an index into the styles array, whose entry holds the colour.
        assertEquals("#ff0000", json.getJSONArray("styles").getJSONObject(style).getString("color"));
    }

    @Test
    void rowNumbersDownAColumn() {
        // Rows 1 to 3 have a name beside row(); rows 4 to 6 hold only row(2).
        JSONObject json = calculate(new String[][]{
                {"序号", "姓名"}, {"=row()", "张三"}, {"=row()", "李四"}, {"=row()", "王五"},
                {"=row(2)"}, {"=row(2)"}, {"=row(2)"}}, new JSONArray());
        assertEquals("1", text(json, 1, 0));
        assertEquals("2", text(json, 2, 0));
        assertEquals("3", text(json, 3, 0));
        // 行内无其他文本时从 0 起
        assertEquals("0", text(json, 4, 0));
        assertEquals("1", text(json, 5, 0));
        assertEquals("2", text(json, 6, 0));
    }

    @Test
    void decimalPlacesOfANumberStyledCell() {
        JSONObject json = calculate(withRow("=AVERAGE(A1:A3)"), JSON.parseArray("[{\"format\":\"number\"}]"),
                JSON.parseObject("{\"style\":0,\"decimalPlaces\":2}"));
        // Style 0 has number format, and decimalPlaces 2 rounds 10.1666666667 to 10.17.
        assertEquals("10.17", text(json, 3, 0));
    }

    @Test
    void anEmptyCellDoesNotStopTheOthers() {
        // C2 为空：四则运算按 0（除数按 1），cnmoney 为空串，其余公式照常
        JSONObject json = calculate(withRow("=A1+C2", "=B1/C2", "=cnmoney(C2)", "=SUM(A1:C2)", "=round(C2,2)"), new JSONArray());
        assertEquals("10", text(json, 3, 0));
        assertEquals("20", text(json, 3, 1));
        assertEquals("", text(json, 3, 2));
        // 10+20+30+5 = 65; the text abc in B2 adds nothing.
        assertEquals("65", text(json, 3, 3));
        assertEquals("0", text(json, 3, 4));
    }

    @Test
    void aNonNumericCellDoesNotStopTheOthers() {
        // B2 为文本 "abc"：聚合函数跳过它；数字格式的单元格写着 "N/A" 也不影响计算
        String[][] grid = withRow("=SUM(A2:B2)", "=AVERAGE(A2:B2)", "=cnmoney(B2)", "=A1*2");
        JSONArray styles = JSON.parseArray("[{\"format\":\"number\"}]");
        // Row 1 is replaced so that D2 holds N/A.
        JSONObject json = calculate(new String[][]{grid[0], {"5", "abc", null, "N/A"}, grid[2], grid[3]}, styles);
        assertEquals("5", text(json, 3, 0));
        // AVERAGE(A2:B2) is 5, so the text cell is left out of the count as well as the sum.
        assertEquals("5", text(json, 3, 1));
        assertEquals("", text(json, 3, 2));
        assertEquals("20", text(json, 3, 3));
    }
}
