package org.jeecg.modules.jmreport.desreport.render.column;

import lombok.Data;

/**
 * 合计列：分组合计行中求和的动态字段
 */
@Data
public class TotalColumn {
    /** 字段 */
    private String fieldName;
}
