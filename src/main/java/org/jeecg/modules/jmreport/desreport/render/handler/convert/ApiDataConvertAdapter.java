package org.jeecg.modules.jmreport.desreport.render.handler.convert;

import com.alibaba.fastjson.JSONObject;

/**
 * api 数据集返回结果转换器，bean 名称配置在数据集的 api_convert
 */
public interface ApiDataConvertAdapter {

    /** 数据行，json 数组文本 */
    String getData(JSONObject result);

    /** 关联数据，json 数组文本 */
    String getLinks(JSONObject result);

    /** 总页数 */
    String getTotal(JSONObject result);

    /** 总条数 */
    String getCount(JSONObject result);
}
