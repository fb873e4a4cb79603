/*
 * Marks a key as non-JDBC when its registered URL lacks the jdbc: prefix; queryData rejects every
 * call with JimuReportException.
 */
package org.jeecg.modules.jmreport.dyndb;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.springframework.stereotype.Component;

/**
 * 非 jdbc 数据源。本程序登记的数据源都是 jdbc 数据源，没有非 jdbc 数据源的查询。
 */
@Component
public class NoSqlDbUtil {

    /** 数据源的地址不是 jdbc 地址时为非 jdbc 数据源 */
    public boolean isNoSqlSource(String dbKey) {
        // A blank key is never treated as non-JDBC and is not looked up.
        if (ValueUtils.isEmpty(dbKey)) {
            return false;
        }
        String url = DataSourceRegistry.getDataSource(dbKey).getDbUrl();
        // An unregistered key has no URL and so counts as JDBC.
        return ValueUtils.isNotEmpty(url) && !url.startsWith("jdbc:");
    }

    public List<Map<String, Object>> queryData(String query, String dbKey) {
        throw new JimuReportException("不支持的数据源：" + dbKey);
    }
}
