/*
 * Maps the single askey column returned by the query from JmExpression.getFullSql.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

/**
 * 表达式 sql 的查询结果，列名 askey
 */
@Data
public class JmExpBacker {
    private String askey;
}
