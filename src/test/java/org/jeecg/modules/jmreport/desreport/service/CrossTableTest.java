/*
 * Renders small cross-table reports through the service's show() and compares each rendered row as
 * its cell texts joined by |. show stores the template, adds a JSON dataset named d holding the
 * data, renders with empty parameters and parses the result; report, dataset, dbDao and service
 * come from ReportTestData. The tests cover column groups from groupRight, row groups from group,
 * dynamic values in the crossing cells, subtotals, empty data, missing column values and where
 * cells outside the block end up.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.junit.jupiter.api.Test;

/** group / groupRight / dynamic rows through show() */
class CrossTableTest extends ReportTestData {
    /**
     * After the quote swap this quarter is the JSON string Q\"2, so its value holds a literal
     * double quote, as the expected texts below show.
     */
    static final String SALES = "[{'region':'东','city':'甲','year':2023,'q':'Q1','amount':5,'qty':1},"
            + "{'region':'东','city':'甲','year':2024,'q':'Q1','amount':7,'qty':2},"
            + "{'region':'东','city':'乙','year':2023,'q':'Q\\\"2','amount':4,'qty':3},"
            + "{'region':'西','city':'丙','year':2023,'q':'Q1','amount':3,'qty':4}]";

    /** the rendered report of rows (single quotes for double) over a JSON dataset d */
    private JSONObject show(String rows, String data) {
        // Every single quote becomes a double quote, so template and data texts cannot contain a
        // literal single quote.
        String id = report("交叉表", rows.replace('\'', '"'), null);
        JmReportDb db = dataset(id, "d", "3");
        db.setJsonData(("{'data':" + data + "}").replace('\'', '"'));
        dbDao.insert(db);
        return JSONObject.parseObject(service.show(id, "{}", null).getResult().getJsonStr());
    }

    /** the texts of a rendered row, column by column */
    private static String line(JSONObject report, int row) {
        JSONObject cells = report.getJSONObject("rows").getJSONObject(String.valueOf(row)).getJSONObject("cells");
        StringBuilder line = new StringBuilder();
        // Walks columns until every present cell has been seen, writing gaps as empty texts, so
        // trailing gaps vanish; cells at 0, 1 and 4 give a|b|||c.
        for (int col = 0, left = cells.size(); left > 0; col++) {
            JSONObject cell = cells.getJSONObject(String.valueOf(col));
            line.append(col == 0 ? "" : "|").append(cell == null ? "" : cell.getString("text"));
            left -= cell == null ? 0 : 1;
        }
        return line.toString();
    }

    @Test
    void crossTableSpreadsTheGroupRightValuesOverMergedColumns() {
        JSONObject report = show("{'0':{'cells':{'0':{'text':'地区'},'1':{'text':'#{d.groupRight(year)}年','merge':[0,1]},'4':{'text':'备注'}}},"
                + "'1':{'cells':{'0':{'text':'#{d.group(region)}'},'1':{'text':'#{d.dynamic(amount)}'},'2':{'text':'#{d.dynamic(qty)}'},'4':{'text':'x'}}},'len':100}",
                "[{'region':'东','year':2023,'amount':5,'qty':1},{'region':'东','year':2024,'amount':7,'qty':2},{'region':'No\\\"rth','year':2023,'amount':3,'qty':4}]");
        // Two years times two measures fill B to E; 备注 from template column E ends in column F.
        assertEquals("地区|2023年||2024年||备注", line(report, 0));
        // Each year header is merged over its amount and qty columns.
        assertEquals("[\"B1:C1\",\"D1:E1\"]", report.getString("merges"));
        // No"rth comes out before 东 even though 东 comes first in the data, and its 2024 columns
        // stay blank.
        assertEquals("No\"rth|3|4|||x", line(report, 1));
        assertEquals("东|5|1|7|2|x", line(report, 2));
    }

    @Test
    void twoGroupRightLevels() {
        JSONObject report = show("{'0':{'cells':{'0':{'text':'地区'},'1':{'text':'#{d.groupRight(year)}','direction':'right'}}},"
                + "'1':{'cells':{'1':{'text':'#{d.groupRight(q)}','direction':'right'}}},"
                + "'2':{'cells':{'0':{'text':'#{d.group(region)}'},'1':{'text':'#{d.dynamic(amount)}'}}},'len':100}", SALES);
        // 2023 spans Q1 and Q"2, so only it gets a merge; 2024 has Q1 only.
        assertEquals("地区|2023||2024", line(report, 0));
        assertEquals("[\"B1:C1\"]", report.getString("merges"));
        assertEquals("|Q1|Q\"2|Q1", line(report, 1));
        assertEquals("东|5|4|7", line(report, 2));
        // 西 has 2023 Q1 only, so its other two columns are blank.
        assertEquals("西|3||", line(report, 3));
    }

