/*
 * Contract for the report designer and viewer. It covers saving, copying and listing reports,
 * importing Excel into designer JSON, and exporting a report's configuration as SQL insert
 * statements. It also builds query bars and dictionary option lists, loads dataset data, and
 * renders a whole report or a single chart. Implementations work with the report, dataset, field
 * and parameter entities, and wrap results for web callers in Result and JmPage, while several
 * methods also take the servlet request directly.
 */
package org.jeecg.modules.jmreport.desreport.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.springframework.web.multipart.MultipartFile;

/**
 * 报表设计与展示
 */
public interface IJimuReportService {

    /** 报表及其数据集、字段、参数、字典的 insert 脚本 */
    String getReportConfigSqlString(String reportId);

    /** 报表各数据集的数据 */
    Map<String, Object> getDataById(JimuReport report, JSONObject paramJson, boolean onlyPageData, List<String> excelDbcode);

    /** excel 文件转为设计器 json */
    Map importExcel(MultipartFile file) throws IOException;

    /** 名称是否可用 */
    boolean excelQueryName(JimuReport report);

    void reportCopy(JimuReport report);

    List<JmReportDbParam> queryReportParam(String reportId);

    /** 报表查询栏 */
    List<QueryVO> getReportQueryInfo(String reportId, String data);

    List<JmDictModel> queryDictListByCode(String dictCode, String fieldName, String text, String dbSource, String extJson);

    List<JmDictModel> queryQueryDictList(JmReportDb reportDb, JmReportDbField field, String text, String data);

    List<JmDictModel> getDictListByCode(JmReportDbField field, String dbSource);

    /** 图表模板 */
    JSONObject addChart(String name);

    JimuReport excelCreate(JimuReport report);

    /** 渲染报表；excelDbcode 为不加载的数据集 */
    Result<JimuReport> show(String id, String data, List<String> excelDbcode);

    JimuReport saveReport(JSONObject json, HttpServletRequest request);

    /** 字典值替换为字典文本 */
    void replaceDbCode(JmReportDb reportDb, List<Map<String, Object>> data);

    List<JimuReport> getReportByUser(String username, String reportId);

    JSONObject getCharData(String id, String chartId, String dataParam, String token);

    JimuReport getById(String id);

    Integer updateById(JimuReport report);

    int updateViewCount(String reportId);

    String getBaseSql(JmReportDb reportDb, JSONObject param);

    Result<JmPage<JimuReport>> excelQuery(String type, String name, HttpServletRequest request, Integer pageNo, Integer pageSize);

    Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String name, HttpServletRequest request, Integer pageNo, Integer pageSize);
}
