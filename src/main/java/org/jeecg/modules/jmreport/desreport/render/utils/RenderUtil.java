/*
 * Reads and rewrites the designer's rows JSON: an object keyed by row whose row objects hold a
 * cells object keyed by column number, each cell carrying text and optional flags. Marker helpers
 * find cells whose text contains group(, groupRight( or dynamic( and build GroupColumn, ColumnInfo
 * and TotalColumn lists from them. The group columns then drive sortData or sortRows, groupToTree
 * and walkTree, which hand each leaf group of rows to a TableRenderHandler under a key built from
 * its group values. The other helpers run callbacks over formula or marked cells, copy cells,
 * rewrite cell references and build merge ranges; several of them edit the passed JSON in place.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.jeecg.modules.jmreport.desreport.render.column.ColumnInfo;
import org.jeecg.modules.jmreport.desreport.render.column.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.column.TotalColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.table.TableRenderHandler;

/**
 * 模板 rows 的解析工具
 */
public class RenderUtil {
    /** 公式中的单元格引用，如 B3 */
    private static final Pattern CELL_REF = Pattern.compile("\\b([A-Z]+)(\\d+)\\b");
    /** 标记分组合计的单元格属性：分组单元格为合计所按的分组，动态单元格为合计的字段 */
    private static final String SUBTOTAL = "subtotal";

    /** 横向分组列 #{ds.groupRight(field)}，按模板中的行序 */
    public static List<GroupColumn> getGroupRightColumns(JSONObject rows) {
        // Unlike getGroupColumns, the result is not reversed, and each column records the key of
        // the row it came from.
        return findGroupColumns(rows, "groupRight(");
    }

