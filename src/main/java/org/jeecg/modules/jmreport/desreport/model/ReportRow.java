/*
 * Pairs one key of a rows object with that row's content.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * rows 中的一行：行号与内容
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportRow {
    private String index;
    private Object content;
}
