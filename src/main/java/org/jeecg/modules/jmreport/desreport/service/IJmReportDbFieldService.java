package org.jeecg.modules.jmreport.desreport.service;

/**
 * 数据集字段
 */
public interface IJmReportDbFieldService {
}
