package org.jeecg.modules.jmreport.common.constant;

/**
 * 报表常量
 */
public interface ReportConstant {
    /** 非模板报表 */
    Integer TEMPLATE_NO = 0;
    /** 模板报表 */
    Integer TEMPLATE_YES = 1;
    /** 字段为查询条件 */
    Integer QUERY_SEARCH_FLAG = 1;
    /** json 数据集按查询条件过滤的字段 */
    Integer JAVA_FILTER_SEARCH_FLAG = 1;
    /** 公式中的聚合函数：随数据行扩展区域、动态列中加后缀的公式 */
    String[] ROW_FORMULA_TYPE = {"SUM", "AVERAGE", "MAX", "MIN"};
}
