/*
 * Base for the service tests. It starts the whole app on a random port and, before each test,
 * binds a mock request to the thread, points the API base path at this server and refills
 * demo_order with three rows. The helpers build a report and its SQL dataset, fields and params
 * through the program's own service and DAOs. Each returns what the next needs: report gives the
 * id that sqlDataset takes, and its dataset is what field and param hang off.
 */
package org.jeecg.modules.jmreport.desreport.service;

import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Reports and datasets made through the program's own DAOs, on a running server whose
 * /jmreport/test endpoints the API datasets and URL dictionaries call.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ReportTestData {
    @Autowired
    IJimuReportService service;
    @Autowired
    JimuReportDbDao dbDao;
    @Autowired
    JimuReportDbFieldDao fieldDao;
    @Autowired
    JimuReportDbParamDao paramDao;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    JmReportBaseConfig config;
    @LocalServerPort
    int port;

    /** the request a program's call runs in; {{domainURL}} and #{api_base_path} point at this server */
    @BeforeEach
    void request() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerPort(port);
        // Service code that reads the current request gets this one, whose port is the server's,
        // since no real HTTP call surrounds a test.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        config.setApiBasePath("http://localhost:" + port);
        jdbc.execute("CREATE TABLE IF NOT EXISTS demo_order (id INT, name VARCHAR(20), amount DECIMAL(10,2), sex VARCHAR(2))");
        // The table outlives each test, so it is emptied and refilled to give every test the same
        // rows: ids 1 to 3, two of them with sex '1'.
        jdbc.update("DELETE FROM demo_order");
        jdbc.update("INSERT INTO demo_order VALUES (1,'张三',10.5,'1'),(2,'李四',20,'2'),(3,'王五',30,'1')");
    }

    /** a report with the given rows JSON and extra top-level JSON entries */
    String report(String name, String rows, String extra) {
        JimuReport report = new JimuReport();
        report.setName(name);
        // Every helper report gets this same 14-character code.
        report.setCode("20260101120000");
        report.setTemplate(0);
        report.setViewCount(0L);
        // For example report("x", row("a"), null) stores
        // {"rows":{"0":{"cells":{"0":{"text":"a"}}},"len":100},"cols":{"len":26},"styles":[],"merges":[]};
        // extra must be raw JSON members such as "chartList":[].
        report.setJsonStr("{\"rows\":" + rows + ",\"cols\":{\"len\":26},\"styles\":[],\"merges\":[]" + (extra == null ? "" : "," + extra) + "}");
        return service.excelCreate(report).getId();
    }

    /**
     * Builds a dataset but does not store it; sqlDataset adds the SQL and inserts it.
     */
    JmReportDb dataset(String reportId, String code, String type) {
        JmReportDb db = new JmReportDb();
        // The id is made here rather than by the DAO, so the returned object already holds the id
        // that field and param need.
        db.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        db.setJimuReportId(reportId);
        db.setDbCode(code);
        db.setDbChName(code);
        db.setDbType(type);
        db.setIsList("1");
        db.setIsPage("0");
        db.setApiMethod("0");
        db.setDbSourceType("h2");
        return db;
    }

    JmReportDb sqlDataset(String reportId, String code, String sql) {
        JmReportDb db = dataset(reportId, code, "0");
        db.setDbDynSql(sql);
        dbDao.insert(db);
        return db;
    }

    /**
     * searchMode and dictCode may be null and are stored as given; orderNum is always stored as 0.
     */
    JmReportDbField field(JmReportDb db, String name, int searchFlag, Integer searchMode, String dictCode) {
        JmReportDbField field = new JmReportDbField();
        field.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        field.setJimuReportDbId(db.getId());
        field.setFieldName(name);
        field.setFieldText(name + "名");
        field.setWidgetType("String");
        field.setSearchFlag(searchFlag);
        field.setSearchMode(searchMode);
        field.setOrderNum(0);
        field.setDictCode(dictCode);
        fieldDao.insert(field);
        return field;
    }

    JmReportDbParam param(JmReportDb db, String name, String value, int searchFlag) {
        JmReportDbParam param = new JmReportDbParam();
        param.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        // The param hangs off the dataset through jimuReportHeadId, set to the dataset's id.
        param.setJimuReportHeadId(db.getId());
        param.setParamName(name);
        param.setParamTxt(name + "参数");
        param.setParamValue(value);
        param.setSearchFlag(searchFlag);
        // Every param is stored with orderNum 1.
        param.setOrderNum(1);
        paramDao.insert(param);
        return param;
    }

    /** rows JSON with one row of cells */
    static String row(String... texts) {
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            // For row("a", "b") this gives
            // {"0":{"cells":{"0":{"text":"a"},"1":{"text":"b"}}},"len":100}: one row keyed 0, with
            // cells keyed by column index from 0 and texts inserted as they are.
            cells.append(i == 0 ? "" : ",").append("\"").append(i).append("\":{\"text\":\"").append(texts[i]).append("\"}");
        }
        return "{\"0\":{\"cells\":{" + cells + "}},\"len\":100}";
    }
}
