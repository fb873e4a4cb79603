/*
 * Renders templates through show() and reads the resulting JSON to check how #{dataset.field} list
 * rows expand. Each expanded row becomes one row per record, and every row, merge and chart anchor
 * below it is pushed down by the rows added. The inherited helpers save the template and its SQL
 * or inline-JSON datasets before each call. line() flattens a rendered row into pipe-joined text
 * so whole rows can be compared at once.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.junit.jupiter.api.Test;

/** #{ds.field} list rows through show() */
class ListRowTest extends ReportTestData {

    /**
     * Passes the parameters as a JSON string with a null third argument, then parses the rendered
     * jsonStr.
     */
    private JSONObject show(String id, String params) {
        return JSONObject.parseObject(service.show(id, params, null).getResult().getJsonStr());
    }

    private static JSONObject cell(JSONObject report, int row, int col) {
        return report.getJSONObject("rows").getJSONObject(String.valueOf(row)).getJSONObject("cells").getJSONObject(String.valueOf(col));
    }

    /**
     * Missing cells become empty fields, so a row with cells only in columns 0 and 2 reads "a||c".
     */
    private static String line(JSONObject report, int row, int cols) {
        StringBuilder line = new StringBuilder();
        for (int col = 0; col < cols; col++) {
            JSONObject cell = cell(report, row, col);
            line.append(col == 0 ? "" : "|").append(cell == null ? "" : cell.getString("text"));
        }
        return line.toString();
    }

    @Test
    void listRowsGroupsTotalsAndWhatLiesBelowMoveDown() {
        // Trace: o has three records, so template row 1 becomes rows 1–3. This pushes the total
        // from row 2 to row 4 and widens =SUM(B2) to B2:B4, so 10.5+20+30 gives 60.5. The s rows
        // then take rows 5–7. The remark row moves from 4 to 8, its merge moves from A5:B5 to
        // A9:B9, and the chart anchor at row 4 moves with it.
        String id = report("列表", ("{'0':{'cells':{'0':{'text':'客户'},'1':{'text':'金额'},'2':{'text':'性别'}}},"
                + "'1':{'cells':{'0':{'text':'#{o.name}','style':1},'1':{'text':'#{o.amount}'},'2':{'text':'#{o.sex}','merge':[0,1]}},'height':30},"
                + "'2':{'cells':{'0':{'text':'合计'},'1':{'text':'=SUM(B2)'}}},"
                + "'3':{'cells':{'0':{'text':'#{s.group(region)}'},'1':{'text':'#{s.city}'}}},"
                + "'4':{'cells':{'0':{'text':'备注','merge':[0,1]}}},'len':100}").replace('\'', '"'),
                "\"styles\":[{},{}],\"merges\":[\"A5:B5\",\"C2:D2\"],\"chartList\":[{\"row\":4,\"col\":2,\"layer_id\":\"c1\"}]");
        sqlDataset(id, "o", "select * from demo_order order by id");
        JmReportDb s = dataset(id, "s", "3");
        // The third city holds a backslash and quotes. The expected cell text shows them unescaped
        // exactly once.
        s.setJsonData("{\"data\":[{\"region\":\"东\",\"city\":\"甲\"},{\"region\":\"东\",\"city\":\"乙\"},{\"region\":\"西\",\"city\":\"C:\\\\tmp \\\"丙\\\"\"}]}");
        dbDao.insert(s);

        JSONObject report = show(id, "{}");
        assertEquals("客户|金额|性别", line(report, 0, 3));
        assertEquals("张三|10.5|1", line(report, 1, 3));
        assertEquals("李四|20.00|2", line(report, 2, 3));
        assertEquals("王五|30.00|1", line(report, 3, 3));
        // Row 3 is the third generated row, so the template row's style index and height of 30
        // must be copied to every generated row, not just the first.
        assertEquals(1, cell(report, 3, 0).getIntValue("style"));
        assertEquals(30, report.getJSONObject("rows").getJSONObject("3").getIntValue("height"));
        assertEquals("=SUM(B2:B4)", cell(report, 4, 1).getString("exp"));
        assertEquals("60.5", cell(report, 4, 1).getString("text"));
        assertEquals("东|甲", line(report, 5, 2));
        // Equal region values next to each other are merged. The first record's region spans rows
        // 5–6, which gives merge [1,0] (one extra row, no extra column) and A6:A7, and the second
        // row's region cell is left blank.
        assertEquals("[1,0]", cell(report, 5, 0).getString("merge"));
        assertEquals("|乙", line(report, 6, 2));
        assertEquals("西|C:\\tmp \"丙\"", line(report, 7, 2));
        assertEquals("备注", cell(report, 8, 0).getString("text"));
        assertEquals("c1", cell(report, 8, 2).getString("virtual"));
        // The template merge C2:D2 is repeated once per generated row.
        assertEquals("[\"C2:D2\",\"C3:D3\",\"C4:D4\",\"A6:A7\",\"A9:B9\"]", report.getString("merges"));
    }

