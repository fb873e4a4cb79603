/*
 * Data-access interface for jimu_report_db, the datasets attached to a report through
 * JIMU_REPORT_ID. Besides CRUD, it runs caller-built SQL and returns rows as column maps, either
 * whole or one page at a time. It also counts datasets by report and code.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * 关于表（jimu_report_db）的数据库操作Dao
 * 
* 
 */
@Repository
public interface JimuReportDbDao {

	/**
	 * 根据ID查询数据
	 * 
	 * @param id
	 * @return JmReportDb
	 */
	@Sql("SELECT * FROM jimu_report_db WHERE ID = :id")
	public JmReportDb get(@Param("id") String id);

	/**
	 * The entity is bound as jimuReportDb for the update statement.
	 */
	public int update(@Param("jimuReportDb") JmReportDb jimureportDb);

	public void insert(@Param("jimuReportDb") JmReportDb jimureportDb);

	/**
	 * 分页查询
	 * @param jimureportDb
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@ResultType(JmReportDb.class)
	public MiniDaoPage<JmReportDb> getAll(@Param("jimuReportDb") JmReportDb jimureportDb, @Param("page") int pageNo, @Param("rows") int pageSize);

	/**
	 * 根据ID删除数据
	 * 
	 * @param id
	 */
	@Sql("DELETE from jimu_report_db WHERE ID = :id")
	public void delete(@Param("id") String id);

	/**
	 * Same statement as delete; the row is removed.
	 */
	@Sql("DELETE from jimu_report_db WHERE ID = :id")
	public void deleteById(@Param("id") String id);

	/**
	 * Returns every dataset of one report.
	 */
	@ResultType(JmReportDb.class)
	@Sql("SELECT * FROM jimu_report_db WHERE JIMU_REPORT_ID = :jimuReportId")
	List<JmReportDb> selectList(@Param("jimuReportId") String jimuReportId);

	/**
	 * Runs the SQL text passed in dbDynSql exactly as given. Each result row comes back as a map
	 * from column name to value.
	 */
	@ResultType(Map.class)
	List<Map<String, Object>> selectListBySql(@Param("dbDynSql") String dbDynSql);

	/**
	 * The FreeMarker block adds the db_code exclusion only when dbCode is non-null and longer than
	 * zero. With dbCode "a", the query counts the report's other paged datasets (is_page='1').
	 * With a null or empty dbCode, it counts all of them.
	 */
	@Sql("SELECT COUNT(*) FROM jimu_report_db WHERE JIMU_REPORT_ID=:reportId and is_page='1' <#if dbCode?? && dbCode ?length gt 0>and db_code!=:dbCode</#if>")
	int getCountByReportId(@Param("reportId") String reportId, @Param("dbCode") String dbCode);

	/**
	 * Paged form of selectListBySql: querySql is run for page pageNo with pageSize rows.
	 */
	@ResultType(Map.class)
	MiniDaoPage<Map<String, Object>> selectPageBySql(@Param("querySql")String querySql, @Param("page") int pageNo, @Param("rows") int pageSize);

	/**
	 * Uses the same filter as getReportDb; a count above zero means the report already has a
	 * dataset with that code.
	 */
	@Sql("SELECT COUNT(*) FROM jimu_report_db WHERE JIMU_REPORT_ID=:reportId and db_code=:code")
	int getCount(@Param("reportId")String reportId,@Param("code") String code);

	/**
	 * Returns a single entity, so at most one row is expected per report and code.
	 */
	@ResultType(JmReportDb.class)
	@Sql("SELECT * FROM jimu_report_db WHERE JIMU_REPORT_ID=:reportId and db_code=:code")
	JmReportDb getReportDb(@Param("reportId")String reportId,@Param("code") String code);

}
