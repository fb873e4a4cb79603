package org.jeecg.modules.jmreport.desreport.render.column;

import lombok.Data;

/**
 * 动态列 #{ds.dynamic(field)}
 */
@Data
public class ColumnInfo {
    /** 字段 */
    private String name;
    /** 单元格的显示类型 display */
    private String style;
}
