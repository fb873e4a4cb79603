package org.jeecg.modules.jmreport.common.constant;

/**
 * 报表常量
 */
public interface ReportConstants {
    /** 运算符公式：A1+B2 */
    Integer FUNCTION_TYPE_OPERATOR = 3;
    /** 运算符 */
    String OPERATOR_REGEX = "[+\\-*/]";
    /** 查询模式：范围查询 */
    Integer SEARCH_MODE_RANGE = 2;
    /** 日期文本的解析格式，长的在前 */
    String[] dateFormats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyy年MM月dd日", "HH:mm:ss"};
    /** 数值类单元格格式 */
    String[] NUMBER_FORMATS = {"number", "percent", "rmb", "usd", "eur"};
    /** 默认字体（微软雅黑） */
    String defaultFontName = "Microsoft YaHei";
}
