/*
 * Default render strategy, chosen when the RenderInfo's strategy name is BaseRenderStrategy.
 * render first fills template expressions in the rows JSON with the report data, then lets a
 * matching rows handler reshape the rows. It then walks every row so cell and row handlers can
 * expand them, recording in newRowNums how each template row number maps to its rendered row
 * number. That mapping is used afterwards to move template merges and to place blank virtual cells
 * under qrcode and chart layers, and the result is written back into the report's json string. It
 * relies on the inherited fields that prepare filled.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.common.constant.ReportConstant;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.ReportUtil2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("baseRenderStrategy")
public class BaseRenderStrategy extends AbstractRenderStrategy {

    private static final Logger logger = LoggerFactory.getLogger(BaseRenderStrategy.class);

    /**
     * Matches only a whole range such as A4:B10. The groups are the start column letters, start
     * row (1-based), end column letters and end row, in that order.
     */
    private static final Pattern MERGE_RANGE = Pattern.compile("([A-Z]+)(\\d+):([A-Z]+)(\\d+)");

    /** 模板行号 -> 渲染后的行号，列表行为其第一行 */
    private Map<Integer, Integer> newRowNums = new HashMap<>();

    /** 本次渲染已初始化的行处理器 */
    private Set<RowRenderHandler> initializedHandlers = new HashSet<>();

    @Override
    public boolean supports(RenderInfo render) {
        return matchesStrategy(BaseRenderStrategy.class,render);
    }

    @Override
    public Result<JimuReport> render(RenderInfo render) {

        /** 预处理rows json串, 用数据解析模板表达式 */
        this.parseRowsTemplate();

        // 模板中的合并随行号移动，渲染器登记的合并已是新行号
        List<Object> templateMerges = new ArrayList<>(render.getMerges());
        // The template merges are copied before clearing because the copy and the cleared list are
        // the same RenderInfo list. During row building the list then holds only merges that
        // handlers register, which already use new row numbers.
        render.getMerges().clear();
        // handleRows may replace the whole rows object before buildRows walks it. buildRows also
        // rebuilds newRowNums, so every step below that uses the mapping must come after this
        // call.
        JSONObject newRowsJson = this.buildRows(render, this.handleRows(render, rowsJson));

        // Virtual cells go in only after rows are built, since they look up rendered rows through
        // newRowNums.
        if (ValueUtils.isNotEmpty(qrcodeList)) {
            this.fillVirtualCells(newRowsJson, qrcodeList);
        }

        if (ValueUtils.isNotEmpty(chartList)) {
            this.fillVirtualCells(newRowsJson, chartList);
        }

        if (ValueUtils.isNotEmpty(imgList)) {
        }

        // Each template merge is shifted to new row numbers and added only when an identical
        // string is not already present. A handler that registered the same range therefore does
        // not produce a duplicate.
        for (Object merge : templateMerges) {
            String moved = moveMerge(merge.toString());
            if (!render.getMerges().contains(moved)) {
                render.getMerges().add(moved);
            }
        }

        // len is the number of rendered row entries plus 20; for example, 15 rows give 35.
        newRowsJson.put("len", newRowsJson.size() + 20);
        reportJson.put("rows", newRowsJson);
        reportJson.put("merges", render.getMerges());

        //修改cols对应的len值
        colsJson.put("len", render.getLen());
        // New columns from handlers are merged over the template's cols, so a key present in both
        // takes the handler's value.
        if (ValueUtils.isNotEmpty(render.getNewCols())) {
            colsJson.putAll(render.getNewCols());
        }

        //更新报表的json_str
        report.setJsonStr(reportJson.toString());

        return Result.OK(report);
    }

    /**
     * For each layer, finds the rendered row its template row maps to (or the same number when
     * unmapped). It then overwrites the cells it spans with empty-text cells whose "virtual" holds
     * the layer id. A layer whose rendered row does not exist is skipped.
     */
    private void fillVirtualCells(JSONObject newRowsJson, JSONArray layerList){
        for (Object obj : layerList) {
            JSONObject layerJsonData = (JSONObject) obj;
            Integer rowNum = layerJsonData.getInteger("row");
            Integer colNum = layerJsonData.getInteger("col");
            Integer colspan = ValueUtils.toInteger(layerJsonData.getInteger("colspan"),0);
            String layerId = layerJsonData.getString("layer_id");

            //起始列之前的列不处理
            if(colNum < startColumn) {
                continue;
            }
            JSONObject rowJsonData = newRowsJson.getJSONObject(newRowNums.getOrDefault(rowNum, rowNum).toString());

            if (ValueUtils.isNotEmpty(rowJsonData)) {
                JSONObject cells = rowJsonData.getJSONObject("cells");
                // Covers colNum through colNum+colspan-1. For example, col 5 with colspan 3 fills
                // 5, 6 and 7. A colspan of 0 or a missing one gives fillSpan -1, which is reset to
                // 0, so only colNum is filled.
                Integer fillSpan = colspan - 1;
                if (fillSpan < 0) {
                    fillSpan = colspan;
                }
                for (int i = colNum; i <= colNum +fillSpan; i++) {
                    JSONObject colJsonData = new JSONObject();
                    colJsonData.put("text", "");
                    colJsonData.put("virtual", layerId);
                    cells.put(i + "", colJsonData);
                }
            }
        }
    }

    /** 合并区域如 A4:B4 的行号改为新行号 */
    private String moveMerge(String merge) {
        Matcher matcher = MERGE_RANGE.matcher(merge);
        // Strings that are not a full letters-digits range, such as a single cell, are returned
        // unchanged.
        if (!matcher.matches()) {
            return merge;
        }
        // The A1-style row is 1-based while newRowNums uses 0-based keys, hence the -1 here and
        // the +1 on output. Example: "A4:B5" with {3→7, 4→8} becomes "A8:B9"; unmapped rows keep
        // their number.
        int startRow = Integer.parseInt(matcher.group(2)) - 1;
        int endRow = Integer.parseInt(matcher.group(4)) - 1;
        return matcher.group(1) + (newRowNums.getOrDefault(startRow, startRow) + 1) + ":" + matcher.group(3) + (newRowNums.getOrDefault(endRow, endRow) + 1);
    }

    /**
     * Builds the data model for FreeMarker from dataList. Each ReportDbInfo is replaced by its
     * first record, or a bare Object when it has no records; other values are passed as they are.
     * The expData map is collected separately and substituted as plain text afterwards. Finally
     * the rows JSON is reparsed and its numeric keys are sorted.
     */
    private void parseRowsTemplate() {
        /**
         *  预处理json串, 处理Map<String, Object> dataList
         */
        Map<String, Object> paramData = new LinkedHashMap<String, Object>(5);
        Map<String, Object> paramExpData = new LinkedHashMap<String, Object>();
        Set<Map.Entry<String, Object>> entrySets = dataList.entrySet();
        for (Map.Entry<String, Object> entry : entrySets) {
            String target_table_key = entry.getKey();
            Object expDataObject = dataList.get(target_table_key);
            // 将特殊参数(expData)里面的参数给报表
            Object expData = dataList.get("expData");
            // expData must be a Map, or this cast fails. It is re-read on every loop pass, but
            // repeated putAll only rewrites the same entries.
            if(ValueUtils.isNotEmpty(expData)){
                paramExpData.putAll((Map<? extends String, ? extends Object>) expData);
            }
            //和expData不同的是，此处是使用obj接收，要转换成ReportDbInfo格式
            if (expDataObject instanceof ReportDbInfo){
                ReportDbInfo  expDataSql = (ReportDbInfo) expDataObject;
                List<Map<String,Object>> expDataMapResults = expDataSql.getList();
                // 获取第一条
                if (ValueUtils.isNotEmpty(expDataMapResults)) {
                    paramData.put(target_table_key, expDataMapResults.get(0));
                } else {
                    // 结果为空时放入空对象
                    paramData.put(target_table_key, new Object());
                }
            } else {
                paramData.put(target_table_key, entry.getValue());
            }
        }

        /**
         * 解析rowsJson模板串, 用数据填充表达式中的占位字段
         */
        String rowJsons = rowsJson.toString();

        // Any #{...} is hidden from FreeMarker here. The ☯ marker is turned back into ${ after the
        // expData step, so the expression reaches buildRows in ${...} form.
        rowJsons = rowJsons.replaceAll("#\\{", "☯{");//防止在模板表达式中使用了#符,修改为☯

        String rowJsonStr = FreeMarkerUtils.parseTemplate(rowJsons,paramData);  //模板表达式解析

        // 合并expExpData的处理
        if (ValueUtils.isNotEmpty(paramExpData)) {
            // Runs after FreeMarker and replaces only literal ${key} text still present in the
            // output. A null or empty value blanks the placeholder instead of leaving it.
            for (Map.Entry<String, Object> entry : paramExpData.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (ValueUtils.isNotEmpty(value)) {
                    rowJsonStr=  rowJsonStr.replace("${" + key + "}",value.toString());
                } else {
                    rowJsonStr=  rowJsonStr.replace("${" + key + "}","");
                }
            }
        }

        rowJsonStr = rowJsonStr.replaceAll("☯\\{", "\\${");
        rowJsonStr = rowJsonStr.replace("\"{\"","{\"").replace("\"}\"","\"}");//去除引号"
        JSONObject newRowsJson = JSONObject.parseObject(rowJsonStr);

        //预处理rows json串, 处理rows里面key无序
        rowsJson = ReportUtil2.sortNumericKeys(newRowsJson);
    }


    /**
     * Walks template rows in key order while newRowNum tracks the next rendered row number. A row
     * a handler expands advances newRowNum by the number of rows it produced; a plain row advances
     * it by one. newRowNum is never allowed to fall behind the template row number.
     */
    private JSONObject buildRows(RenderInfo renderInfo, JSONObject rows) {
        /**
         * 循环处理rows中的数据
         */
        JSONObject newRowsJson = new JSONObject(true);
        // Reset on every call, so row mappings and handler init state from an earlier render on
        // this instance do not leak in.
        newRowNums = new HashMap<>();
        initializedHandlers = new HashSet<>();
        Integer currRow = 0;
        Integer newRowNum = 0;
        Integer extendRowNum = 0;
        Map newVars = new HashMap<>(5);
        Integer lastRowNum = 0;
        Set<Map.Entry<String, Object>> out_entry = rows.entrySet();
        for (Map.Entry<String, Object> entry : out_entry) {
            Object rowJson = entry.getValue();

            if (rowJson instanceof JSONObject) {
                JSONObject rowJsonData = (JSONObject) rowJson;
                Object out_key = entry.getKey();
                // Skips empty keys and the "-1" row; non-object entries such as "len" were already
                // skipped above.
                if (ValueUtils.isEmpty(out_key) || "-1".equals(out_key)) {
                    continue;
                }

                currRow = Integer.parseInt(out_key.toString());
                JSONObject cells = rowJsonData.getJSONObject("cells");
                if (cells instanceof JSONObject) {
                    Set<Map.Entry<String, Object>> cell_entry = cells.entrySet();
                    for (Map.Entry<String, Object> cell_entry_temp : cell_entry) {

                        Object cellValue = cell_entry_temp.getValue();
                        if (cellValue instanceof JSONObject) {
                            String col = cell_entry_temp.getKey();
                            JSONObject cellJson = (JSONObject) cellValue;
                            String text = cellJson.getString("text");

                            if (ValueUtils.isNotEmpty(text)) {
                                /** 交给单元格处理器渲染 */
                                Map tempVars = handleCell(renderInfo, rowJsonData, currRow, cells, col, cellJson, text, newVars);
                                if (ValueUtils.isNotEmpty(tempVars)) {
                                    newVars = tempVars;
                                }
                            }

                            //二维码和图表单元格的virtual字段存放layer_id
                            if (ValueUtils.isNotEmpty(cellJson.getString("virtual")) && (Integer.parseInt(col) >= startColumn)) {
                                // A row holding a virtual cell at or past startColumn is stored
                                // under the newRowNum current at that moment, so it appears in the
                                // output even when the formula pass below does not write it.
                                newRowsJson.put(newRowNum.toString(), rowJsonData);
                            }

                            //保证其他标签属性顺利返回
                            cells.putIfAbsent(col, cellJson);
                        }
                    }
                    rowJsonData.put("cells", cells);
                }

                // While newRowNum is still 0, output starts at the current template row number.
                // For example, a first row keyed 2 is rendered at row 2, not row 0.
                if (newRowNum == 0) {
                    newRowNum = currRow;
                }

                Boolean groupLoop = false;
                // Recorded before handleRow so that an expanded row maps to its first rendered
                // row. For plain rows this is overwritten at the later put once the number is
                // adjusted.
                newRowNums.put(currRow, newRowNum);
                JSONObject tempRowsJson = handleRow(renderInfo, rows, rowJsonData, currRow, newRowNum);
                if (ValueUtils.isNotEmpty(tempRowsJson) && tempRowsJson.size() > 0) {
                    newRowsJson.putAll(tempRowsJson);
                    groupLoop = true;
                    lastRowNum = currRow;
                    // Example: template row 1 expands into 3 rows starting at 1, so newRowNum
                    // becomes 4 and the next plain row 2 maps to 4.
                    newRowNum = newRowNum + tempRowsJson.size();
                    extendRowNum = currRow;
                }

                if (!groupLoop) {

                    if (lastRowNum > 0) {
                        // After an expansion, newRowNum already points past the generated rows.
                        // Only the template gap is added, which is 0 for the row directly after
                        // it.
                        newRowNum = newRowNum + (currRow - lastRowNum - 1);
                        lastRowNum = 0;
                    }

                    if (extendRowNum > 0) {
                        Integer diffRow = currRow - extendRowNum;
                        if (diffRow > 1) {
                            newRowNum = newRowNum + (diffRow - 2);
                        }
                    }

                    if (newRowNum < currRow) {
                        newRowNum = currRow;
                    }

                    newRowNums.put(currRow, newRowNum);
                    // 公式列处理, 将新行号补入公式
                    final Integer finalNewRowNum = newRowNum;
                    // When the column-formula matcher returns exactly three parts, the first part
                    // in the formula is replaced by "first:second" followed by this row's new row
                    // number.
                    JSONObject formulaCol = RenderUtil.replaceFormulaCells(rowJsonData, true, (curRowData, cellFormula) -> {
                        List<String> formulaColList = RegexMatches.matchColumnFormula(cellFormula);
                        if (ValueUtils.isNotEmpty(formulaColList) && (formulaColList.size() == 3)) {
                            cellFormula = cellFormula.replace(formulaColList.get(0), formulaColList.get(0) + ":" + formulaColList.get(1) + finalNewRowNum.toString());
                        }
                        return cellFormula;
                    }, ReportConstant.ROW_FORMULA_TYPE);

                    if (ValueUtils.isNotEmpty(formulaCol)) {
                        JSONObject formulaCells = formulaCol.getJSONObject("cells");
                        Integer formulaHeight = formulaCol.getInteger("height");
                        // A plain row is written only when the formula pass returns cells or a
                        // height, so an empty row is omitted from the output.
                        if (ValueUtils.isNotEmpty(formulaCells) || (formulaHeight != null)) {
                            newRowsJson.put(newRowNum.toString(), formulaCol);
                        }
                    }
                    extendRowNum = currRow;
                    newRowNum++;
                    if (currRow > newRowNum) {
                        newRowNum = currRow;
                    }
                }
            }
        }
        return newRowsJson;

    }

    /**
     * Only the first handler in map order whose supports accepts the row is used. Its init runs
     * once per buildRows, tracked by initializedHandlers, and preRender may swap in a replacement
     * row before render. A null or empty result means the row stays a plain row, and null is
     * returned when no handler matches.
     */
    public JSONObject handleRow(RenderInfo renderInfo, JSONObject curRowsJson, JSONObject curRowsJsonData, Integer currRow, Integer newRowNum) {
        if (ValueUtils.isNotEmpty(rowRenderHandlerMap)) {


            for (RowRenderHandler rowRenderHandler : rowRenderHandlerMap.values()) {
                if (rowRenderHandler.supports(curRowsJsonData)) {

                    if (initializedHandlers.add(rowRenderHandler)) {
                        //每个处理器首次处理前初始化
                        rowRenderHandler.init(renderInfo, curRowsJson);
                    }

                    JSONObject tempRow = rowRenderHandler.preRender(renderInfo, curRowsJson, curRowsJsonData, currRow);

                    if (ValueUtils.isNotEmpty(tempRow)) {
                        curRowsJsonData = tempRow;
                    }

                    JSONObject renderedRows = rowRenderHandler.render(renderInfo, curRowsJson, curRowsJsonData, currRow, newRowNum);

                    // When the handler produced no rows, cells still holding ${ are blanked so
                    // unresolved expressions do not show. Every cell value must be a JSONObject
                    // here, or the cast fails.
                    if (null == renderedRows || renderedRows.size() == 0) {
                        JSONObject curCells = curRowsJsonData.getJSONObject("cells");
                        if (null != curCells && curCells.size() > 0) {
                            //若该行有被分组数据没被渲染，直接置为单元格的值为空
                            Set<Map.Entry<String, Object>> cell_entry = curCells.entrySet();
                            for (Map.Entry<String, Object> cell_entry_temp : cell_entry) {
                                JSONObject cellJson = (JSONObject) cell_entry_temp.getValue();
                                if(ValueUtils.isNotEmpty(cellJson)){
                                    String text = cellJson.getString("text");
                                    if (ValueUtils.isNotEmpty(text) && text.indexOf("${") != -1) {
                                        cellJson.put("text","");
                                    }
                                }
                            }
                        }
                    }
                    return renderedRows;
                }
            }
        }
        return null;
    }

    /**
     * The first matching cell handler gets beforeRender and then render, and its returned map is
     * the vars for the next cell. Returns null when no handler matches, which keeps the caller's
     * vars.
     */
    public Map handleCell(RenderInfo renderInfo, JSONObject curRowsJson, Integer currRow, JSONObject cells, String col, JSONObject cellJson, String text, Map vars) {
        if (ValueUtils.isNotEmpty(cellsRenderHandlerMap)) {

            for (CellRenderHandler cellRenderHandler : cellsRenderHandlerMap.values()) {
                if (cellRenderHandler.supports(cellJson, text)) {
                    cellRenderHandler.beforeRender(renderInfo, cellJson, text);
                    return cellRenderHandler.render(renderInfo, curRowsJson, currRow, cells, cellJson, col, text, vars);
                }
            }

        }
        return null;
    }

    //循环初始化操作
    public JSONObject handleRows(RenderInfo renderInfo, JSONObject curRowsJson) {
        // The first rows handler that supports these rows replaces the whole rows object; when
        // none match, the input is returned unchanged.
        if (ValueUtils.isNotEmpty(rowsRenderHandlerMap)) {


            for (RowsRenderHandler rowsRenderHandler : rowsRenderHandlerMap.values()) {
                if (rowsRenderHandler.supports(renderInfo, curRowsJson)) {
                    return rowsRenderHandler.render(renderInfo, curRowsJson);
                }
            }

        }
        return curRowsJson;
    }

}