    @Test
    void subtotalRowAfterEachGroup() {
        JSONObject report = show("{'0':{'cells':{'0':{'text':'地区'},'1':{'text':'城市'},'2':{'text':'#{d.groupRight(year)}','direction':'right'}}},"
                + "'1':{'cells':{'0':{'text':'#{d.group(region)}','subtotal':true},'1':{'text':'#{d.group(city)}'},"
                + "'2':{'text':'#{d.dynamic(amount)}','subtotal':true}}},'len':100}", SALES);
        assertEquals("地区|城市|2023|2024", line(report, 0));
        // Within 东, 乙 comes before 甲.
        assertEquals("东|乙|4|", line(report, 1));
        assertEquals("东|甲|5|7", line(report, 2));
        // Subtotal for 东: 5+4 = 9 in 2023 and 7 in 2024.
        assertEquals("东|合计|9|7", line(report, 3));
        assertEquals("西|丙|3|", line(report, 4));
        // 西 has no 2024 amount, yet its subtotal shows 0 where the detail row is blank.
        assertEquals("西|合计|3|0", line(report, 5));
    }

    @Test
    void emptyDatasetLeavesTheBlockBlank() {
        JSONObject report = show("{'0':{'cells':{'0':{'text':'地区'},'1':{'text':'#{d.groupRight(year)}','direction':'right'}}},"
                + "'1':{'cells':{'0':{'text':'#{d.group(region)}'},'1':{'text':'#{d.dynamic(amount)}'}}},"
                + "'2':{'cells':{'0':{'text':'尾'}}},'len':100}", "[]");
        // With no data the header keeps one blank column and the group row stays a single blank
        // row, so 尾 remains at row 2.
        assertEquals("地区|", line(report, 0));
        assertEquals("|", line(report, 1));
        assertEquals("尾", line(report, 2));
    }

    @Test
    void cellsBesideAndBelowTheBlockKeepTheirPlace() {
        JSONObject report = show("{'0':{'cells':{'0':{'text':'地区'},'1':{'text':'#{d.groupRight(year)}','direction':'right'},'2':{'text':'备注'},'3':{'text':'说明'},'7':{'text':'远'}}},"
                + "'1':{'cells':{'0':{'text':'#{d.group(region)}'},'1':{'text':'#{d.dynamic(amount)}'},'2':{'text':'x'},'3':{'text':'y'},'7':{'text':'far'}}},"
                + "'2':{'cells':{'0':{'text':'合计'},'1':{'text':'=SUM(B2)'},'2':{'text':'z'}}},"
                + "'3':{'cells':{'0':{'text':'尾'}}},'len':100}",
                "[{'region':'东','year':2023,'amount':5},{'region':'东','year':2024,'amount':7},{'region':'西','year':2025,'amount':3}]");
        // Three years fill B to D; 备注 and 说明 move from C and D to E and F, while 远 stays in H.
        assertEquals("地区|2023|2024|2025|备注|说明||远", line(report, 0));
        assertEquals("东|5|7||x|y||far", line(report, 1));
        assertEquals("西|||3|x|y||far", line(report, 2));
        // The summary row's =SUM(B2) is copied per year, and its z moves right with the other
        // cells.
        assertEquals("合计|5|7|3|z", line(report, 3));
        // The copied formula in column D covers both data rows, D2:D3.
        assertEquals("=SUM(D2:D3)", report.getJSONObject("rows").getJSONObject("3").getJSONObject("cells").getJSONObject("3").getString("exp"));
        assertEquals("尾", line(report, 4));
    }

