/*
 * Checks the sample endpoints under /jmreport/test: user rows filtered by name, date or
 * department, orders by id, and a sex dictionary by code, asserting row counts and sample field
 * values.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class TestControllerTest {
    @Autowired
    MockMvc mvc;

    @Test
    void sampleUsersFilteredByNameDateOrDept() throws Exception {
        // Unfiltered, all 30 sample users come back; each filter below narrows that set.
        mvc.perform(get("/jmreport/test/getUserMsg")).andExpect(jsonPath("$.data", hasSize(30)));
        mvc.perform(get("/jmreport/test/getUserMsg").param("cname", "牛奶3"))
                .andExpect(jsonPath("$.data", hasSize(1))).andExpect(jsonPath("$.data[0].ctotal", is("128箱")));
        // The date is passed as 2022-10-22, yet every returned riqi reads 2022年10月22日.
        mvc.perform(get("/jmreport/test/getUserMsg").param("riqi", "2022-10-22"))
                .andExpect(jsonPath("$.data", hasSize(9))).andExpect(jsonPath("$.data[*].riqi", everyItem(is("2022年10月22日"))));
        mvc.perform(get("/jmreport/test/getUserMsg").param("did", "1")).andExpect(jsonPath("$.data", hasSize(15)));
    }

    @Test
    void sampleOrdersAndSexDictionary() throws Exception {
        mvc.perform(get("/jmreport/test/getOrder")).andExpect(jsonPath("$.data", hasSize(2)));
        mvc.perform(get("/jmreport/test/getOrder").param("id", "2")).andExpect(jsonPath("$.data[0].dName", is("李四")));
        // An id with no order gives an empty data list, not an error.
        mvc.perform(get("/jmreport/test/getOrder").param("id", "3")).andExpect(jsonPath("$.data", hasSize(0)));
        mvc.perform(get("/jmreport/test/getDictSex").param("dictCode", "sex"))
                .andExpect(jsonPath("$[1].text", is("女"))).andExpect(jsonPath("$[1].value", is("2")));
        // A code other than sex returns an empty array.
        mvc.perform(get("/jmreport/test/getDictSex").param("dictCode", "other")).andExpect(jsonPath("$", hasSize(0)));
    }
}
