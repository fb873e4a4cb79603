/*
 * Resolves a data source key to its settings, loading the row through JimuReportDataSourceDao on
 * first use and caching it in a static map shared by every caller.
 */
package org.jeecg.modules.jmreport.dyndb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jeecg.modules.jmreport.common.drawing.BeanLocator;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.dyndb.model.JmReportDbSource;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.beans.BeanUtils;

/**
 * 动态数据源登记：按 key（jimu_report_data_source.id）首次使用时从表中读取
 */
public class DataSourceRegistry {
    /**
     * Only found rows are cached, so an unknown key queries the DAO again on every call.
     */
    private static final Map<String, JmReportDbSource> SOURCES = new ConcurrentHashMap<>();

    /** 数据源配置，未登记时为空配置 */
    public static JmReportDbSource getDataSource(String key) {
        JmReportDbSource source = SOURCES.get(key);
        if (source != null) {
            return source;
        }
        source = new JmReportDbSource();
        JmReportDataSource row = BeanLocator.getBean(JimuReportDataSourceDao.class).get(key);
        if (row != null) {
            BeanUtils.copyProperties(row, source);
            // A row with a URL but no type gets its type derived from the URL by MiniDaoUtil.
            if (ValueUtils.isEmpty(source.getDbType()) && ValueUtils.isNotEmpty(source.getDbUrl())) {
                source.setDbType(MiniDaoUtil.getDbType(source.getDbUrl()));
            }
            SOURCES.put(key, source);
        }
        // Callers never see a null dbType; an unknown key yields an otherwise empty configuration.
        if (source.getDbType() == null) {
            source.setDbType("");
        }
        return source;
    }
}
