/*
 * Lombok data class for jimu_report_db_field; the field DAO matches jimuReportDbId, filters on
 * searchFlag 1 or a non-empty dictCode, and sorts by orderNum.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import java.util.Date;

import lombok.Data;

/**
 * 表 jimu_report_db_field
 */
@Data
public class JmReportDbField {
    private String id;
    private String jimuReportDbId;
    private String fieldName;
    private String fieldText;
    private String widgetType;
    private Integer searchFlag;
    private Integer searchMode;
    private String searchFormat;
    private String searchValue;
    private Integer orderNum;
    private String dictCode;
    private String extJson;
    private String createBy;
    private Date createTime;
}
