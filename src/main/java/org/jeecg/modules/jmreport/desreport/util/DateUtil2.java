/*
 * Wraps trimmed date text in an Oracle to_date call whose mask depends on the text's length.
 */
package org.jeecg.modules.jmreport.desreport.util;

/**
 * 日期工具
 */
public class DateUtil2 {

    /** oracle 日期字面量：to_date('2023-01-02','yyyy-mm-dd') */
    public static String toOracleDate(String value) {
        String text = value.trim();
        // Example: "2023-01-02 08:30" has 16 characters, so it gets the hh24:mi mask.
        String format = text.length() > 16 ? "yyyy-mm-dd hh24:mi:ss" : text.length() > 10 ? "yyyy-mm-dd hh24:mi" : "yyyy-mm-dd";
        return "to_date('" + text.replace("'", "''") + "','" + format + "')";
    }
}
