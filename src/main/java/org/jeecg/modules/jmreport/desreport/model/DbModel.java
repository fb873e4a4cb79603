/*
 * Names one dataset used by an excel export, with its order and paging flag.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

/**
 * excel 导出时报表引用的数据集：编码、顺序、是否分页
 */
@Data
public class DbModel {
    private String code;
    private int order;
    private boolean page;
}
