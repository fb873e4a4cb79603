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
        if (text.trim().startsWith("[")) {
            json.put("data", JSON.parseArray(text));
            return json;
        }
        return JSON.parseObject(text);
    }
}
