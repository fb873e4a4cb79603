/*
 * Null-tolerant helpers for values that come from report JSON and query rows. The emptiness and
 * number checks never throw on odd input. The copies keep later edits away from the caller's maps.
 * The text helpers cover column naming and Base64 data URLs.
 */
package org.jeecg.modules.jmreport.common.drawing;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * 空值判断与简单类型转换
 */
public class ValueUtils {

    /** null、空白字符串、"null"（String.valueOf(null) 的结果）、空集合、空 Map、空数组为空 */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            return text.isEmpty() || "null".equals(text);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Any other non-null object, such as a number or a boolean, counts as non-empty.
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /** 颜色未解析出 rgb（new XSSFColor()）时为空 */
    public static boolean isNotEmpty(XSSFColor color) {
        return color != null && color.getRGB() != null;
    }

    /** 转为整数，空值或无法转换时为 null */
    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            // Numbers are truncated by intValue: 3.9 becomes 3, and a Long above Integer.MAX_VALUE
            // wraps around.
            return ((Number) value).intValue();
        }
        try {
            // Going through BigDecimal accepts text that Integer.parseInt would reject: "12.7"
            // gives 12 and "1e2" gives 100.
            return isEmpty(value) ? null : new BigDecimal(value.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 转为整数，空值或无法转换时为 defaultValue */
    public static Integer toInteger(Object value, int defaultValue) {
        Integer result = toInteger(value);
        return result == null ? defaultValue : result;
    }

    /** 首层复制，修改副本的键不影响原对象 */
    public static JSONObject copyJson(JSONObject json) {
        return json == null ? null : json.clone();
    }

    /** 复制列表及其中每一行 */
    public static List<Map<String, Object>> copyList(List<Map<String, Object>> list) {
        List<Map<String, Object>> copy = new ArrayList<>();
        if (list != null) {
            for (Map<String, Object> row : list) {
                // Each row gets its own LinkedHashMap, which keeps the column order; the values
                // inside the rows are still shared.
                copy.add(new LinkedHashMap<>(row));
            }
        }
        return copy;
    }

    /** 驼峰转下划线：jimuReportId -> jimu_report_id */
    public static String camelToUnderline(String name) {
        // Every capital letter gets an underscore in front of it, so a leading capital gives a
        // leading underscore: JimuId becomes _jimu_id.
        return name.replaceAll("([A-Z])", "_$1").toLowerCase();
    }

    /** base64 解码，可带 data:*;base64, 前缀与换行 */
    public static byte[] decodeBase64(String text) {
        int start = text.indexOf("base64,");
        // 7 is the length of "base64,"; the MIME decoder skips line breaks and any other
        // characters outside the Base64 alphabet.
        String data = start >= 0 ? text.substring(start + 7) : text;
        return Base64.getMimeDecoder().decode(data);
    }
}
