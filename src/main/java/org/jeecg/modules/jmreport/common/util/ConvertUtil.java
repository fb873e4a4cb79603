/*
 * Parses a value to Long and returns the default for empty input or for text that is not a plain
 * integer, such as "1.5".
 */
package org.jeecg.modules.jmreport.common.util;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;

public class ConvertUtil {

    /** 转为 Long，空值或无法转换时为 defaultValue */
    public static Long toLong(Object value, Long defaultValue) {
        try {
            return ValueUtils.isEmpty(value) ? defaultValue : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
