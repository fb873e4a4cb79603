/*
 * Contract for whole-report rendering: supports tests a RenderInfo, prepare and render act on it,
 * and render wraps the report in a Result.
 */
package org.jeecg.modules.jmreport.desreport.render.handler;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;

/**
 * 报表渲染策略
 */
public interface RenderStrategy {

    boolean supports(RenderInfo renderInfo);

    void prepare(RenderInfo renderInfo);

    Result<JimuReport> render(RenderInfo renderInfo);
}
