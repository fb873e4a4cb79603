package org.jeecg.modules.jmreport.desreport.render.handler.table;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 分组树叶子节点的处理
 */
public interface TableRenderHandler {

    /**
     * @param rowKey 调用方传入的行号
     * @param rows   叶子节点的数据行
     * @param params 调用方传入的参数
     * @param key    从根到叶子的分组值，以 _ 连接
     */
    List<JSONObject> handle(String rowKey, List<JSONObject> rows, JSONObject params, String key);
}
