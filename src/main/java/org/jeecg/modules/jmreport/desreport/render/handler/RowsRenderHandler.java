/*
 * Contract for handlers that rewrite the whole rows object at once, chosen by supports from the
 * RenderInfo and rows.
 */
package org.jeecg.modules.jmreport.desreport.render.handler;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;

/**
 * 整体 rows 渲染处理器
 */
public interface RowsRenderHandler {

    boolean supports(RenderInfo renderInfo, JSONObject rows);

    /** 返回替代全部 rows 的结果 */
    JSONObject render(RenderInfo renderInfo, JSONObject rows);
}
