/*
 * Runs SQL against the injected application DataSource when the key is blank, or else against a
 * Hikari pool built from the DataSourceRegistry entry for that key. One JdbcTemplate per key is
 * cached, so each pool is opened once and then reused by findList, findOne and queryList.
 */
package org.jeecg.modules.jmreport.dyndb;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariDataSource;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.dyndb.model.JmReportDbSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * 按数据源 key 执行 sql；key 为空时使用程序自身的数据库
 */
@Component
public class JmreportDynamicDbUtil {
    /**
     * Keyed by data source key, with the empty key standing for the injected DataSource; nothing
     * in this class removes an entry.
     */
    private final Map<String, JdbcTemplate> templates = new ConcurrentHashMap<>();

    @Autowired
    private DataSource dataSource;

    public List<Map<String, Object>> findList(String dbKey, String sql) {
        return getJdbcTemplate(dbKey).queryForList(sql);
    }

    /** 第一行，没有数据时为空 Map */
    public Map<String, Object> findOne(String dbKey, String sql) {
        List<Map<String, Object>> list = findList(dbKey, sql);
        // An empty result still gives a case-insensitive map, like the rows queryForList returns.
        return list.isEmpty() ? new LinkedCaseInsensitiveMap<>() : list.get(0);
    }

    /** 执行存储过程调用 {call ...} */
    public List<Map<String, Object>> queryList(String dbKey, String sql) {
        // prepareCall lets the SQL be a {call ...} escape; ColumnMapRowMapper turns each returned
        // row into a column map.
        return getJdbcTemplate(dbKey).query(con -> con.prepareCall(sql), new ColumnMapRowMapper());
    }

    private JdbcTemplate getJdbcTemplate(String dbKey) {
        String key = ValueUtils.isEmpty(dbKey) ? "" : dbKey;
        // computeIfAbsent creates at most one pool per key; if createPool throws, nothing is
        // stored and the next call tries again.
        return templates.computeIfAbsent(key, k -> new JdbcTemplate(k.isEmpty() ? dataSource : createPool(k)));
    }

    private DataSource createPool(String dbKey) {
        JmReportDbSource source = DataSourceRegistry.getDataSource(dbKey);
        // Unknown keys arrive here with no URL and fail before any pool exists.
        if (ValueUtils.isEmpty(source.getDbUrl())) {
            throw new JimuReportException("数据源配置无效,请检查!");
        }
        HikariDataSource pool = new HikariDataSource();
        pool.setPoolName("jmreport-" + dbKey);
        // Without a driver class, Hikari finds the driver from the JDBC URL.
        if (ValueUtils.isNotEmpty(source.getDbDriver())) {
            pool.setDriverClassName(source.getDbDriver());
        }
        pool.setJdbcUrl(source.getDbUrl());
        pool.setUsername(source.getDbUsername());
        pool.setPassword(source.getDbPassword());
        return pool;
    }
}
