/*
 * Throws JimuReportException unless the text, with comments removed and leading brackets trimmed,
 * starts with select, with or call and holds one statement.
 */
package org.jeecg.modules.jmreport.common.drawing;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;

/**
 * SQL 安全校验：只允许单条查询语句
 */
public class SqlUtil {

    /** 不是单条查询（select、with 或存储过程 call）时抛出异常 */
    public static void validateSql(String sql) {
        String text = sql.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("--[^\\n]*", " ").trim().toLowerCase();
        text = text.replaceAll("^[({\\s]+", "");
        if (!text.matches("(?s)^(select|with|call)\\b.*")) {
            throw new JimuReportException("只允许执行查询语句: " + sql);
        }
        // String literals are emptied first, so 'a;b' passes; a single trailing ';' followed only
        // by whitespace is also accepted.
        if (text.replaceAll("'[^']*'", "''").matches("(?s).*;\\s*\\S.*")) {
            throw new JimuReportException("只允许执行单条SQL: " + sql);
        }
    }
}