    /** 模板中有单元格的最小列 */
    public static Integer getStartColumn(JSONObject rows) {
        Integer start = null;
        // Rows that are not objects, or that have no cells, are skipped; column keys must parse as
        // integers or parseInt throws.
        for (Map.Entry<String, Object> row : rows.entrySet()) {
            JSONObject cells = row.getValue() instanceof JSONObject ? ((JSONObject) row.getValue()).getJSONObject("cells") : null;
            if (cells != null) {
                for (String col : cells.keySet()) {
                    int index = Integer.parseInt(col);
                    start = start == null || index < start ? index : start;
                }
            }
        }
        // Example: cells keyed 3, 1 and 5 across the rows give 1; a template with no cells gives
        // 0.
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
                // Only text that starts with = and names one of types is passed on; the callback
                // receives the whole row together with the formula text.
                if (text != null && text.startsWith("=") && containsFunction(text, types)) {
                    String result = function.apply(row, text);
                    // With update false the result is dropped, so the call matters only for the
                    // callback's side effects.
                    if (update) {
                        cell.put("text", result);
                    }
                }
            }
        }
        return row;
    }

    /** 文本中不含 names 中的函数 */
    public static boolean notContainsFunction(String text, String[] names) {
        return !containsFunction(text, names);
    }

    /** 文本中含有 names 中某个函数，如 SUM( */
    public static boolean containsFunction(String text, String[] names) {
        // Matching is a case-insensitive substring test. For names {"SUM"}, =sum(A1) matches, =SUM
        // (A1) does not, and =DSUM(A1) does.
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
            if (!(row.getValue() instanceof JSONObject)) {
                continue;
            }
            for (JSONObject cell : markedCells((JSONObject) row.getValue(), marker)) {
                String text = cell.getString("text");
                GroupColumn column = new GroupColumn();
                column.setColumn(markedField(text, marker));
                // The suffix is whatever follows the first } after the marker, e.g.
                // #{d.group(area)}区 gives 区. When no } follows, indexOf returns -1 and the whole
                // text becomes the suffix.
                column.setSuffixText(text.substring(text.indexOf('}', text.indexOf(marker)) + 1));
                column.setRowKey(row.getKey());
                columns.add(column);
            }
        }
        return columns;
    }

    /** 行中的纵向分组列 #{ds.group(field)}，从右到左（由内层到外层） */
    public static List<GroupColumn> getGroupColumns(JSONObject row) {
        // The row is wrapped in a one-entry map under key 0, so every returned column has row key
        // 0.
        List<GroupColumn> columns = findGroupColumns(oneRow(row), "group(");
        Collections.reverse(columns);
        return columns;
    }

    /** 行中的动态列 #{ds.dynamic(field)} */
    public static List<ColumnInfo> getDynamicColumns(JSONObject row) {
        List<ColumnInfo> columns = new ArrayList<>();
        for (JSONObject cell : markedCells(row, "dynamic(")) {
            ColumnInfo column = new ColumnInfo();
            column.setName(markedField(cell.getString("text"), "dynamic("));
            column.setStyle(cell.getString("display"));
            columns.add(column);
        }
        return columns;
    }

    /** 行中带 subtotal 属性的分组单元格的字段：每组之后加合计行 */
    public static List<String> getMergeColumns(JSONObject row) {
        List<String> columns = new ArrayList<>();
        for (JSONObject cell : markedCells(row, "group(")) {
            // getBooleanValue yields false when the attribute is absent, so only cells flagged
            // explicitly are kept.
            if (cell.getBooleanValue(SUBTOTAL)) {
                columns.add(markedField(cell.getString("text"), "group("));
            }
        }
        return columns;
    }

    /** 行中带 subtotal 属性的动态单元格的字段：合计行中求和 */
    public static List<TotalColumn> getTotalColumns(JSONObject row) {
        List<TotalColumn> columns = new ArrayList<>();
        for (JSONObject cell : markedCells(row, "dynamic(")) {
            if (cell.getBooleanValue(SUBTOTAL)) {
                TotalColumn column = new TotalColumn();
                column.setFieldName(markedField(cell.getString("text"), "dynamic("));
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * 含有 markers 之一的单元格文本改为 function 的结果
     *
     * @return 该行
     */
    public static JSONObject replaceCellText(JSONObject row, BiFunction<JSONObject, String, String> function, String... markers) {
        JSONObject cells = row.getJSONObject("cells");
        if (cells != null) {
            for (String col : cells.keySet()) {
                JSONObject cell = cells.getJSONObject(col);
                // Each marker is tested against the cell's current text in turn. Once one marker
                // triggers a rewrite, the next marker is tested on the new text, so the callback
                // may run more than once per cell. This uses plain contains, without the
                // letter-or-digit and closing-parenthesis checks that markedCells applies.
                for (String marker : markers) {
                    String text = cell == null ? null : cell.getString("text");
                    if (text != null && text.contains(marker)) {
                        // The callback receives the cell itself, whereas handleMatchedCells passes
                        // the row.
                        cell.put("text", function.apply(cell, text));
                    }
                }
            }
        }
        return row;
    }

    /** 含有 marker 的单元格文本改为 function(所在行, 文本) 的结果 */
    public static void handleMatchedCells(JSONObject rows, BiFunction<JSONObject, String, String> function, String marker) {
        for (Map.Entry<String, Object> entry : rows.entrySet()) {
            if (entry.getValue() instanceof JSONObject) {
                JSONObject row = (JSONObject) entry.getValue();
                for (JSONObject cell : markedCells(row, marker)) {
                    // Cells are found through markedCells, so the marker must not directly follow
                    // a letter or digit and must have a ) after it.
                    cell.put("text", function.apply(row, cell.getString("text")));
                }
            }
        }
    }

    /** 行的单元格的副本，行或单元格为空时为 null */
    public static JSONObject getCells(JSONObject row) {
        JSONObject cells = row == null ? null : row.getJSONObject("cells");
        // The copy is made by serialising and re-parsing with OrderedField. This keeps column
        // order, and edits to the copy leave the template's cells untouched.
        return cells == null ? null : JSONObject.parseObject(cells.toJSONString(), Feature.OrderedField);
    }

    /** 第一个单元格的文本 */
    public static String getFirstCellText(JSONObject cells) {
        // Cells come in the object's iteration order and values that are not objects are skipped;
        // the result is null when the first cell has no text.
        for (Object cell : cells.values()) {
            if (cell instanceof JSONObject) {
                return ((JSONObject) cell).getString("text");
            }
        }
        return null;
    }

    /** 复制到第 index 列（0 起）的单元格：公式中的单元格引用改为该列 */
    public static void updateCellIndex(JSONObject cell, Integer index) {
        String text = cell.getString("text");
        // Only formulas are rewritten. Every reference keeps its row digits and takes the column
        // name for index + 1. With index 2, =SUM(B3)+D7 gets the column-3 name before both 3 and
        // 7.
        if (text != null && text.startsWith("=")) {
            Matcher matcher = CELL_REF.matcher(text);
            cell.put("text", matcher.replaceAll(ExcelColumn.toColumnName(index + 1) + "$2"));
        }
    }

    /**
     * 合并区域，如 B1:C1
     *
     * @param mergeMap 列号 -> {merge: [行数-1, 列数-1], cellIndex: 列号, rowIndex: 行号}
     */
    public static List<String> buildMerges(Map<String, Object> mergeMap) {
        List<String> merges = new ArrayList<>();
        for (Object value : mergeMap.values()) {
            JSONObject merge = (JSONObject) value;
            JSONArray span = merge.getJSONArray("merge");
            int rows = span.getIntValue(0);
            int cols = span.getIntValue(1);
            // A span of [0, 0] is a single cell and produces no range.
            if (rows == 0 && cols == 0) {
                continue;
            }
            int row = merge.getIntValue("rowIndex") + 1;
            int col = merge.getIntValue("cellIndex") + 1;
            // Indexes are 0-based and the spans count extra rows and columns. So rowIndex 0,
            // cellIndex 1 and merge [0, 1] give row 1 at both ends, spanning the names of columns
            // 2 and 3.
            merges.add(ExcelColumn.toColumnName(col) + row + ":" + ExcelColumn.toColumnName(col + cols) + (row + rows));
        }
        return merges;
    }

    /** 按分组列依次升序排序（稳定） */
    public static List<Map<String, Object>> sortData(List<Map<String, Object>> data, List<GroupColumn> columns) {
        // The input is copied first, so the caller's list keeps its order.
        List<Map<String, Object>> sorted = new ArrayList<>(data);
        sorted.sort(groupComparator(columns));
        return sorted;
    }

    /** 按分组列依次升序排序（稳定） */
    public static List<JSONObject> sortRows(List<JSONObject> rows, List<GroupColumn> columns) {
        List<JSONObject> sorted = new ArrayList<>(rows);
        sorted.sort(groupComparator(columns));
        return sorted;
    }

    /**
     * 按分组列逐级分组，保持数据中的先后：每级为 LinkedHashMap（键为分组值），最后一级的值为 ArrayList&lt;JSONObject&gt;
     */
    public static Map<String, Object> groupToTree(List<Map<String, Object>> data, List<GroupColumn> columns) {
        Map<String, Object> tree = new LinkedHashMap<>();
        // With no group columns the result is empty and every data row is dropped.
        if (columns.isEmpty()) {
            return tree;
        }
        for (Map<String, Object> row : data) {
            Map<String, Object> node = tree;
            // Every column except the last creates a nested LinkedHashMap, and the last one keys
            // the list of rows. Every path therefore has the same depth, which keeps the casts
            // valid.
            for (int i = 0; i < columns.size() - 1; i++) {
                node = (Map<String, Object>) node.computeIfAbsent(groupValue(row, columns.get(i)), k -> new LinkedHashMap<String, Object>());
            }
            List<JSONObject> leaf = (List<JSONObject>) node.computeIfAbsent(groupValue(row, columns.get(columns.size() - 1)), k -> new ArrayList<JSONObject>());
            // Each row is copied into a new JSONObject, so putting keys into a leaf row leaves the
            // source map unchanged. Example: columns [year, quarter] with rows (2023,Q1),
            // (2023,Q2) and (2024,Q1) give {2023: {Q1: [r1], Q2: [r2]}, 2024: {Q1: [r3]}}.
            leaf.add(new JSONObject(new LinkedHashMap<>(row)));
        }
        return tree;
    }

    /** 遍历分组树，对每个叶子调用 handler，key 为路径上的分组值以 _ 连接 */
    public static void walkTree(LinkedList<Object> path, Map<String, Object> tree, TableRenderHandler handler, JSONObject params, String rowKey) {
        for (Map.Entry<String, Object> entry : tree.entrySet()) {
            // path works as a shared stack: each key is pushed before descending and popped
            // afterwards, so the caller's list is back to its starting contents on return. Pass an
            // empty list to get keys from the root.
            path.addLast(entry.getKey());
            if (entry.getValue() instanceof Map) {
                walkTree(path, (Map<String, Object>) entry.getValue(), handler, params, rowKey);
            } else if (entry.getValue() instanceof List) {
                StringBuilder key = new StringBuilder();
                for (Object value : path) {
                    // Keys join the whole path, including anything already in the list at call
                    // time, e.g. 2023 and Q1 give 2023_Q1.
                    key.append(key.length() == 0 ? "" : "_").append(value);
                }
                handler.handle(rowKey, (List<JSONObject>) entry.getValue(), params, key.toString());
            }
            path.removeLast();
        }
    }

    private static String groupValue(Map<String, Object> row, GroupColumn column) {
        // A missing value and a null value both group under the empty string, so they land in the
        // same branch.
        Object value = row.get(column.getNoSuffixColumn());
        return value == null ? "" : value.toString();
    }

    /** 数值按大小，其他按文本 */
    private static <T extends Map<String, Object>> Comparator<T> groupComparator(List<GroupColumn> columns) {
        return (a, b) -> {
            for (GroupColumn column : columns) {
                int result = compareValues(a.get(column.getNoSuffixColumn()), b.get(column.getNoSuffixColumn()));
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        };
    }

    private static int compareValues(Object a, Object b) {
        String x = a == null ? "" : a.toString();
        String y = b == null ? "" : b.toString();
        try {
            // The comparison is numeric only when both values parse as BigDecimal: 9 sorts before
            // 10, and 1.0 equals 1.
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        } catch (NumberFormatException e) {
            // Otherwise plain string order applies: null, read as the empty string, sorts before
            // any text, and a number compared with text is compared as text.
            return x.compareTo(y);
        }
    }

    private static JSONObject oneRow(JSONObject row) {
        JSONObject rows = new JSONObject(true);
        rows.put("0", row);
        return rows;
    }

    /** 行中文本含有 marker 的单元格；marker 前不能紧接字母或数字，以免 group( 匹配到 xgroup( */
    private static List<JSONObject> markedCells(JSONObject row, String marker) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject cells = row.getJSONObject("cells");
        if (cells != null) {
            for (String col : cells.keySet()) {
                JSONObject cell = cells.getJSONObject(col);
                String text = cell == null ? null : cell.getString("text");
                if (text != null && markedField(text, marker) != null) {
                    list.add(cell);
                }
            }
        }
        return list;
    }

    /** marker 与其后 ) 之间的字段 */
    private static String markedField(String text, String marker) {
        int start = text.indexOf(marker);
        // Only the first occurrence of marker is examined. The result is null when the marker is
        // absent, directly follows a letter or digit, or has no ) after it, so xgroup(a) group(b)
        // gives null.
        if (start < 0 || (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) || text.indexOf(')', start) < 0) {
            return null;
        }
        // The field is the trimmed text up to the first ), e.g. #{d.group( area )} gives area.
        return text.substring(start + marker.length(), text.indexOf(')', start)).trim();
    }
}
