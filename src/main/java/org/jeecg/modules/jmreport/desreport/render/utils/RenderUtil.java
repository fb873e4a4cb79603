package org.jeecg.modules.jmreport.desreport.render.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.desreport.render.column.GroupColumn;

/**
 * 模板 rows 的解析工具
 */
public class RenderUtil {

    /** 横向分组列 #{ds.groupRight(field)}，按模板中的行序 */
    public static List<GroupColumn> getGroupRightColumns(JSONObject rows) {
        return findGroupColumns(rows, "groupRight(");
    }

    /** 模板中有单元格的最小列 */
    public static Integer getStartColumn(JSONObject rows) {
        Integer start = null;
        for (Map.Entry<String, Object> row : rows.entrySet()) {
            JSONObject cells = row.getValue() instanceof JSONObject ? ((JSONObject) row.getValue()).getJSONObject("cells") : null;
            if (cells != null) {
                for (String col : cells.keySet()) {
                    int index = Integer.parseInt(col);
                    start = start == null || index < start ? index : start;
                }
            }
        }
        return start == null ? 0 : start;
    }

    /**
     * 对行内 types 中函数的公式单元格执行 function
     *
     * @param update 是否把结果写回单元格
     * @return 该行
     */
    public static JSONObject replaceFormulaCells(JSONObject row, boolean update, BiFunction<JSONObject, String, String> function, String[] types) {
        JSONObject cells = row.getJSONObject("cells");
        if (cells != null) {
            for (String col : cells.keySet()) {
                JSONObject cell = cells.getJSONObject(col);
                String text = cell == null ? null : cell.getString("text");
                if (text != null && text.startsWith("=") && containsFunction(text, types)) {
                    String result = function.apply(row, text);
                    if (update) {
                        cell.put("text", result);
                    }
                }
            }
        }
        return row;
    }

    /** 文本中含有 names 中某个函数，如 SUM( */
    public static boolean containsFunction(String text, String[] names) {
        String upper = text.toUpperCase();
        for (String name : names) {
            if (upper.contains(name.toUpperCase() + "(")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 含有 marker 的单元格生成分组列：marker 与 ) 之间为字段，} 之后为后缀文本
     */
    static List<GroupColumn> findGroupColumns(JSONObject rows, String marker) {
        List<GroupColumn> columns = new ArrayList<>();
        for (Map.Entry<String, Object> row : rows.entrySet()) {
            JSONObject cells = row.getValue() instanceof JSONObject ? ((JSONObject) row.getValue()).getJSONObject("cells") : null;
            if (cells == null) {
                continue;
            }
            for (String col : cells.keySet()) {
                JSONObject cell = cells.getJSONObject(col);
                String text = cell == null ? null : cell.getString("text");
                int start = text == null ? -1 : text.indexOf(marker);
                if (start < 0 || (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1)))) {
                    continue;
                }
                GroupColumn column = new GroupColumn();
                column.setColumn(text.substring(start + marker.length(), text.indexOf(')', start)).trim());
                column.setSuffixText(text.substring(text.indexOf('}', start) + 1));
                column.setRowKey(row.getKey());
                columns.add(column);
            }
        }
        return columns;
    }
}
