/*
 * Data-access interface for the jimu_report table, used as a Spring repository through MiniDao.
 * Methods carrying @Sql run their inline statement, with each :name placeholder filled from the
 * argument whose @Param has that name. Paged methods pass the page number and row count as page
 * and rows and return a MiniDaoPage. Lookups return JimuReport rows, report parameters, dictionary
 * items or expression values.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * 关于表（jimu_report）的数据库操作Dao
 * 
 * 
 */
@Repository
public interface JimuReportDao {

	/**
	 * 根据ID查询数据
	 * 
	 * @param  id
	 * @return JimuReport
	 */
	@Sql("SELECT * FROM jimu_report WHERE ID = :id")
	public JimuReport get(@Param("id") String id);

	/**
	 * The whole entity is bound under the name jimuReport, so any statement used here reaches its
	 * fields through that name. The int result is the count reported for the update.
	 */
	public int update(@Param("jimuReport") JimuReport jimureport);

	/**
	 * 更新报表访问量
	 * @param id
	 * @return
	 */
	@Sql("update jimu_report set VIEW_COUNT = VIEW_COUNT +1 WHERE ID = :id")
	public int updateViewCount(@Param("id") String id);

	/**
	 * Returns void, so callers get no row count from an insert.
	 */
	public void insert(@Param("jimuReport") JimuReport jimureport);

	/**
	 * 分页查询
	 * @param jimureport
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@ResultType(JimuReport.class)
	public MiniDaoPage<JimuReport> getAll(@Param("jimuReport") JimuReport jimureport, @Param("page") int pageNo, @Param("rows") int pageSize);

	/**
	 * 根据ID删除数据
	 * 
	 * @param id
	 */
	@Sql("DELETE from jimu_report WHERE ID = :id")
	public void delete(@Param("id") String id);

	/**
	 * Runs exactly the same statement as delete. The row is physically removed; del_flag is not
	 * set.
	 */
	@Sql("DELETE from jimu_report WHERE ID = :id")
	public void deleteById(@Param("id") String id);

	/**
	 * Counts only rows whose del_flag is '0', so rows flagged as deleted do not block reuse of a
	 * name. A result above zero means the name is taken. A null name compares as SQL NULL, matches
	 * nothing and gives 0.
	 */
	@Sql("SELECT COUNT(name) FROM jimu_report WHERE del_flag = '0' AND name = :name")
	public Integer excelQueryName(@Param("name") String name);
	/**
	 * 通过报表id查询到所有报表参数
	 * @param reportId
	 * @return
	 */
    @ResultType(JmReportDbParam.class)
	public List<JmReportDbParam> queryReportParam(@Param("reportId") String reportId);

    /**
     * 通过dictSql 来查询所有数据
     * @param dictSql
     * @return
     */
	@ResultType(JmDictModel.class)
	public List<JmDictModel> queryDictBySql(@Param("sql") String dictSql);
    /**
     * 通过dictSql 来分页查询
     * @param dictSql
     * @param pageNo
     * @param pageSize
     * @return
     */
	@ResultType(JmDictModel.class)
	public MiniDaoPage<JmDictModel> queryDictBySqlPage(@Param("sql") String dictSql, @Param("page") int pageNo,
			@Param("rows") int pageSize);

	/**
	 * Both username and reportId are passed under their own names, and the result is a list of
	 * JimuReport rows.
	 */
	@ResultType(JimuReport.class)
	public List<JimuReport> getReportByUser(@Param("username") String username, @Param("reportId") String reportId);

    /**
     * 根据完整的表达式sql查询值
     * @param expFullSql
     * @return
     */
	@ResultType(JmExpBacker.class)
	public JmExpBacker queryExpValue(@Param("expFullSql")String expFullSql);

	/**
	 * Takes a JimuReport as the filter model under the name jimuReport and returns one page of
	 * matching reports.
	 */
	@ResultType(JimuReport.class)
	public MiniDaoPage<JimuReport> pageList(@Param("jimuReport") JimuReport queryModel, @Param("page") int pageNo, @Param("rows") int pageSize);

	/**
     * 根据报表id，创建人 查询数据是否存在
     * @param reportId
     * @param createBy
     * @return
     */
	@Sql("select id  from  jimu_report where create_by=:username and id=:id")
    @ResultType(JimuReport.class)
    JimuReport getReportData(@Param("id")String reportId,@Param("username") String createBy);
}
