/*
 * Regex helpers for report text. DATA_FIELD finds ${dataset.field} placeholders, FUNCTION splits a
 * call into its name and arguments, and COLUMN_FORMULA recognises a formula on one cell. parseJson
 * turns API response text into a JSONObject. The match methods return an empty list or null when
 * nothing matches, rather than throwing.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 正则匹配工具
 */
public class RegexMatches {
    /** 单个单元格参数的公式，如 =SUM(C3) */
    /** 数据集占位 ${ds.field}：第 1 组为数据集，第 2 组为字段 */
    private static final Pattern DATA_FIELD = Pattern.compile("\\$\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+)\\.([^}]+)\\}");
    /** 函数调用 name(args) */
    private static final Pattern FUNCTION = Pattern.compile("([a-zA-Z_]\\w*)\\((.*)\\)");
    /**
     * Anchored at both ends, so the whole text must be one call on a single reference with
     * uppercase column letters: =sum(C3) passes, =SUM(c3) does not, and =SUM(C3)+1 fails.
     */
    private static final Pattern COLUMN_FORMULA = Pattern.compile("^=\\s*[A-Za-z]+\\(\\s*([A-Z]+)(\\d+)\\s*\\)\\s*$");

    /** =SUM(C3) 返回 [C3, C, 3]，其他为空列表 */
    public static List<String> matchColumnFormula(String formula) {
        List<String> list = new ArrayList<>();
        Matcher matcher = COLUMN_FORMULA.matcher(formula);
        if (matcher.find()) {
            list.add(matcher.group(1) + matcher.group(2));
            list.add(matcher.group(1));
            list.add(matcher.group(2));
        }
        return list;
    }

    /** 接口返回文本转 json；数组放在 data 中，空文本为空对象 */
    public static JSONObject parseJson(String text) {
        JSONObject json = new JSONObject();
        if (text == null || text.trim().isEmpty()) {
            return json;
        }
        // A top-level array cannot become a JSONObject directly, so it is wrapped under the data
        // key.
        if (text.trim().startsWith("[")) {
            json.put("data", JSON.parseArray(text));
            return json;
        }
        return JSON.parseObject(text);
    }

    /** 文本中第一个 ${ds.field} 的第 group 组，没有时为 null */
    public static String getGroup(String text, int group) {
        Matcher matcher = DATA_FIELD.matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(group) : null;
    }

    /** regex 每个匹配的最后一组按运算符拆出的字段，如 ${d.a+b} 为 [a, b] */
    public static List<String> findAll(String text, String regex) {
        List<String> fields = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            // When regex has no capturing group, groupCount() is 0 and the whole match is split
            // instead.
            for (String field : matcher.group(matcher.groupCount()).split("[-+*/]")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }

    /** name(args) 返回 [name(args), name, args]，不是函数时为空列表 */
    public static List<String> parseFunction(String text) {
        List<String> list = new ArrayList<>();
        // The .* in FUNCTION is greedy, so for a(b) + c(d) the arguments run to the last closing
        // parenthesis: b) + c(d.
        Matcher matcher = FUNCTION.matcher(text == null ? "" : text);
        if (matcher.find()) {
            list.add(matcher.group());
            list.add(matcher.group(1));
            list.add(matcher.group(2));
        }
        return list;
    }
}
