/*
 * Parses a dataset aggregate expression into dataset code, function and field, builds an aggregate
 * query over the dataset's SQL, and gathers evaluated values by expression text.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * 数据集聚合表达式，格式 数据集编码.函数(字段)，如 ds.sum(amount)；报表中写作 ${ds.sum(amount)}
 */
@Data
public class JmExpression {
    /** 函数，对应 sql 聚合函数 */
    public static final String[] EXP_TYPES = {"SUM", "MAX", "MIN", "AVG"};
    /**
     * Group 1 is the dataset code, group 2 the function and group 3 the field, so "ds.sum(amount)"
     * gives ds, sum and amount; spaces may surround the parts, but dots or commas inside the
     * brackets fail.
     */
    private static final Pattern EXP_PATTERN = Pattern.compile("^\\s*(\\w+)\\.(\\w+)\\(\\s*(\\w+)\\s*\\)\\s*$");

    private String expression;
    private String dbCode;
    private String type;
    private String field;
    private String value;

    public JmExpression(String expression) {
        this.expression = expression;
        Matcher matcher = EXP_PATTERN.matcher(expression);
        // Text that does not match leaves dbCode, type and field null.
        if (matcher.find()) {
            this.dbCode = matcher.group(1);
            this.type = matcher.group(2);
            this.field = matcher.group(3);
        }
    }

    /** 在数据集 sql 上按查询条件聚合，结果列名 askey */
    public String getFullSql(String sql, String searchSql) {
        // searchSql is appended directly after WHERE 1=1, so it must begin with its own
        // connective, such as " AND".
        return "SELECT " + type + "(" + field + ") AS askey FROM (" + sql + ") jeecg_rp_temp WHERE 1=1" + (searchSql == null ? "" : searchSql);
    }

    /** 表达式文本与其值 */
    public static Map<String, Object> getExpMapByList(List<JmExpression> list) {
        // Keys follow list order; a repeated expression keeps its first position but takes the
        // later value.
        Map<String, Object> map = new LinkedHashMap<>();
        for (JmExpression exp : list) {
            map.put(exp.getExpression(), exp.getValue());
        }
        return map;
    }
}
