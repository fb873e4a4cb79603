/*
 * Describes one grouping column parsed from a template cell, with its sort direction, trailing
 * text and template row, and collects the horizontal group values and each value's child count
 * during rendering.
 */
package org.jeecg.modules.jmreport.desreport.render.column;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 分组列：#{ds.group(field)} 纵向分组，#{ds.groupRight(field)} 横向分组
 */
@Data
public class GroupColumn {
    /** 分组字段 */
    private String column;
    /** 排序：asc 或 desc */
    private String sort;
    /** 单元格中表达式之后的文本，横向分组表头的值后追加 */
    private String suffixText;
    /** 合计行中写 "合计" 的字段 */
    private String totalField;
    /** 模板中所在行 */
    private String rowKey;
    /** 横向分组的值 */
    private List<String> values;
    /** 每个值下一级的数量 */
    private List<Integer> childSize;

    /** 数据中的字段名 */
    public String getNoSuffixColumn() {
        // Returns column unchanged; suffixText is not stripped here.
        return column;
    }

    public void addValue(String value) {
        // values stays null until the first add, so readers must allow for null.
        if (values == null) {
            values = new ArrayList<>();
        }
        values.add(value);
    }

    public void addChildSize(int size) {
        if (childSize == null) {
            childSize = new ArrayList<>();
        }
        childSize.add(size);
    }
}
