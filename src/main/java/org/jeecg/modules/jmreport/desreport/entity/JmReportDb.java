/*
 * Lombok data class for jimu_report_db, one dataset linked to its report through jimuReportId.
 * Columns for SQL (dbDynSql), API (apiUrl, apiMethod, apiConvert), Java (javaType, javaValue) and
 * JSON data sit side by side. The isPage and isList flags are stored as strings.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import java.util.Date;

import lombok.Data;

/**
 * 表 jimu_report_db
 */
@Data
public class JmReportDb {
    private String id;
    private String jimuReportId;
    private String dbCode;
    private String dbChName;
    private String dbType;
    private String dbDynSql;
    private String dbSource;
    private String dbSourceType;
    private String isPage;
    private String isList;
    private String apiUrl;
    private String apiMethod;
    private String apiConvert;
    private String javaType;
    private String javaValue;
    private String jsonData;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}
