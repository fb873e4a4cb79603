/*
 * Contract for dictionary item maintenance: paged listing, create, read, update, delete by id or
 * id list, a duplicate-value count, and lookup of all items belonging to one dictionary.
 */
package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * 字典项
 */
public interface IJimuReportDictItemService {

    JmPage<JimuReportDictItem> queryPageList(JimuReportDictItem item, Integer pageNo, Integer pageSize);

    void save(JimuReportDictItem item);

    JimuReportDictItem getById(String id);

    int updateById(JimuReportDictItem item);

    int removeById(String id);

    void removeByIds(List<String> ids);

    /** 同一字典下相同数据值的其他项条数 */
    int count(JimuReportDictItem item);

    List<JimuReportDictItem> selectItemsByMainId(String dictId);
}
