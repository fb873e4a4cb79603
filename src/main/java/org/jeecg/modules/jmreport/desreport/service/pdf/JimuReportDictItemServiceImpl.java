/*
 * Spring service implementing dictionary item maintenance by delegating each call to
 * JimuReportDictItemDao, with no checks of its own. save adds the only logic, assigning a fresh
 * Snowflake id before the insert, and PageUtil converts DAO paging results into JmPage.
 */
package org.jeecg.modules.jmreport.desreport.service.pdf;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.util.PageUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under an explicit bean name, so injection by name must use
 * jimuReportDictItemServiceImpl.
 */
@Service("jimuReportDictItemServiceImpl")
public class JimuReportDictItemServiceImpl implements IJimuReportDictItemService {
    @Autowired
    private JimuReportDictItemDao dictItemDao;

    @Override
    public JmPage<JimuReportDictItem> queryPageList(JimuReportDictItem item, Integer pageNo, Integer pageSize) {
        return PageUtil.toJmPage(dictItemDao.getAll(item, pageNo, pageSize));
    }

    @Override
    public void save(JimuReportDictItem item) {
        // Any id the caller set is overwritten, so save never reuses the caller's id.
        item.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        dictItemDao.insert(item);
    }

    @Override
    public JimuReportDictItem getById(String id) {
        return dictItemDao.get(id);
    }

    @Override
    public int updateById(JimuReportDictItem item) {
        return dictItemDao.update(item);
    }

    @Override
    public int removeById(String id) {
        return dictItemDao.deleteById(id);
    }

    @Override
    public void removeByIds(List<String> ids) {
        // The id list goes straight to the DAO; empty or null lists are not checked here.
        dictItemDao.deleteByIds(ids);
    }

    @Override
    public int count(JimuReportDictItem item) {
        return dictItemDao.count(item);
    }

    @Override
    public List<JimuReportDictItem> selectItemsByMainId(String dictId) {
        return dictItemDao.selectItemsByMainId(dictId);
    }
}
