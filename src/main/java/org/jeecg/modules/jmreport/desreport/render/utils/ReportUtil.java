/*
 * Report template helpers: finding vertical group columns, and substituting aggregate results and
 * query parameters into the report JSON text by literal, non-regex replacement of every
 * occurrence.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.desreport.render.column.GroupColumn;

/**
 * 报表模板处理工具
 */
public class ReportUtil {

    /** 纵向分组列 #{ds.group(field)} */
    public static List<GroupColumn> getGroupColumnList(JSONObject rows) {
        // Scans all rows in template order, without the reversal that RenderUtil.getGroupColumns
        // applies to a single row.
        return RenderUtil.findGroupColumns(rows, "group(");
    }

    /** 文本为分组字段本身，或为某分组列的单元格文本，如 ${ds.groupRight(field)} */
    public static boolean isGroupColumn(String textOrField, List<GroupColumn> columns) {
        for (GroupColumn column : columns) {
            // The second test is a substring check, so any text containing (field) counts,
            // whatever marker precedes it.
            if (textOrField.equals(column.getNoSuffixColumn()) || textOrField.contains("(" + column.getNoSuffixColumn() + ")")) {
                return true;
            }
        }
        return false;
    }

    /** 模板中的聚合表达式 ${ds.sum(field)} 替换为 expData 中的值 */
    public static String replaceDataExpressions(Map<String, Object> dataMap, String json) {
        Object expData = dataMap.get("expData");
        // Without an expData map the text comes back unchanged. Keys are placed verbatim between
        // ${ and }, and a null value becomes empty.
        if (expData instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) expData).entrySet()) {
                Object value = entry.getValue();
                json = json.replace("${" + entry.getKey() + "}", value == null ? "" : value.toString());
            }
        }
        return json;
    }

    /** 模板中的查询参数 ${参数名} 替换为参数值，数组参数以逗号连接 */
    public static String replaceUrlParams(String json, JSONObject params) {
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                String text = value instanceof Collection ? String.join(",", ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new))
                        : value == null ? "" : value.toString();
                // The value goes through JSON string escaping and the surrounding quotes are
                // stripped, so quotes and backslashes inside it arrive escaped.
                json = json.replace("${" + entry.getKey() + "}", JSONObject.toJSONString(text).replaceAll("^\"|\"$", ""));
            }
        }
        return json;
    }
}
