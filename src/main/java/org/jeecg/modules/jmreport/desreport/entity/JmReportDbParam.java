/*
 * Lombok data class for jimu_report_db_param; the param DAO selects rows by jimuReportHeadId,
 * keeps searchFlag 1 for search parameters and orders by orderNum.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import java.util.Date;

import lombok.Data;

/**
 * 表 jimu_report_db_param
 */
@Data
public class JmReportDbParam {
    private String id;
    private String jimuReportHeadId;
    private String paramName;
    private String paramTxt;
    private String paramValue;
    private Integer searchFlag;
    private Integer searchMode;
    private String widgetType;
    private String searchFormat;
    private Integer orderNum;
    private String dictCode;
    private String extJson;
    private String createBy;
    private Date createTime;
}