    @Test
    void groupRightWithoutGroupFillsOneRow() {
        JSONObject oneLevel = show("{'0':{'cells':{'0':{'text':'年'},'1':{'text':'#{d.groupRight(year)}','direction':'right'}}},"
                + "'1':{'cells':{'0':{'text':'金额'},'1':{'text':'#{d.dynamic(amount)}'}}},'len':100}", SALES);
        assertEquals("年|2023|2024", line(oneLevel, 0));
        // Without a row group only one row is filled, and 2023 shows 5 though the 2023 records
        // hold 5, 4 and 3: the first matching value, not a sum.
        assertEquals("金额|5|7", line(oneLevel, 1));

        JSONObject twoLevels = show("{'0':{'cells':{'0':{'text':'年'},'1':{'text':'#{d.groupRight(year)}','direction':'right'}}},"
                + "'1':{'cells':{'1':{'text':'#{d.groupRight(q)}','direction':'right'}}},"
                + "'2':{'cells':{'0':{'text':'金额'},'1':{'text':'#{d.dynamic(amount)}'}}},'len':100}", SALES);
        assertEquals("年|2023||2024", line(twoLevels, 0));
        assertEquals("|Q1|Q\"2|Q1", line(twoLevels, 1));
        // 2023 Q1 again shows 5 rather than 5+3.
        assertEquals("金额|5|4|7", line(twoLevels, 2));
    }

    @Test
    void cellRightOfTheBlockWithoutGroupKeepsItsPlaceBehindTheCopies() {
        JSONObject report = show("{'0':{'cells':{'0':{'text':'年'},'1':{'text':'#{d.groupRight(year)}','direction':'right'},'2':{'text':'备注'},'4':{'text':'远'}}},"
                + "'1':{'cells':{'0':{'text':'金额'},'1':{'text':'#{d.dynamic(amount)}'},'2':{'text':'x'},'4':{'text':'far'}}},"
                + "'2':{'cells':{'0':{'text':'合计'},'1':{'text':'=SUM(B2)'},'2':{'text':'z'}}},'len':100}", SALES);
        // Two years shift 备注 from C to D, while 远 stays in E.
        assertEquals("年|2023|2024|备注|远", line(report, 0));
        assertEquals("金额|5|7|x|far", line(report, 1));
        // SUM(B2) over the single data row gives each year's 5 and 7.
        assertEquals("合计|5|7|z", line(report, 2));
    }

    @Test
    void threeGroupRightLevelsWithOneRowPerInnermostGroup() {
        JSONObject report = show("{'0':{'cells':{'0':{'text':'地区'},'1':{'text':'#{d.groupRight(year)}','direction':'right'}}},"
                + "'1':{'cells':{'1':{'text':'#{d.groupRight(q)}','direction':'right'}}},"
                + "'2':{'cells':{'1':{'text':'#{d.groupRight(m)}','direction':'right'}}},"
                + "'3':{'cells':{'0':{'text':'#{d.group(region)}'},'1':{'text':'#{d.dynamic(amount)}'}}},'len':100}",
                "[{'region':'东','year':2023,'q':'Q1','m':1,'amount':5},{'region':'东','year':2023,'q':'Q1','m':2,'amount':6},"
                + "{'region':'东','year':2024,'q':'Q1','m':1,'amount':7},{'region':'西','year':2023,'q':'Q1','m':1,'amount':3}]");
        assertEquals("地区|2023||2024", line(report, 0));
        assertEquals("|Q1||Q1", line(report, 1));
        assertEquals("|1|2|1", line(report, 2));
        // Two months under 2023 Q1 give 东 two columns, 5 and 6.
        assertEquals("东|5|6|7", line(report, 3));
        assertEquals("西|3||", line(report, 4));
    }

    @Test
    void rowsWithoutAGroupRightValue() {
        JSONObject withoutGroup = show("{'0':{'cells':{'0':{'text':'年'},'1':{'text':'#{d.groupRight(year)}','direction':'right'}}},"
                + "'1':{'cells':{'0':{'text':'金额'},'1':{'text':'#{d.dynamic(amount)}'}}},'len':100}",
                "[{'year':2023,'amount':5},{'year':null,'amount':2}]");
        // A null year yields a blank-headed column placed before 2023, holding amount 2.
        assertEquals("年||2023", line(withoutGroup, 0));
        assertEquals("金额|2|5", line(withoutGroup, 1));

        JSONObject withGroup = show("{'0':{'cells':{'0':{'text':'地区'},'1':{'text':'#{d.groupRight(year)}','direction':'right'}}},"
                + "'1':{'cells':{'0':{'text':'#{d.group(region)}'},'1':{'text':'#{d.dynamic(amount)}'}}},'len':100}",
                "[{'region':'东','year':2023,'amount':5},{'region':'西','amount':3}]");
        // Here a record with no year key yields a blank-headed column after 2023, filled only for
        // 西.
        assertEquals("地区|2023|", line(withGroup, 0));
        assertEquals("东|5|", line(withGroup, 1));
        assertEquals("西||3", line(withGroup, 2));
    }
}
