SELECT * FROM jimu_report_db WHERE 1=1
<#if jimuReportDb.jimuReportId?has_content>AND jimu_report_id = :jimuReportDb.jimuReportId</#if>
<#if jimuReportDb.dbCode?has_content>AND db_code = :jimuReportDb.dbCode</#if>
<#if jimuReportDb.dbType?has_content>AND db_type = :jimuReportDb.dbType</#if>
ORDER BY create_time
