package org.jeecg.modules.jmreport.common.constant;

/**
 * 字典常量
 */
public interface JmConstant {
    /** 查询字段 */
    int DICT_SEARCH_FLAG = 1;
    /** 不生成下拉选项的查询模式：范围查询 */
    int DICT_EXCLUDED_SEARCH_MODE = 2;
}
