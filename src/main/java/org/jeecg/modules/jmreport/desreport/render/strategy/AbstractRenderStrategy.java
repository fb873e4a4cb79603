/*
 * Sets up the shared state that report render strategies work from. prepare parses the report's
 * template JSON once and keeps its rows, cols, loop blocks and the qrcode, chart and image layer
 * lists in public fields. It rebuilds the rows object so that every numeric row key from 0 up to
 * the highest one appears in order. It then copies group columns, loop blocks, cols and merges
 * into the RenderInfo. Subclasses pick themselves through matchesStrategy and render from these
 * fields, so prepare must run first on the same instance.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRenderStrategy implements RenderStrategy {

    private static final Logger logger = LoggerFactory.getLogger(AbstractRenderStrategy.class);

    /**
     * Spring fills each handler map with matching beans keyed by bean name. Because required is
     * false, a map stays null when no bean exists, which is why every caller checks it with
     * isNotEmpty before iterating.
     */
    @Autowired(required = false)
    Map<String, CellRenderHandler> cellsRenderHandlerMap;

    @Autowired(required = false)
    Map<String, RowRenderHandler> rowRenderHandlerMap;

    @Autowired(required = false)
    Map<String, RowsRenderHandler> rowsRenderHandlerMap;

    public JimuReport report = null;

    // 报表数据
    public Map<String, Object> dataList;

    /**
     * The true flag makes this an insertion-ordered JSONObject, so row order survives a rebuild.
     */
    public JSONObject reportJson = new JSONObject(true);

    public JSONArray loopBlockList;

    public JSONArray qrcodeList;

    public JSONArray chartList;

    public JSONArray imgList;

    public JSONObject rowsJson = new JSONObject(true);

    public JSONObject colsJson;

    // 起始列
    public Integer startColumn = 0;

    /**
     * Returns true only when the RenderInfo carries a non-empty strategy name equal to the class's
     * simple name. A null or empty name never matches, so no strategy is chosen by default.
     */
    public boolean matchesStrategy(Class c, RenderInfo renderInfo) {
        String strategyName = renderInfo.getStrategyName();
        if (ValueUtils.isNotEmpty(strategyName)) {
            return c.getSimpleName().equals(strategyName);
        }
        return false;
    }

    @Override
    public abstract boolean supports(RenderInfo render);

    private void applyMerges(RenderInfo renderInfo) {
        // A missing or empty "merges" array is replaced by a new empty array. Later steps can then
        // copy, clear and add to the list without null checks.
        JSONArray merges = reportJson.getJSONArray("merges");
        if (ValueUtils.isEmpty(merges)) {
            merges = new JSONArray();
        }

        renderInfo.setMerges(merges);
    }

    @Override
    public void prepare(RenderInfo renderInfo) {

        report = renderInfo.getReport();

        // Both dataList and the reportJson fields are overwritten on every prepare, so state from
        // a previous report does not carry over.
        dataList = report.getDataList();

        /** 解析json模板原始串 全局 只需解析一次 */
        reportJson = JSONObject.parseObject(report.getJsonStr(), Feature.OrderedField);

        // Can be null when the template has no "rows" object; normalizeRows leaves a null or empty
        // rowsJson untouched.
        rowsJson = reportJson.getJSONObject("rows");

        //预处理rows json串, 处理rows里面key不是有序的
        normalizeRows();

        colsJson = reportJson.getJSONObject("cols");
        loopBlockList = reportJson.getJSONArray("loopBlockList");

        qrcodeList = reportJson.getJSONArray("qrcodeList");
        chartList = reportJson.getJSONArray("chartList");
        imgList = reportJson.getJSONArray("imgList");

        /** 尝试获取所有表达式 获取复制分组右侧的列 */
        List groupRightColumns = RenderUtil.getGroupRightColumns(rowsJson);

        startColumn = RenderUtil.getStartColumn(rowsJson);

        List groupColumnList = ReportUtil.getGroupColumnList(rowsJson);

        renderInfo.setGroupRightColumn(groupRightColumns);
        renderInfo.setGroupUpColumn(groupColumnList);
        renderInfo.setLoopBlockList(loopBlockList);
        renderInfo.setCols(colsJson);

        // Runs last, reading merges from the freshly parsed template.
        applyMerges(renderInfo);
    }

    /**
     * Only entries whose value is a JSONObject count as rows, and each of their keys is parsed as
     * an int. A non-numeric key with an object value would therefore throw. Non-object entries
     * other than "len" are dropped.
     */
    private void normalizeRows() {
        JSONObject newRows = new JSONObject(true);

        //预处理rows json串, 处理rows里面key无序
        if (ValueUtils.isNotEmpty(rowsJson)) {
            List<Integer> keys = new ArrayList<>();
            Iterator iters = rowsJson.entrySet().iterator();
            while (iters.hasNext()) {
                Map.Entry entry = (Map.Entry) iters.next();
                if(entry.getValue() instanceof JSONObject) {
                    Object key = entry.getKey();
                    if (ValueUtils.isNotEmpty(key)) {
                        keys.add(Integer.parseInt(key.toString()));
                    }
                }
            }

            if (ValueUtils.isNotEmpty(keys)) {
                // Worked example: rows {"0":{..},"2":{..},"len":50} give keys [0,2] and max 2. The
                // result is {"0":row0,"1":{},"2":row2,"len":50}. A key such as "-1" is collected
                // but lies outside 0..max, so it is dropped.
                Integer maxCol = Collections.max(keys);
                if (ValueUtils.isNotEmpty(maxCol)) {
                    for (int i = 0; i <= maxCol; i++) {
                        if (!keys.contains(i)) {
                            newRows.put(i + "", new JSONObject());
                        } else {
                            newRows.put(i + "", rowsJson.getJSONObject(i + ""));
                        }
                    }
                    Integer len = rowsJson.getInteger("len");
                    if (ValueUtils.isNotEmpty(len)) {
                        newRows.put("len", len);
                    }
                }

                // rowsJson is replaced only when at least one object-valued key was found;
                // otherwise the parsed rows stay as they were.
                rowsJson = newRows;
            }
        }
    }


}
