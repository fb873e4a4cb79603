/*
 * Drives the report service inside the running app that ReportTestData sets up. It covers saving
 * designer JSON, creating and renaming, view counts, the name check, copying with datasets and
 * links, paged and template listings, the SQL export script and the query bar. Nothing is deleted
 * between tests, so each test filters by names no other test uses; a shared name would change the
 * counts.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

class ReportStoreTest extends ReportTestData {
    /**
     * Only the copy test uses it, to put a link row on the source report and to read the copy's
     * links back.
     */
    @Autowired
    JimuReportLinkDao linkDao;

    @Test
    void saveReportInsertsThenUpdates() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("username", "alice");
        // JSON without excel_config_id returns a report with a new id, which the next assertion
        // shows is not stored yet.
        JimuReport fresh = service.saveReport(JSONObject.parseObject("{\"rows\":{}}"), request);
        assertNull(service.getById(fresh.getId()));

        String id = fresh.getId();
        JSONObject json = JSONObject.parseObject("{\"excel_config_id\":\"" + id + "\",\"rows\":{},\"designerObj\":{\"name\":\"销售\",\"type\":\"datainfo\"}}");
        // The first save under that id inserts the row and reports getIsRefresh true; the stored
        // jsonStr keeps rows but drops excel_config_id itself.
        assertTrue(service.saveReport(json, request).getIsRefresh());
        JimuReport saved = service.getById(id);
        assertEquals("销售", saved.getName());
        assertEquals("alice", saved.getCreateBy());
        assertTrue(saved.getJsonStr().contains("\"rows\""));
        assertFalse(saved.getJsonStr().contains("excel_config_id"), saved.getJsonStr());

        json = JSONObject.parseObject("{\"excel_config_id\":\"" + id + "\",\"rows\":{\"1\":{}},\"designerObj\":{\"name\":\"销售2\",\"type\":\"datainfo\"}}");
        // A second save under the same id updates the row in place and getIsRefresh turns false,
        // so the flag tells the first save from later ones.
        assertFalse(service.saveReport(json, request).getIsRefresh());
        assertEquals("销售2", service.getById(id).getName());
        assertTrue(service.getById(id).getJsonStr().contains("\"1\""));
        assertFalse(service.getById(id).getJsonStr().contains("excel_config_id"));
    }

    @Test
    void createUpdateAndCountViews() {
        String id = report("计数", row("a"), null);
        JimuReport report = service.getById(id);
        report.setName("计数2");
        // excelCreate given an object whose id is already stored changes that report, as the
        // read-back name shows, rather than failing.
        service.excelCreate(report);
        assertEquals("计数2", service.getById(id).getName());
        report.setName("计数3");
        assertEquals(1, service.updateById(report));
        assertEquals("计数3", service.getById(id).getName());
        service.updateViewCount(id);
        service.updateViewCount(id);
        // The helper stores view count 0, so two calls giving 2 show that each call adds one.
        assertEquals(2L, service.getById(id).getViewCount());

        // no view count nor template given: the column defaults (0), so it is listed and counted
        JimuReport bare = new JimuReport();
        bare.setName("计数无默认");
        bare.setType("datainfo");
        bare.setJsonStr("{}");
        String bareId = service.excelCreate(bare).getId();
        service.updateViewCount(bareId);
        assertEquals(1L, service.getById(bareId).getViewCount());
        assertEquals(1, service.excelQuery(null, "计数无默认", new MockHttpServletRequest(), 1, 10).getResult().getRecords().size());
    }

    @Test
    void reportNamesInUseByAnotherLiveReportAreRefused() {
        String id = report("唯一名称", row("a"), null);
        JimuReport other = new JimuReport();
        other.setName("唯一名称");
        assertFalse(service.excelQueryName(other));
        other.setName("另一个名称");
        assertTrue(service.excelQueryName(other));
        JimuReport same = service.getById(id);
        // The holder passes its own check, so a report is never counted as clashing with its own
        // name.
        assertTrue(service.excelQueryName(same));
        JimuReport deleted = service.getById(id);
        deleted.setDelFlag(1);
        service.updateById(deleted);
        other.setName("唯一名称");
        // Once the holder has delFlag 1 the same name is allowed again, so deleted reports are
        // left out of the check.
        assertTrue(service.excelQueryName(other));
    }

    @Test
    void copyTakesDatasetsFieldsParamsAndLinks() {
        String id = report("原表", row("${ds.name}"), "\"chartList\":[]");
        JmReportDb db = sqlDataset(id, "ds", "select * from demo_order");
        field(db, "name", 1, 1, null);
        param(db, "p", "1", 0);
        JimuReportLink link = new JimuReportLink();
        link.setId("link-" + id);
        link.setReportId(id);
        link.setLinkType("4");
        link.setParameter("{\"main\":\"ds\",\"sub\":\"ds2\",\"subReport\":[]}");
        linkDao.insert(link);

        service.reportCopy(service.getById(id));
        JimuReport copy = findByNamePrefix("原表副本");
        // The code is 18 characters, unlike the 14-character code the helper gave the source, so
        // the copy gets a code of its own.
        assertEquals(18, copy.getCode().length());
        List<JmReportDb> dbs = dbDao.selectList(copy.getId());
        assertEquals(1, dbs.size());
        // The copied dataset has a new id, and fields and params are counted under that new id, so
        // the children are copied rather than shared.
        assertNotEquals(db.getId(), dbs.get(0).getId());
        assertEquals(1, fieldDao.listByDbId(dbs.get(0).getId()).size());
        assertEquals(1, paramDao.list(dbs.get(0).getId()).size());
        assertEquals(1, linkDao.getLinkDataByReportId(copy.getId()).size());

        service.reportCopy(copy);
        List<JimuReport> copies = service.excelQuery(null, "原表副本", new MockHttpServletRequest(), 1, 10).getResult().getRecords();
        assertEquals(2, copies.size());
        // Copying the copy gives a second name that still matches 原表副本 plus exactly four digits,
        // so the suffix is replaced, not stacked.
        assertTrue(copies.stream().allMatch(r -> r.getName().matches("原表副本\\d{4}") && r.getCode().length() == 18));
    }

    private JimuReport findByNamePrefix(String prefix) {
        return service.excelQuery(null, prefix, new MockHttpServletRequest(), 1, 10).getResult().getRecords().get(0);
    }

    @Test
    void listingIsPagedAndFilteredByNameAndType() {
        report("分页甲1", row("a"), null);
        report("分页甲2", row("a"), null);
        report("分页甲3", row("a"), null);
        String template = report("分页甲模板", row("a"), null);
        JimuReport t = service.getById(template);
        t.setTemplate(1);
        t.setType("demo");
        // As a template of type demo it drops out of excelQuery: only three of the four 分页甲
        // reports are counted next.
        service.updateById(t);

        // Page 2 of size 2 over three matches holds only the third record, while getTotal still
        // counts all three.
        JmPage<JimuReport> page = service.excelQuery(null, "分页甲", new MockHttpServletRequest(), 2, 2).getResult();
        assertEquals(3L, page.getTotal());
        assertEquals(1, page.getRecords().size());
        // Only templates of the given type come back, so demo finds the one template and other
        // finds none.
        JmPage<JimuReport> templates = service.excelQueryByTemplate("demo", "分页甲", new MockHttpServletRequest(), 1, 10).getResult();
        assertEquals(List.of("分页甲模板"), templates.getRecords().stream().map(JimuReport::getName).collect(Collectors.toList()));
        assertEquals(0, service.excelQueryByTemplate("other", "分页甲", new MockHttpServletRequest(), 1, 10).getResult().getRecords().size());

        // create_by is set in the table directly so that getReportByUser has a known owner;
        // another user gets nothing for the same id.
        jdbc.update("UPDATE jimu_report SET create_by = 'bob' WHERE id = ?", template);
        assertEquals(1, service.getReportByUser("bob", template).size());
        assertEquals(0, service.getReportByUser("alice", template).size());
    }

    @Test
    void configSqlScriptHoldsTheReportDatasetsAndDictionaries() {
        jdbc.update("INSERT INTO jimu_dict (id, dict_code, del_flag) VALUES ('d-script', 'script_sex', 0)");
        jdbc.update("INSERT INTO jimu_dict_item (id, dict_id, item_text, item_value) VALUES ('i-script', 'd-script', '男''士', '1')");
        String id = report("脚本", row("${ds.name}"), null);
        JmReportDb db = sqlDataset(id, "ds", "select * from demo_order");
        field(db, "sex", 0, null, "script_sex");
        field(db, "sex2", 0, null, "script_sex");
        param(db, "p", null, 0);
        // Two fields and this param all name script_sex; the param gets it through SQL because the
        // helper sets no dictionary on params.
        jdbc.update("UPDATE jimu_report_db_param SET dict_code = 'script_sex' WHERE id = ?", param(db, "p2", null, 0).getId());

        String script = service.getReportConfigSqlString(id);
        assertTrue(script.contains("insert into jimu_report(") && script.contains("'" + id + "'"));
        assertTrue(script.contains("insert into jimu_report_db(") && script.contains("'select * from demo_order'"));
        assertTrue(script.contains("insert into jimu_report_db_field(") && script.contains("insert into jimu_report_db_param("));
        assertTrue(script.contains("insert into jimu_dict(") && script.contains("'男''士'"));
        // The '(' keeps jimu_dict_item out of the count, and split with -1 keeps a trailing empty
        // piece, so pieces minus one counts the inserts: one dictionary insert despite three uses.
        assertEquals(1, script.split("insert into jimu_dict\\(", -1).length - 1, "one insert per dictionary");
        // WHERE 1=0 copies the columns but no rows, so the script's item insert can run without
        // touching the real table.
        jdbc.execute("CREATE TABLE jimu_dict_item_copy AS SELECT * FROM jimu_dict_item WHERE 1=0");
        String itemInsert = script.substring(script.indexOf("insert into jimu_dict_item("));
        // The statement is cut at its first semicolon and pointed at the copy table; reading back
        // 男'士 proves the script doubled the quote.
        jdbc.update(itemInsert.substring(0, itemInsert.indexOf(";")).replace("jimu_dict_item(", "jimu_dict_item_copy("));
        assertEquals("男'士", jdbc.queryForObject("SELECT item_text FROM jimu_dict_item_copy", String.class));
    }

    @Test
    void queryBarListsSearchFieldsAndParamsInOrder() {
        jdbc.update("INSERT INTO jimu_dict (id, dict_code, del_flag) VALUES ('d-bar', 'bar_sex', 0)");
        jdbc.update("INSERT INTO jimu_dict_item (id, dict_id, item_text, item_value) VALUES ('i-bar', 'd-bar', '男', '1')");
        String id = report("查询栏", row("${ds.name}"), null);
        JmReportDb db = sqlDataset(id, "ds", "select * from demo_order where 1=1");
        field(db, "sex", 1, 1, "bar_sex").setOrderNum(0);
        field(db, "name", 0, 1, null);
        // The default is a formula, which the bar shows evaluated: 1+2 gives 3.
        param(db, "minAmount", "=sum(1,2)", 1);
        param(db, "hidden", "x", 0);

        assertEquals(2, service.queryReportParam(id).size());
        List<QueryVO> bar = service.getReportQueryInfo(id, null);
        // Only entries with search flag 1 appear, field sex before param minAmount; name and
        // hidden have flag 0.
        assertEquals(List.of("sex", "minAmount"), bar.stream().map(QueryVO::getName).collect(Collectors.toList()));
        assertEquals("男", bar.get(0).getDictList().get(0).getText());
        assertTrue(bar.get(1).isParamSearch());
        assertEquals("3", bar.get(1).getDefaultValue());
        // A report with no dataset gives null rather than an empty list.
        assertNull(service.getReportQueryInfo(report("无数据集", row("a"), null), null));
    }
}
