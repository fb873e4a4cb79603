/*
 * Contract for dictionary maintenance: paged listing, code counts, create, read and update by id
 * or code, and soft deletion through a delete flag beside physical deletion. It also lists deleted
 * dictionaries per user and fetches a dictionary's items by code.
 */
package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * 字典表
 */
public interface IJimuReportDictService {

    JmPage<JimuReportDict> queryPageList(JimuReportDict dict, Integer pageNo, Integer pageSize);

    Integer getDictCount(String dictCode);

    Integer getEditDictCount(String dictCode, String id);

    void save(JimuReportDict dict);

    JimuReportDict getById(String id);

    JimuReportDict getByCode(String code);

    int updateById(JimuReportDict dict);

    Integer updateDictDelFlag(Integer delFlag, String id);

    /** 彻底删除字典及其字典项 */
    void deleteOneDictPhysically(String id);

    /** ids 以逗号分隔 */
    void updateDelFlagByIds(String ids);

    List<JimuReportDict> queryDeleteList(String username);

    List<JmDictModel> queryDictItemsByCode(String code);
}
