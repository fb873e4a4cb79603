/*
 * Data-access interface for the jimu_dict table. It covers CRUD, soft deletion through del_flag,
 * and code-uniqueness counts for create and edit. It also resolves dictionary items and item text
 * by dictionary code.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * 关于表（jimu_dict）的数据库操作Dao
 * 
* 
 */
@Repository
public interface JimuReportDictDao {

	/**
	 * 根据ID查询数据
	 * 
	 * @param id
	 * @return JimuReportDict
	 */
	@Sql("SELECT * FROM jimu_dict WHERE ID = :id")
	public JimuReportDict get(@Param("id") String id);
	/**
	 * 根据code查询数据
	 * 
	 * @param code
	 * @return JimuReportDict
	 */
	@Sql("SELECT * FROM jimu_dict WHERE DICT_CODE = :code")
	public JimuReportDict getByCode(@Param("code") String code);

	/**
	 * The dictionary is bound as reportDict for the update statement.
	 */
	public int update(@Param("reportDict") JimuReportDict jimuReportDict);

	/**
	 * Bound as reportDict, the same name used by update and getAll.
	 */
	public void insert(@Param("reportDict") JimuReportDict jimuReportDict);

	/**
	 * 分页查询
	 * @param jimuReportDict
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@ResultType(JimuReportDict.class)
	public MiniDaoPage<JimuReportDict> getAll(@Param("reportDict") JimuReportDict jimuReportDict, @Param("page") int pageNo, @Param("rows") int pageSize);

	/**
	 * 根据ID删除数据
	 * 
	 * @param id
	 */
	@Sql("DELETE from jimu_dict WHERE ID = :id")
	public void delete(@Param("id") String id);

	/**
	 * Same statement as delete: a hard delete, unlike the del_flag updates below.
	 */
	@Sql("DELETE from jimu_dict WHERE ID = :id")
	public void deleteById(@Param("id") String id);

	/**
	 * Has no del_flag filter, so dictionaries already flagged as deleted still count toward the
	 * code being taken.
	 */
	@Sql("select count(*) from jimu_dict where dict_code = :dictCode")
	public Integer getDictCount(@Param("dictCode") String dictCode);

	/**
	 * Writes the given flag value for one id, so the same call can mark a dictionary deleted or
	 * clear the flag.
	 */
	@Sql("update jimu_dict set del_flag= :delFlag where id= :id")
	public Integer updateDictDelFlag(@Param("delFlag") Integer delFlag, @Param("id") String id);

	/**
	 * Flags every id in the list as deleted (del_flag=1) in one statement; the list is bound into
	 * the IN clause.
	 */
	@Sql("update jimu_dict set del_flag=1 where id in(:ids)")
	public void updateDelFlagByIds(@Param("ids") List<String> ids);

	/**
	 * Returns JimuReportDict rows for the given username.
	 */
	@ResultType(JimuReportDict.class)
	List<JimuReportDict> queryDeleteList(@Param("username") String username);

	/**
	 * Leaves out the dictionary being edited. If that dictionary keeps its own code, the result is
	 * 0; any other row holding the code makes it positive.
	 */
	@Sql("select count(*) from jimu_dict where dict_code= :dictCode and id!= :id")
	Integer getEditDictCount(@Param("dictCode") String dictCode, @Param("id") String id);
    /**
     * Returns the items of the dictionary with this code as JmDictModel entries.
     */
    @ResultType(JmDictModel.class)
	public List<JmDictModel> queryDictItemsByCode(@Param("code") String code);

	/**
	 * Returns one String for the given code and key, so one text value is expected per pair.
	 */
	@ResultType(String.class)
	public String queryDictTextByKey(@Param("code") String code, @Param("key") String key);

}
