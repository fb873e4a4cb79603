/*
 * Builds one SQL comparison from a field, operator and value, quoting text or normalising numbers
 * through BigDecimal.
 */
package org.jeecg.modules.jmreport.dyndb.query;

import java.math.BigDecimal;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;

/**
 * 查询条件构造
 */
public class QueryBuilder {

    /**
     * 字段条件，如 name='a' 或 age=3
     *
     * @param field    字段名
     * @param rule     比较符，空为 =
     * @param value    查询值
     * @param isString 是否按字符串加引号，否则须为数值
     */
    public static String buildCondition(String field, String rule, Object value, boolean isString) {
        String text = value.toString();
        // A rule such as like is padded to " like "; an empty rule gives a bare =, as in age=3.
        String operator = ValueUtils.isEmpty(rule) ? "=" : " " + rule + " ";
        if (isString) {
            // Doubling quotes turns it's into 'it''s'.
            return field + operator + "'" + text.replace("'", "''") + "'";
        }
        try {
            // " 3.50 " gives 3.50 and 1e3 gives 1000; text that is not a number throws
            // JimuReportException.
            return field + operator + new BigDecimal(text.trim()).toPlainString();
        } catch (NumberFormatException e) {
            throw new JimuReportException("数值格式错误: " + text);
        }
    }
}
