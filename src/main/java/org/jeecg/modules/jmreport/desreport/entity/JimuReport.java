/*
 * Lombok data class for jimu_report with getters, setters, equals and hashCode. isRefresh is
 * transient, so Java serialization leaves it out. jsonStr holds the report JSON that
 * ExpressUtil.calculateFormulas rewrites.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * 表 jimu_report
 */
@Data
public class JimuReport {
    private String id;
    private String code;
    private String name;
    private String type;
    private String jsonStr;
    private Long viewCount;
    private Integer delFlag;
    private Integer template;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    private Map<String, Object> dataList;
    private transient Boolean isRefresh;
}
