package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 报表导出 excel
 */
public interface IJmReportExportExcel {

    /** 返回 name（文件名）与 workbook（工作簿，调用方写出后释放） */
    Map<String, Object> exportExcel(String reportId, JSONObject queryParam, List echartBase);
}
