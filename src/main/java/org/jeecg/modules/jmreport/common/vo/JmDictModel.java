/*
 * Plain text and value pair; Lombok generates the accessors, equals and hashCode.
 */
package org.jeecg.modules.jmreport.common.vo;

import lombok.Data;

/**
 * 字典项：显示文本与值
 */
@Data
public class JmDictModel {
    private String text;
    private String value;
}
