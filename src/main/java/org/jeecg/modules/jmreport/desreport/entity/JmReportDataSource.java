/*
 * Lombok data class for jimu_report_data_source: database type, driver class, URL, user name and
 * password, plus connectTimes and audit columns.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import java.util.Date;

import lombok.Data;

/**
 * 表 jimu_report_data_source
 */
@Data
public class JmReportDataSource {
    private String id;
    private String name;
    private String dbType;
    private String dbDriver;
    private String dbUrl;
    private String dbUsername;
    private String dbPassword;
    private Integer connectTimes;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}
