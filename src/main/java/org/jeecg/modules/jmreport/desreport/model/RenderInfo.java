/*
 * Shared state for rendering one report: the report, template columns and loop blocks, plus the
 * collections that handlers fill as rows render, namely new columns, merge ranges, group columns
 * and group header rows.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.render.column.GroupColumn;

/**
 * 一次渲染的上下文
 */
@Data
public class RenderInfo {
    private JimuReport report;
    /** 渲染策略的类名 */
    private String strategyName;
    private JSONArray zonedEditionList;
    private JSONArray loopBlockList;
    /** 模板的 cols */
    private JSONObject cols;
    /** 渲染新增的列 */
    private JSONObject newCols = new JSONObject(true);
    /** 列数，未设置时为模板 cols.len */
    private Integer len;
    /** 合并区域，如 "A1:B2" */
    private JSONArray merges = new JSONArray();
    /** 横向分组列 */
    private List<GroupColumn> groupRightColumn = new ArrayList<>();
    /** 纵向分组列 */
    private List<GroupColumn> groupUpColumn = new ArrayList<>();
    /** 横向分组表头行，按分组字段 */
    private Map<String, JSONObject> eachRowObj = new LinkedHashMap<>();

    public RenderInfo(JimuReport report) {
        this.report = report;
    }

    /**
     * Replaces the Lombok getter: an unset len falls back to cols.len on every call without being
     * stored, and stays null when cols is also unset.
     */
    public Integer getLen() {
        if (len == null && cols != null) {
            return cols.getInteger("len");
        }
        return len;
    }

    public void addCols(String index, JSONObject col) {
        newCols.put(index, col);
    }

    public void addEachRow(String column, JSONObject row) {
        eachRowObj.put(column, row);
    }

    /**
     * Keeps the first copy of each range in order, so a repeated "A1:B2" is skipped and
     * registering a row again adds nothing.
     */
    public void addMerges(List<String> ranges) {
        for (String range : ranges) {
            if (!merges.contains(range)) {
                merges.add(range);
            }
        }
    }
}
