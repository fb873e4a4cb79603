/*
 * Lombok data class for jimu_dict_item; dictId is the parent value the DAO filters and deletes by.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import java.util.Date;

import lombok.Data;

/**
 * 表 jimu_dict_item
 */
@Data
public class JimuReportDictItem {
    private String id;
    private String dictId;
    private String itemText;
    private String itemValue;
    private Date createTime;
    private Date updateTime;
}
