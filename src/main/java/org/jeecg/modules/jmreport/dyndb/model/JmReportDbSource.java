package org.jeecg.modules.jmreport.dyndb.model;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;

/**
 * 动态数据源：jimu_report_data_source 的一行
 */
public class JmReportDbSource extends JmReportDataSource {
}
