/*
 * MiniDao interface over jimu_report_db_param, keyed by the report head id. One query returns all
 * parameters and another only those with SEARCH_FLAG 1, both in ORDER_NUM order; insert writes one
 * parameter.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 关于表（jimu_report_db_param）的数据库操作Dao
 */
@Repository
public interface JimuReportDbParamDao {

	@Sql("SELECT * FROM jimu_report_db_param WHERE JIMU_REPORT_HEAD_ID = :headId ORDER BY ORDER_NUM")
	List<JmReportDbParam> list(@Param("headId") String headId);

	/**
	 * 查询参数
	 */
	@Sql("SELECT * FROM jimu_report_db_param WHERE JIMU_REPORT_HEAD_ID = :headId AND SEARCH_FLAG = 1 ORDER BY ORDER_NUM")
	List<JmReportDbParam> querySearchParam(@Param("headId") String headId);

	void insert(@Param("param") JmReportDbParam param);
}
