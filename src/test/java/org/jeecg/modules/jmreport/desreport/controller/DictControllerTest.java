/*
 * Exercises the dictionary and dictionary-item endpoints through MockMvc in the full Spring
 * context, checking the JSON result envelope of success, code, message and result. Each test makes
 * its own dictionaries with addDict, which adds a code and then reads the new id back from the
 * list endpoint. Nothing is cleaned up afterwards, so every code a test adds must stay distinct
 * from all others.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class DictControllerTest {
    @Autowired
    MockMvc mvc;

    ResultActions postJson(String url, String json) throws Exception {
        return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    String addDict(String code) throws Exception {
        postJson("/jmreport/dict/add", "{\"dictCode\":\"" + code + "\"}").andExpect(jsonPath("$.success", is(true)));
        // The list filter matches partially (dc_del_ finds both dc_del_a and dc_del_b below), so
        // records[0] is the new row only while no other stored code starts with this one.
        String page = mvc.perform(get("/jmreport/dict/list").param("dictCode", code)).andReturn().getResponse().getContentAsString();
        return JsonPath.read(page, "$.result.records[0].id");
    }

    @Test
    void addListEditAndRefuseClashes() throws Exception {
        String id = addDict("dc_a");
        addDict("dc_b");
        // Adding an existing code again is refused with the duplicate-code message.
        postJson("/jmreport/dict/add", "{\"dictCode\":\"dc_a\"}")
                .andExpect(jsonPath("$.success", is(false))).andExpect(jsonPath("$.message", is("字典编码已存在！")));
        // Renaming the first dictionary to dc_b, which the second one owns, is refused the same
        // way.
        postJson("/jmreport/dict/edit", "{\"id\":\"" + id + "\",\"dictCode\":\"dc_b\"}")
                .andExpect(jsonPath("$.message", is("字典编码已存在！")));
        // An unknown id fails with code 500 and the not-found message; dc_free is unused, so no
        // clash can hide that result.
        postJson("/jmreport/dict/edit", "{\"id\":\"missing\",\"dictCode\":\"dc_free\"}")
                .andExpect(jsonPath("$.code", is(500))).andExpect(jsonPath("$.message", is("未找到对应实体")));
        // Editing to an unused code keeps the row id, which the filtered list then returns as its
        // only match.
        postJson("/jmreport/dict/edit", "{\"id\":\"" + id + "\",\"dictCode\":\"dc_a2\"}").andExpect(jsonPath("$.success", is(true)));
        mvc.perform(get("/jmreport/dict/list").param("dictCode", "dc_a2").param("pageSize", "1"))
                .andExpect(jsonPath("$.result.total", is(1))).andExpect(jsonPath("$.result.records[0].id", is(id)));
    }

    @Test
    void softDeleteRecycleRestoreAndPurge() throws Exception {
        String a = addDict("dc_del_a");
        String b = addDict("dc_del_b");
        // Deleting only marks the row, as deleteList and back show below.
        mvc.perform(delete("/jmreport/dict/delete").param("id", a)).andExpect(jsonPath("$.success", is(true)));
        mvc.perform(delete("/jmreport/dict/delete").param("id", "missing")).andExpect(jsonPath("$.message", is("删除失败!")));
        mvc.perform(get("/jmreport/dict/list").param("dictCode", "dc_del_")).andExpect(jsonPath("$.result.records", hasSize(1)));
        // The JsonPath filter selects deleteList entries whose id is a.
        mvc.perform(get("/jmreport/dict/deleteList")).andExpect(jsonPath("$.result[?(@.id=='" + a + "')]", hasSize(1)));
        postJson("/jmreport/dict/back", "{\"id\":\"" + a + "\"}").andExpect(jsonPath("$.message", is("取回成功!")));
        mvc.perform(get("/jmreport/dict/list").param("dictCode", "dc_del_")).andExpect(jsonPath("$.result.records", hasSize(2)));

        // A blank ids value is rejected with the parameter message before anything is deleted.
        mvc.perform(delete("/jmreport/dict/deleteBatch").param("ids", " ")).andExpect(jsonPath("$.message", is("参数不识别！")));
        mvc.perform(delete("/jmreport/dict/deleteBatch").param("ids", a + "," + b)).andExpect(jsonPath("$.success", is(true)));
        mvc.perform(get("/jmreport/dict/list").param("dictCode", "dc_del_")).andExpect(jsonPath("$.result.records", hasSize(0)));

        // An item is attached to the deleted a, so the purge can be seen to remove its items too.
        postJson("/jmreport/dictItem/add", "{\"dictId\":\"" + a + "\",\"itemText\":\"x\",\"itemValue\":\"1\"}");
        mvc.perform(delete("/jmreport/dict/thoroughDelete").param("id", a)).andExpect(jsonPath("$.success", is(true)));
        // After thoroughDelete, a is gone from deleteList as well, and its item list is empty.
        mvc.perform(get("/jmreport/dict/deleteList")).andExpect(jsonPath("$.result[?(@.id=='" + a + "')]", hasSize(0)));
        mvc.perform(get("/jmreport/dictItem/list").param("dictId", a)).andExpect(jsonPath("$.result.total", is(0)));
        mvc.perform(get("/jmreport/dict/refleshCache")).andExpect(jsonPath("$.result", is("刷新缓存成功!")));
    }

    @Test
    void dictItemsKeepValuesUniquePerDictionary() throws Exception {
        String dict = addDict("dc_items");
        String other = addDict("dc_items_other");
        postJson("/jmreport/dictItem/add", "{\"dictId\":\"" + dict + "\",\"itemText\":\"男\",\"itemValue\":\"1\"}").andExpect(jsonPath("$.success", is(true)));
        postJson("/jmreport/dictItem/add", "{\"dictId\":\"" + dict + "\",\"itemText\":\"女\",\"itemValue\":\"2\"}");
        // A second item with value 1 in the same dictionary is refused.
        postJson("/jmreport/dictItem/add", "{\"dictId\":\"" + dict + "\",\"itemText\":\"男2\",\"itemValue\":\"1\"}")
                .andExpect(jsonPath("$.message", is("数据值已重复")));
        // The same value in a different dictionary is accepted, so uniqueness is per dictionary.
        postJson("/jmreport/dictItem/add", "{\"dictId\":\"" + other + "\",\"itemText\":\"男\",\"itemValue\":\"1\"}").andExpect(jsonPath("$.success", is(true)));

        // Two items remain, since the duplicate was refused.
        String page = mvc.perform(get("/jmreport/dictItem/list").param("dictId", dict)).andExpect(jsonPath("$.result.total", is(2)))
                .andReturn().getResponse().getContentAsString();
        // Index 0 is taken as the item with value 1 and index 1 as value 2; the edits below rely
        // on that order.
        String male = JsonPath.read(page, "$.result.records[0].id");
        String female = JsonPath.read(page, "$.result.records[1].id");
        // Saving an item with its own current value is accepted, so the duplicate check leaves out
        // the item itself.
        postJson("/jmreport/dictItem/edit", "{\"id\":\"" + male + "\",\"dictId\":\"" + dict + "\",\"itemText\":\"男士\",\"itemValue\":\"1\"}")
                .andExpect(jsonPath("$.message", is("编辑成功!")));
        // Moving it to 2, which the other item holds, is refused.
        postJson("/jmreport/dictItem/edit", "{\"id\":\"" + male + "\",\"dictId\":\"" + dict + "\",\"itemValue\":\"2\"}")
                .andExpect(jsonPath("$.message", is("数据值已重复")));
        postJson("/jmreport/dictItem/edit", "{\"id\":\"missing\",\"dictId\":\"" + dict + "\",\"itemValue\":\"9\"}")
                .andExpect(jsonPath("$.message", is("未找到对应实体")));

        mvc.perform(delete("/jmreport/dictItem/delete").param("id", "missing")).andExpect(jsonPath("$.message", is("未找到对应实体")));
        mvc.perform(delete("/jmreport/dictItem/delete").param("id", female)).andExpect(jsonPath("$.message", is("删除成功!")));
        mvc.perform(delete("/jmreport/dictItem/deleteBatch").param("ids", "")).andExpect(jsonPath("$.message", is("参数不识别！")));
        // The unknown id x does not fail the batch, and the known item is still removed.
        mvc.perform(delete("/jmreport/dictItem/deleteBatch").param("ids", male + ",x")).andExpect(jsonPath("$.success", is(true)));
        mvc.perform(get("/jmreport/dictItem/list").param("dictId", dict)).andExpect(jsonPath("$.result.total", is(0)));
    }
}
