/*
 * Runs show() against every dataset kind and checks either the first row's cell text or the
 * per-dataset ReportDbInfo from getDataList(). The kinds covered are SQL on the application's
 * database and on a registered second source, HTTP API, Spring-bean Java and inline JSON.
 * Parameters named dataset__field target one dataset's fields, while plain names feed template
 * variables such as ${name}. Master-detail links and chart data reuse the same datasets and
 * parameter handling. The nested configuration registers the bean that Java datasets look up by
 * its bean name.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class ReportShowTest extends ReportTestData {
    /**
     * Used only to store the master-detail link in the Java master test.
     */
    @Autowired
    JimuReportLinkDao linkDao;

    /**
     * The bean method's name, demoDataSet, is the key Java datasets set through setJavaValue.
     */
    @TestConfiguration
    static class JavaDataSet {
        /** a Java dataset a program registers by Spring key */
        @Bean
        IDataSetFactory demoDataSet() {
            return new IDataSetFactory() {
                public List<Map<String, Object>> createData(Map<String, Object> param) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    Map<String, Object> row = new HashMap<>();
                    // The suffix is echoed back. Given j__suffix "!", the test expects "来自Java!",
                    // which shows the j__ prefix is stripped before createData sees the map.
                    row.put("title", "来自Java" + param.get("suffix"));
                    rows.add(row);
                    return rows;
                }

                // The paged form wraps the same single row with a total of 1.
                public JmPage<Map<String, Object>> createPageData(Map<String, Object> param) {
                    JmPage<Map<String, Object>> page = new JmPage<>();
                    page.setRecords(createData(param));
                    page.setTotal(1L);
                    return page;
                }
            };
        }
    }

    /**
     * Reads only row 0. text() throws a NullPointerException if the column is absent.
     */
    private JSONObject cells(JimuReport shown) {
        return JSONObject.parseObject(shown.getJsonStr()).getJSONObject("rows").getJSONObject("0").getJSONObject("cells");
    }

    private String text(JimuReport shown, int col) {
        return cells(shown).getJSONObject(String.valueOf(col)).getString("text");
    }

    @Test
    void sqlOnTheOwnDatabaseFillsCellsAndFormulas() {
        // The formula runs after the fill: the first record's amount is 10.5, so =B1*2 gives 21.
        // The dbexps sum covers all three records and gives 60.50.
        String id = report("SQL报表", row("客户:${ds.name}", "${ds.amount}", "=B1*2", "${ds.sum(amount)}"), "\"dbexps\":[\"ds.sum(amount)\"]");
        // If name is absent or empty, the FreeMarker block adds no filter. A name matching no
        // record leaves ${ds.name} empty, so the cell reads "客户:".
        JmReportDb db = sqlDataset(id, "ds", "select * from demo_order where 1=1 <#if name?? && name?length gt 0> and name='${name}'</#if> order by id");
        // Registers sex as a field of ds, which is what makes the ds__sex parameter below filter
        // the dataset.
        field(db, "sex", 1, 1, null);

        JimuReport all = service.show(id, "{}", null).getResult();
        assertEquals("客户:张三", text(all, 0));
        assertEquals("21", text(all, 2));
        assertEquals("60.50", text(all, 3));
        assertEquals(3, ((ReportDbInfo) all.getDataList().get("ds")).getList().size());

        assertEquals("客户:李四", text(service.show(id, "{\"name\":\"李四\"}", null).getResult(), 0));
        assertEquals("客户:", text(service.show(id, "{\"name\":\"x\"}", null).getResult(), 0));
        JimuReport searched = service.show(id, "{\"ds__sex\":\"2\"}", null).getResult();
        assertEquals("客户:李四", text(searched, 0));
        // The field filter also narrows the dbexps sum, so it covers one record and gives 20.00.
        assertEquals("20.00", text(searched, 3));

        // WHERE in capitals takes the configured parameter values too
        JmReportDb upper = sqlDataset(id, "up", "select * from demo_order WHERE amount >= ${minAmount}");
        param(upper, "minAmount", "20", 0);
        // With no values passed, ${minAmount} takes its configured value of 20. The expected text
        // also shows WHERE returned in lower case.
        assertEquals("select * from demo_order where amount >= 20", service.getBaseSql(upper, new JSONObject()));
    }

    @Test
    void badSqlComesBackAsItsError() {
        String id = report("坏SQL", row("${ds.name}"), null);
        sqlDataset(id, "ds", "select * from no_such_table");
        // The database error reaches the caller inside a JimuReportException. H2 names the unknown
        // table in upper case, so the message is checked for NO_SUCH_TABLE.
        JimuReportException error = assertThrows(JimuReportException.class, () -> service.show(id, "{}", null));
        assertTrue(error.getMessage().contains("NO_SUCH_TABLE"), error.getMessage());

        String refused = report("删除SQL", row("${ds.name}"), null);
        sqlDataset(refused, "ds", "delete from demo_order");
        assertThrows(JimuReportException.class, () -> service.show(refused, "{}", null));
        // The count is still 3, which shows the refused delete never ran.
        assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM demo_order", Integer.class));
    }

    @Test
    void templatesMayNotCreateArbitraryClasses() {
        // ?new of a class FreeMarker does not allow is refused: the SQL is left unrendered and fails
        String id = report("模板建类", row("${ds.name}"), null);
        sqlDataset(id, "ds", "select * from demo_order where name = '${'freemarker.template.utility.ObjectConstructor'?new()('java.lang.String','张三')}'");
        assertThrows(JimuReportException.class, () -> service.show(id, "{}", null));
    }

    @Test
    void sqlIsPagedOnAKeyedDataSourceAndTheOwnDatabase() {
        // DB_CLOSE_DELAY=-1 keeps this in-memory H2 database alive between connections. CREATE IF
        // NOT EXISTS followed by DELETE makes the setup repeatable.
        String url = "jdbc:h2:mem:second;MODE=MySQL;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
        new JdbcTemplate(new DriverManagerDataSource(url, "sa", "")).execute(
                "CREATE TABLE IF NOT EXISTS city (name VARCHAR(10)); DELETE FROM city; INSERT INTO city VALUES ('c1'),('c2'),('c3')");
        String sourceId = "second-" + port;
        // Dataset k reaches this database only through setDbSource with this row's id.
        jdbc.update("INSERT INTO jimu_report_data_source (id, db_url, db_username, db_password, db_driver) VALUES (?,?,?,?,?)",
                sourceId, url, "sa", "", "org.h2.Driver");
        String id = report("外部数据源", row("${k.name}", "${own.name}"), null);
        JmReportDb own = dataset(id, "own", "0");
        own.setIsPage("1");
        own.setDbDynSql("select * from demo_order order by id");
        dbDao.insert(own);
        JmReportDb db = dataset(id, "k", "0");
        db.setDbSource(sourceId);
        db.setIsPage("1");
        db.setDbDynSql("select * from city order by name desc");
        dbDao.insert(db);

        // k is ordered descending (c3, c2, c1), so page 2 of size 2 shows c1, and own shows its
        // third record. getCount is the 3 records and getTotal is 2, which matches ceil(3/2)
        // pages.
        JimuReport page2 = service.show(id, "{\"pageNo\":2,\"pageSize\":2}", null).getResult();
        assertEquals("c1", text(page2, 0));
        assertEquals("王五", text(page2, 1));
        ReportDbInfo info = (ReportDbInfo) page2.getDataList().get("k");
        assertEquals(3L, info.getCount());
        assertEquals(2L, info.getTotal());
        // printAll ignores paging, so all three rows come back.
        JimuReport printed = service.show(id, "{\"printAll\":\"1\"}", null).getResult();
        assertEquals(3, ((ReportDbInfo) printed.getDataList().get("k")).getList().size());
    }

    @Test
    void apiDatasetsReadTheProgramsOwnEndpoints() {
        String id = report("API报表", row("${u.cname}", "${u.riqi}", "${o.dName}"), null);
        JmReportDb users = dataset(id, "u", "1");
        // Both placeholder styles must resolve to the running server for the endpoints to return
        // data. An empty cname returns 30 records, and u__cname and o__id fill ${cname} and ${id}.
        users.setApiUrl("{{domainURL}}/jmreport/test/getUserMsg?cname='${cname}'&riqi=${riqi}");
        dbDao.insert(users);
        param(users, "cname", "", 1);
        param(users, "riqi", null, 1);
        JmReportDb orders = dataset(id, "o", "1");
        orders.setApiUrl("#{api_base_path}/jmreport/test/getOrder?id=${id}");
        dbDao.insert(orders);
        param(orders, "id", "", 1);

        JimuReport all = service.show(id, "{}", null).getResult();
        assertEquals(30, ((ReportDbInfo) all.getDataList().get("u")).getList().size());
        assertEquals("张三", text(all, 2));
        JimuReport filtered = service.show(id, "{\"u__cname\":\"牛奶16\",\"o__id\":\"2\"}", null).getResult();
        assertEquals("牛奶16", text(filtered, 0));
        assertEquals("2022年10月22日", text(filtered, 1));
        assertEquals("李四", text(filtered, 2));
    }

    @Test
    void javaBeanAndJsonDatasets() {
        String id = report("Java与JSON", row("${j.title}", "${js.name}", "${js.path}"), null);
        JmReportDb java = dataset(id, "j", "2");
        java.setJavaType("spring-key");
        java.setJavaValue("demoDataSet");
        dbDao.insert(java);
        JmReportDb json = dataset(id, "js", "3");
        // The path value's quotes and backslashes must come out unescaped exactly once. The \\n
        // stays a backslash followed by n, not a newline.
        json.setJsonData("{\"data\":[{\"name\":\"甲\",\"kind\":\"a\",\"path\":\"say \\\"C:\\\\tmp\\\\new\\\\x\\\"\"},{\"name\":\"乙\",\"kind\":\"b\"}]}");
        dbDao.insert(json);
        // js__kind "b" leaves only the second record, so the first row shows it.
        field(json, "kind", 1, 1, null);

        JimuReport shown = service.show(id, "{\"j__suffix\":\"!\"}", null).getResult();
        assertEquals("来自Java!", text(shown, 0));
        assertEquals("甲", text(shown, 1));
        assertEquals("say \"C:\\tmp\\new\\x\"", text(shown, 2));
        assertEquals("乙", text(service.show(id, "{\"js__kind\":\"b\"}", null).getResult(), 1));
    }

    @Test
    void jsonDatasetRangeSearchKeepsTheRowsBetweenTheBounds() {
        String id = report("JSON区间", row("${js.day}"), null);
        JmReportDb json = dataset(id, "js", "3");
        json.setJsonData("{\"data\":[{\"day\":\"2024-01-05\",\"n\":5},{\"day\":\"2024-02-10\",\"n\":15},{\"day\":\"2024-03-15\",\"n\":25}]}");
        dbDao.insert(json);
        field(json, "day", 1, 2, null);
        // Both fields are range searches read from _begin and _end parameters. n's widget type is
        // switched to number so its bounds compare as numbers: 10..20 keeps only 15. An empty or
        // missing end bound leaves the range open above.
        jdbc.update("UPDATE jimu_report_db_field SET widget_type = 'number' WHERE id = ?", field(json, "n", 1, 2, null).getId());

        assertEquals(List.of("2024-02-10"), days(id, "{\"js__day_begin\":\"2024-02-01\",\"js__day_end\":\"2024-02-28\"}"));
        assertEquals(List.of("2024-02-10", "2024-03-15"), days(id, "{\"js__day_begin\":\"2024-02-01\",\"js__day_end\":\"\"}"));
        assertEquals(List.of("2024-02-10"), days(id, "{\"js__n_begin\":\"10\",\"js__n_end\":\"20\"}"));
        assertEquals(List.of("2024-02-10", "2024-03-15"), days(id, "{\"js__n_begin\":\"10\"}"));
    }

    /** the "day" of each row dataset js shows for these parameters */
    private List<Object> days(String id, String params) {
        List<Object> days = new ArrayList<>();
        // Reads the dataset's records rather than rendered cells, so every record that passes the
        // filter is counted.
        for (Map<String, Object> row : ((ReportDbInfo) service.show(id, params, null).getResult().getDataList().get("js")).getList()) {
            days.add(row.get("day"));
        }
        return days;
    }

    @Test
    void aJavaBeanMasterHandsItsValuesToTheDetailDataset() {
        String id = report("主从Java", row("${j.title}", "${ds.got}"), null);
        JmReportDb java = dataset(id, "j", "2");
        java.setJavaType("spring-key");
        java.setJavaValue("demoDataSet");
        dbDao.insert(java);
        // ${t} is filled only through the link below, which maps the master's title field to t.
        // The detail therefore returns the master's echoed title.
        sqlDataset(id, "ds", "select '${t}' as got from demo_order where id = 1");
        JimuReportLink link = new JimuReportLink();
        link.setId("link-" + id);
        link.setReportId(id);
        link.setLinkType("4");
        link.setParameter("{\"main\":\"j\",\"sub\":\"ds\",\"subReport\":[{\"mainField\":\"title\",\"subParam\":\"t\"}]}");
        linkDao.insert(link);
        assertEquals("来自Java!", text(service.show(id, "{\"j__suffix\":\"!\"}", null).getResult(), 1));
    }

    @Test
    void chartDataAndChartTemplates() {
        // Chart data is found by layer_id and comes from the dataset named in extData.dbCode. The
        // SQL alias City comes back as key "city". An unknown layer returns null, and so does an
        // unknown chart type passed to addChart.
        String id = report("图表", row("a"), "\"chartList\":[{\"layer_id\":\"c1\",\"config\":{\"series\":[]},\"extData\":{\"dbCode\":\"ds\"}}]");
        sqlDataset(id, "ds", "select name, amount, 'Hangzhou' as City from demo_order order by id");
        JSONObject chart = service.getCharData(id, "c1", "[]", null);
        assertNotNull(chart.get("config"));
        assertTrue(chart.getString("dataList").contains("\"name\":\"张三\""), chart.getString("dataList"));
        assertTrue(chart.getString("dataList").contains("\"city\":\"Hangzhou\""), chart.getString("dataList"));
        assertNull(service.getCharData(id, "c2", "[]", null));
        assertEquals("bar", service.addChart("bar").getJSONArray("series").getJSONObject(0).getString("type"));
        assertNull(service.addChart("no-such-chart"));
    }

    @Test
    void chartDataTakesClientValuesAndRefusesWhatShowRefuses() {
        String chart = "\"chartList\":[{\"layer_id\":\"c1\",\"extData\":{\"dbCode\":\"ds\"}}]";
        String id = report("图表参数", row("a"), chart);
        sqlDataset(id, "ds", "select name from demo_order where name = '${name}'");
        // The client array's name value fills ${name}, so only the matching record comes back.
        assertEquals("[{\"name\":\"李四\"}]", service.getCharData(id, "c1", "[{\"name\":\"李四\"}]", null).getString("dataList"));

        String refused = report("删除图表", row("a"), chart);
        sqlDataset(refused, "ds", "delete from demo_order");
        // The chart path refuses the delete just as show() does, and the count confirms that
        // nothing was removed.
        assertThrows(JimuReportException.class, () -> service.getCharData(refused, "c1", "[]", null));
        assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM demo_order", Integer.class));
    }
}
