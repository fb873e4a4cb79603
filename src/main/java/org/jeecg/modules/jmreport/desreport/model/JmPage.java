/*
 * Holds one page of records and a total count, starting empty and zero.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 分页结果：当前页记录与总条数
 */
@Data
public class JmPage<T> {
    private List<T> records = new ArrayList<>();
    private Long total = 0L;
}
