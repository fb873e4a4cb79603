package org.jeecg.modules.jmreport.api.data;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * Java 数据集：由程序提供报表数据（java-class 类名或 spring-key bean 名）
 */
public interface IDataSetFactory {

    /** 不分页数据 */
    List<Map<String, Object>> createData(Map<String, Object> param);

    /** 分页数据，param 中有 pageNo、pageSize */
    JmPage<Map<String, Object>> createPageData(Map<String, Object> param);
}
