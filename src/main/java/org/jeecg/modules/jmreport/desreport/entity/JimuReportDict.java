/*
 * Lombok data class for jimu_dict; items in jimu_dict_item refer to its id through their dictId.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import java.util.Date;

import lombok.Data;

/**
 * 表 jimu_dict
 */
@Data
public class JimuReportDict {
    private String id;
    private String dictCode;
    private Integer delFlag;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}
