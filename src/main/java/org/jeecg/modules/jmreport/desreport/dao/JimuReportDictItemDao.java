/*
 * MiniDao interface over jimu_dict_item. It reads items by id or by parent dictionary, and deletes
 * by a single id, by a list of ids or by a whole dictionary. It also lists items page by page and
 * counts rows with the same value in the same dictionary. The count query excludes the item's own
 * row only when item.id is set, so an item without an id is compared against every row of its
 * dictionary.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * 关于表（jimu_dict_item）的数据库操作Dao
 */
@Repository
public interface JimuReportDictItemDao {

	@Sql("SELECT * FROM jimu_dict_item WHERE ID = :id")
	JimuReportDictItem get(@Param("id") String id);

	void insert(@Param("item") JimuReportDictItem item);

	int update(@Param("item") JimuReportDictItem item);

	@Sql("DELETE FROM jimu_dict_item WHERE ID = :id")
	int deleteById(@Param("id") String id);

	@Sql("DELETE FROM jimu_dict_item WHERE ID IN (:ids)")
	int deleteByIds(@Param("ids") List<String> ids);

	@Sql("DELETE FROM jimu_dict_item WHERE DICT_ID = :dictId")
	int deleteByDictId(@Param("dictId") String dictId);

	@ResultType(JimuReportDictItem.class)
	MiniDaoPage<JimuReportDictItem> getAll(@Param("item") JimuReportDictItem item, @Param("page") int pageNo, @Param("rows") int pageSize);

	/**
	 * 同一字典下相同数据值的条数，不含该项自身
	 */
	@Sql("SELECT COUNT(*) FROM jimu_dict_item WHERE DICT_ID = :item.dictId AND ITEM_VALUE = :item.itemValue <#if item.id??>AND ID != :item.id</#if>")
	int count(@Param("item") JimuReportDictItem item);

	@Sql("SELECT * FROM jimu_dict_item WHERE DICT_ID = :dictId ORDER BY CREATE_TIME")
	List<JimuReportDictItem> selectItemsByMainId(@Param("dictId") String dictId);
}
