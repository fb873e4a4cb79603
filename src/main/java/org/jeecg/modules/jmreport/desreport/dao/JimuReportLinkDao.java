/*
 * MiniDao interface over jimu_report_link: it reads all links of one report and inserts a single
 * link, whose properties are bound by name from the link parameter.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 关于表（jimu_report_link）的数据库操作Dao
 */
@Repository
public interface JimuReportLinkDao {

	@Sql("SELECT * FROM jimu_report_link WHERE REPORT_ID = :reportId")
	List<JimuReportLink> getLinkDataByReportId(@Param("reportId") String reportId);

	/**
	 * The id is inserted exactly as given, so it has to be set on the link before this call.
	 */
	@Sql("INSERT INTO jimu_report_link (id, report_id, link_type, parameter) VALUES (:link.id, :link.reportId, :link.linkType, :link.parameter)")
	void insert(@Param("link") JimuReportLink link);
}
