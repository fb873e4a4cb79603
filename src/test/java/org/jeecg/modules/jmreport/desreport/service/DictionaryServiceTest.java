/*
 * Checks how the report service turns dictionary codes into value/text lists. A stored dictionary
 * code, an SQL query and a {{domainURL}} address are each resolved by queryDictListByCode, and a
 * field's dict code by getDictListByCode. replaceDbCode swaps raw values in result rows for their
 * dictionary texts. The jimu_dict rows written before each test are the fixture all three tests
 * share.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DictionaryServiceTest extends ReportTestData {

    @BeforeEach
    void dictionary() {
        // MERGE keyed on id updates the row when it already exists, so running this before every
        // test never fails on a duplicate key.
        jdbc.update("MERGE INTO jimu_dict (id, dict_code, del_flag) KEY (id) VALUES ('d-sex', 'svc_sex', 0)");
        jdbc.update("MERGE INTO jimu_dict_item (id, dict_id, item_text, item_value, create_time) KEY (id) VALUES ('i-m', 'd-sex', '男', '1', '2026-01-01 00:00:00')");
        jdbc.update("MERGE INTO jimu_dict_item (id, dict_id, item_text, item_value, create_time) KEY (id) VALUES ('i-f', 'd-sex', '女', '2', '2026-01-02 00:00:00')");
    }

    /**
     * Renders items as "value=text" joined by commas, so one string equality checks both content
     * and order, e.g. "1=男,2=女"; an empty list gives "".
     */
    private static String texts(List<JmDictModel> items) {
        return items.stream().map(i -> i.getValue() + "=" + i.getText()).collect(Collectors.joining(","));
    }

    @Test
    void dictionariesByCodeSelectOrUrl() {
        assertEquals("1=男,2=女", texts(service.queryDictListByCode("svc_sex", "sex", null, null, null)));
        // The JSON option selectSearchPageSize 2 limits the SQL dictionary to the first two
        // demo_order rows.
        assertEquals("1=张三,2=李四", texts(service.queryDictListByCode(
                "select id as value, name as text from demo_order", "x", null, null, "{\"selectSearchPageSize\":2}")));
        // A third argument of "2" narrows the result to the item whose value is 2.
        assertEquals("2=李四", texts(service.queryDictListByCode("select id as value, name as text from demo_order", "x", "2", null, null)));
        assertEquals("1=男,2=女", texts(service.queryDictListByCode("{{domainURL}}/jmreport/test/getDictSex", "sex", null, null, null)));
        // The same address asked for a key it does not serve gives an empty list, not null, while
        // an empty code below gives null.
        assertEquals("", texts(service.queryDictListByCode("{{domainURL}}/jmreport/test/getDictSex", "other", null, null, null)));
        assertNull(service.queryDictListByCode("", "sex", null, null, null));
    }

    @Test
    void fieldDictionariesAndTheirRefusal() {
        JmReportDbField field = new JmReportDbField();
        field.setDictCode("svc_sex");
        assertEquals("1=男,2=女", texts(service.getDictListByCode(field, null)));
        field.setDictCode("select name as text, id as value from demo_order where id = 3");
        assertEquals("3=王五", texts(service.getDictListByCode(field, null)));
        // A dict code holding two statements, the first not a select, is refused with
        // JimuReportException code 1001 instead of being run.
        field.setDictCode("delete from demo_order; select 1 as text, 1 as value from demo_order");
        JimuReportException error = assertThrows(JimuReportException.class, () -> service.getDictListByCode(field, null));
        assertEquals(1001, error.getCode());
    }

    @Test
    void valuesBecomeDictionaryTexts() {
        String id = report("字典翻译", row("${ds.name}"), null);
        JmReportDb db = sqlDataset(id, "ds", "select * from demo_order");
        field(db, "sex", 0, null, "svc_sex");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String sex : new String[]{"1", "2", "9"}) {
            Map<String, Object> row = new HashMap<>();
            row.put("sex", sex);
            rows.add(row);
        }
        // replaceDbCode rewrites the maps in place; "9" has no item in svc_sex and keeps its raw
        // value.
        service.replaceDbCode(db, rows);
        assertEquals("男,女,9", rows.stream().map(r -> r.get("sex").toString()).collect(Collectors.joining(",")));
    }
}
