/*
 * Spring service implementing dictionary maintenance over two DAOs. JimuReportDictDao handles
 * dictionaries, and JimuReportDictItemDao is used only when a dictionary is removed physically
 * together with its items. Most methods forward straight to a DAO; save assigns a Snowflake id,
 * and the comma-separated id string for flag updates is split here.
 */
package org.jeecg.modules.jmreport.desreport.service.pdf;

import java.util.Arrays;
import java.util.List;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.util.PageUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under the explicit bean name jimuReportDictServiceImpl.
 */
@Service("jimuReportDictServiceImpl")
public class JimuReportDictServiceImpl implements IJimuReportDictService {
    @Autowired
    private JimuReportDictDao dictDao;
    @Autowired
    private JimuReportDictItemDao dictItemDao;

    @Override
    public JmPage<JimuReportDict> queryPageList(JimuReportDict dict, Integer pageNo, Integer pageSize) {
        return PageUtil.toJmPage(dictDao.getAll(dict, pageNo, pageSize));
    }

    @Override
    public Integer getDictCount(String dictCode) {
        return dictDao.getDictCount(dictCode);
    }

    @Override
    public Integer getEditDictCount(String dictCode, String id) {
        return dictDao.getEditDictCount(dictCode, id);
    }

    @Override
    public void save(JimuReportDict dict) {
        // Overwrites any id already on dict before inserting.
        dict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        dictDao.insert(dict);
    }

    @Override
    public JimuReportDict getById(String id) {
        return dictDao.get(id);
    }

    @Override
    public JimuReportDict getByCode(String code) {
        return dictDao.getByCode(code);
    }

    @Override
    public int updateById(JimuReportDict dict) {
        return dictDao.update(dict);
    }

    @Override
    public Integer updateDictDelFlag(Integer delFlag, String id) {
        return dictDao.updateDictDelFlag(delFlag, id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteOneDictPhysically(String id) {
        dictItemDao.deleteByDictId(id);
        dictDao.deleteById(id);
    }

    @Override
    public void updateDelFlagByIds(String ids) {
        // The string is split on commas with no trimming or filtering: "a, b" yields "a" and " b",
        // and an empty string yields one empty id.
        dictDao.updateDelFlagByIds(Arrays.asList(ids.split(",")));
    }

    @Override
    public List<JimuReportDict> queryDeleteList(String username) {
        return dictDao.queryDeleteList(username);
    }

    @Override
    public List<JmDictModel> queryDictItemsByCode(String code) {
        return dictDao.queryDictItemsByCode(code);
    }
}
