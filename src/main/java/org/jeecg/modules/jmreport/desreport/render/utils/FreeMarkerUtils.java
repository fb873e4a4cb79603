/*
 * Renders a template string with TemplateRenderUtil after prepending two FreeMarker setting
 * directives, and never lets a rendering error escape: on any exception it logs the message and
 * returns the input.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import java.util.Map;

import org.jeecg.modules.jmreport.desreport.util.TemplateRenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * freemarker 模板解析
 */
public class FreeMarkerUtils {
    private static final Logger log = LoggerFactory.getLogger(FreeMarkerUtils.class);
    /** 数字不加千分位，缺失值输出空串 */
    private static final String SETTINGS = "<#setting number_format=\"computer\"><#setting classic_compatible=true>";

    /** 解析模板，出错时记录日志并返回原文 */
    public static String parseTemplate(String template, Map<String, Object> params) {
        try {
            return TemplateRenderUtil.render("template", SETTINGS + template, params);
        } catch (Exception e) {
            log.warn("模板解析失败: " + e.getMessage());
            // The unrendered text, without the settings prefix.
            return template;
        }
    }
}
