/*
 * Contract for handlers that render single cells: supports tests a cell and its text, and
 * beforeRender and render both work on the shared RenderInfo.
 */
package org.jeecg.modules.jmreport.desreport.render.handler;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;

/**
 * 单元格渲染处理器
 */
public interface CellRenderHandler {

    boolean supports(JSONObject cell, String text);

    void beforeRender(RenderInfo renderInfo, JSONObject cell, String text);

    /** 返回的变量传给下一个单元格 */
    Map render(RenderInfo renderInfo, JSONObject row, Integer rowIndex, JSONObject cells, JSONObject cell, String col, String text, Map vars);
}
