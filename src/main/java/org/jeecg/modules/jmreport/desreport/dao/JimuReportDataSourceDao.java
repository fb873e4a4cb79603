/*
 * Data-access interface for the jimu_report_data_source table, run through MiniDao as a Spring
 * repository. Inline @Sql statements bind their :name placeholders from the @Param arguments.
 * Besides CRUD, it tracks a connection counter per source and checks which user created a source.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * 关于表（jimu_report_data_source）的数据库操作Dao
 * 
* 
 */
@Repository
public interface JimuReportDataSourceDao {

	/**
	 * 根据ID查询数据
	 * 
	 * @param id
	 * @return JmReportDataSource
	 */
	@Sql("SELECT * FROM jimu_report_data_source WHERE ID = :id")
	public JmReportDataSource get(@Param("id") String id);

	/**
	 * update connect times
	 * @param id
	 * @param connectTimes
	 */
	@Sql("UPDATE jimu_report_data_source SET connect_times = :connectTimes WHERE ID = :id")
	public void updateConnectTimes(@Param("id") String id, @Param("connectTimes") Integer connectTimes);

	/**
	 * The entity is bound as jimuReportDataSource; the int result is the count reported for the
	 * update.
	 */
	public int update(@Param("jimuReportDataSource") JmReportDataSource jimureportDataSource);

	public void insert(@Param("jimuReportDataSource") JmReportDataSource jimureportDataSource);

	/**
	 * 分页查询
	 * @param jimureportDataSource
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@ResultType(JmReportDataSource.class)
	public MiniDaoPage<JmReportDataSource> getAll(@Param("jimuReportDataSource") JmReportDataSource jimureportDataSource, @Param("page") int pageNo, @Param("rows") int pageSize);

	/**
	 * 根据ID删除数据
	 * 
	 * @param id
	 */
	@Sql("DELETE from jimu_report_data_source WHERE ID = :id")
	public void delete(@Param("id") String id);

	/**
	 * Same statement as delete; the row is removed outright.
	 */
	@Sql("DELETE from jimu_report_data_source WHERE ID = :id")
	public void deleteById(@Param("id") String id);

	/**
	 * Counts rows with this id, so 0 means the id is not yet used.
	 */
	@Sql("SELECT count(id) FROM jimu_report_data_source WHERE id = :id")
	public Integer excelQueryId(@Param("id") String id);

	/**
	 * Returns the sources whose creator matches createBy.
	 */
	@ResultType(JmReportDataSource.class)
	public List<JmReportDataSource> selectListByUser(@Param("createBy") String createBy);

	/**
	 * Returns the key itself only when a row with that ID was created by username. This serves as
	 * an ownership check: a key owned by someone else yields no row.
	 */
	@Sql("SELECT ID FROM jimu_report_data_source WHERE ID = :dbKey AND CREATE_BY = :username")
	public String getDbKey(@Param("dbKey")String dbKey, @Param("username") String username);
}
