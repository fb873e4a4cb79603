/*
 * Lombok data class for jimu_report_link, holding all four columns as strings.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import lombok.Data;

/**
 * 表 jimu_report_link
 */
@Data
public class JimuReportLink {
    private String id;
    private String reportId;
    private String linkType;
    private String parameter;
}
