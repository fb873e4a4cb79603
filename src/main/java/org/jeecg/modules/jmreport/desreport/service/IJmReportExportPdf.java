package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONArray;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

/**
 * 报表导出pdf
 */
public interface IJmReportExportPdf {

    /** 导出pdf，报表为show()填充后的结果；返回 file(Base64)、success、name 或 error */
    Map<String, Object> exportPdf(HttpServletResponse response, JimuReport jimuReport, List echartBase);

    /** 按dpi分页导出pdf，图表取自base64Data；返回 file(Base64)、success、name 或 success=false、error */
    Map<String, Object> exportPdf(JimuReport jimuReport, JSONArray base64Data, float dpi);

    /** 按dpi分页导出pdf，直接写入response */
    void exportPdf(JimuReport jimuReport, JSONArray base64Data, float dpi, HttpServletResponse response);
}