    @Test
    void crossTableBelowAListRowMovesTheMergeAndChartBelowIt() {
        // Trace: row 0 expands to three rows, pushing the cross table from row 1 to row 3.
        // groupRight spreads the years to the right over columns 1–2, and dynamic fills each
        // region/year cell. The second region has only the later year, so its first-year cell is
        // blank. The remark row ends at row 6, and its merge and chart move from row 4 to row 7.
        String id = report("列表交叉", ("{'0':{'cells':{'0':{'text':'#{o.name}'}}},"
                + "'1':{'cells':{'0':{'text':'地区'},'1':{'text':'#{d.groupRight(year)}','direction':'right'}}},"
                + "'2':{'cells':{'0':{'text':'#{d.group(region)}'},'1':{'text':'#{d.dynamic(amount)}'}}},"
                + "'3':{'cells':{'0':{'text':'注','merge':[0,1]}}},'len':100}").replace('\'', '"'),
                "\"merges\":[\"A4:B4\"],\"chartList\":[{\"row\":3,\"col\":2,\"layer_id\":\"c1\"}]");
        sqlDataset(id, "o", "select * from demo_order order by id");
        JmReportDb d = dataset(id, "d", "3");
        d.setJsonData("{\"data\":[{\"region\":\"东\",\"year\":2023,\"amount\":5},{\"region\":\"西\",\"year\":2024,\"amount\":3}]}");
        dbDao.insert(d);

        JSONObject report = show(id, "{}");
        assertEquals("王五", line(report, 2, 1));
        assertEquals("地区|2023|2024", line(report, 3, 3));
        assertEquals("西||3", line(report, 5, 3));
        assertEquals("注", line(report, 6, 1));
        assertEquals("c1", cell(report, 6, 2).getString("virtual"));
        assertEquals("[\"A7:B7\"]", report.getString("merges"));
    }

    @Test
    void pagedAndEmptyDatasets() {
        // o is paged. e's SQL can never match, so it always returns no records.
        String id = report("分页列表", "{\"0\":{\"cells\":{\"0\":{\"text\":\"#{o.name}\"}}},\"1\":{\"cells\":{\"0\":{\"text\":\"#{e.name}\"}}},\"len\":100}", null);
        JmReportDb db = dataset(id, "o", "0");
        db.setDbDynSql("select * from demo_order order by id");
        db.setIsPage("1");
        dbDao.insert(db);
        sqlDataset(id, "e", "select * from demo_order where 1=0");

        // Page 2 of size 2 over three records holds only the third one. Row 0 shows it, the empty
        // dataset leaves row 1 blank, and no row 2 exists, so a one-record page adds no rows.
        JSONObject page2 = show(id, "{\"pageNo\":2,\"pageSize\":2}");
        assertEquals("王五", line(page2, 0, 1));
        assertEquals("", line(page2, 1, 1));
        assertFalse(page2.getJSONObject("rows").containsKey("2"));
    }
}
