/*
 * MiniDao interface over jimu_report_db_field, where every lookup is keyed by the dataset id. The
 * queries return the full field list, the fields whose DICT_CODE is neither NULL nor empty, and
 * the fields with SEARCH_FLAG 1. Each result is ordered by ORDER_NUM.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 关于表（jimu_report_db_field）的数据库操作Dao
 */
@Repository
public interface JimuReportDbFieldDao {

	@Sql("SELECT * FROM jimu_report_db_field WHERE JIMU_REPORT_DB_ID = :dbId ORDER BY ORDER_NUM")
	List<JmReportDbField> listByDbId(@Param("dbId") String dbId);

	/**
	 * 配置了字典的字段
	 */
	@Sql("SELECT * FROM jimu_report_db_field WHERE JIMU_REPORT_DB_ID = :dbId AND DICT_CODE IS NOT NULL AND DICT_CODE <> '' ORDER BY ORDER_NUM")
	List<JmReportDbField> listByDbIdNotNull(@Param("dbId") String dbId);

	/**
	 * 查询字段
	 */
	@Sql("SELECT * FROM jimu_report_db_field WHERE JIMU_REPORT_DB_ID = :dbId AND SEARCH_FLAG = 1 ORDER BY ORDER_NUM")
	List<JmReportDbField> listByDbIdFlag(@Param("dbId") String dbId);

	void insert(@Param("field") JmReportDbField field);
}
