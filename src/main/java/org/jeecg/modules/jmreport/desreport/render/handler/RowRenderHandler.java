/*
 * Contract for handlers that expand template rows: supports tests a row, init sees all rows, and
 * preRender and render act on one row, with render also receiving the new row index.
 */
package org.jeecg.modules.jmreport.desreport.render.handler;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;

/**
 * 行渲染处理器
 */
public interface RowRenderHandler {

    boolean supports(JSONObject row);

    /** 首次处理前初始化 */
    JSONObject init(RenderInfo renderInfo, JSONObject rows);

    /** 返回替代当前行的行 */
    JSONObject preRender(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowIndex);

    /** 返回以新行号为键的行，空表示未渲染 */
    JSONObject render(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowIndex, Integer newRowIndex);
}
