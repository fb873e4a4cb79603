/*
 * Adapts RowRenderHandler to table strategies: each interface method forwards to an abstract
 * counterpart that subclasses such as TableListRenderStrategy implement, and shared helpers find a
 * row's dataset, sum a numeric field across data rows, and turn each cell's merge array into
 * ranges stored on the shared RenderInfo.
 */
package org.jeecg.modules.jmreport.desreport.render.table;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.column.TotalColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;

/**
 * 表格行渲染：把 RowRenderHandler 的调用交给子类的同形方法
 */
public abstract class AbstractRenderStrategy implements RowRenderHandler {

    /** 行中的数据集占位 ${ds. */
    private static final Pattern DATA_LIST_NAME = Pattern.compile("\\$\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+)\\.");

    /** 行是否由本处理器渲染 */
    public abstract boolean containsDynamicTag(JSONObject row);

    /** 首行渲染前的初始化 */
    public abstract JSONObject preRender(RenderInfo renderInfo, JSONObject rows);

    /** 返回替代当前行的行 */
    public abstract JSONObject cleanDynamicMarkers(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowIndex);

    /**
     * TableListRenderStrategy returns the dataset's raw row list here, and its FreeMarker row
     * template iterates that list as list.
     */
    public abstract Object buildTableData(RenderInfo renderInfo, ReportDbInfo dbInfo);

    /**
     * renderedRows is keyed by new row index; TableListRenderStrategy registers each row's merges
     * here and finishes with postProcessRow.
     */
    public abstract JSONObject prepareRender(RenderInfo renderInfo, JSONObject row, JSONObject renderedRows, Integer newRowIndex);

    /** 返回以新行号为键的行，空表示未渲染 */
    public abstract JSONObject renderRow(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowIndex, Integer newRowIndex);

    @Override
    public boolean supports(JSONObject row) {
        return containsDynamicTag(row);
    }

    @Override
    public JSONObject init(RenderInfo renderInfo, JSONObject rows) {
        return preRender(renderInfo, rows);
    }

    /**
     * The two-argument preRender is reached through init, while this four-argument interface
     * overload goes to cleanDynamicMarkers instead.
     */
    @Override
    public JSONObject preRender(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowIndex) {
        return cleanDynamicMarkers(renderInfo, rows, row, rowIndex);
    }

    @Override
    public JSONObject render(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowIndex, Integer newRowIndex) {
        return renderRow(renderInfo, rows, row, rowIndex, newRowIndex);
    }

    /** rows 中字段 column.fieldName + suffix 的数值之和，非数值不计 */
    protected Object calcTotal(List<TotalColumn> totalColumns, List<Map<String, Object>> rows, TotalColumn column, String suffix) {
        // Sums exactly in BigDecimal, and empty rows yield ZERO; the key joins name and suffix, so
        // amount with _1 reads amount_1.
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> row : rows) {
            Object value = row.get(column.getFieldName() + suffix);
            try {
                // A null value becomes the text "null" and fails parsing like any other
                // non-numeric text, so both are skipped, and trim lets " 4.5 " count; values 3, "
                // 4.5 " and "abc" total 7.5.
                total = total.add(new BigDecimal(String.valueOf(value).trim()));
            } catch (NumberFormatException e) {
                // 空值或文本不计
            }
        }
        return total;
    }

    /** 行中第一个 ${ds. 的数据集名，没有时为 null */
    protected String getDataListName(String rowJson) {
        // Only the first match in the serialized row counts, so "${sales.amount}" yields sales;
        // names may use letters, digits, underscore and CJK characters.
        Matcher matcher = DATA_LIST_NAME.matcher(rowJson);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** 渲染后的行交给子类再处理，默认不变 */
    protected JSONObject postProcessRow(RenderInfo renderInfo, JSONObject renderedRows) {
        // This is the last step of TableListRenderStrategy.prepareRender, so overriding it lets a
        // subclass replace the rows.
        return renderedRows;
    }

    /**
     * [0, 0] merges are removed from the cells, but every merge, including those, is still passed
     * to buildMerges.
     */
    protected void registerMerges(RenderInfo renderInfo, JSONObject cells, Object rowIndex) {
        // Keyed by cell index, so each cell adds at most one entry, tagged with its row index for
        // RenderUtil.buildMerges.
        Map<String, Object> mergeListObj = new HashMap<>();
        if (ValueUtils.isNotEmpty(cells)) {
            for (Map.Entry<String, Object> cell : cells.entrySet()) {
                Object cellIndex = cell.getKey();
                JSONObject cellObj = (JSONObject) cell.getValue();
                Object mergeObj = cellObj.get("merge");
                JSONObject mergeNewObj = new JSONObject();
                if (ValueUtils.isNotEmpty(mergeObj)) {
                    mergeNewObj.put("merge", mergeObj);
                    mergeNewObj.put("cellIndex", cellIndex);
                    mergeNewObj.put("rowIndex", rowIndex);

                    mergeListObj.put(cellIndex.toString(), mergeNewObj);
                    // merge must be a JSONArray whose first two items are integers; any other
                    // shape fails the cast or the unboxing.
                    JSONArray mergeList = (JSONArray) mergeObj;
                    int mergeListStart = mergeList.getInteger(0);
                    int mergeListEnd = mergeList.getInteger(1);
                    //移除无效合并
                    if (mergeListStart == 0 && mergeListEnd == 0) {
                        // This edits the caller's cells in place; addMerges skips ranges it
                        // already holds, so registering one row twice adds no duplicates.
                        cellObj.remove("merge");
                    }
                }
            }

            // 设置合并
            renderInfo.addMerges(RenderUtil.buildMerges(mergeListObj));
        }
    }
}
