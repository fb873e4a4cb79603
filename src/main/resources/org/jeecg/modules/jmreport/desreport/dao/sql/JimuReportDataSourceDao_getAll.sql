SELECT * FROM jimu_report_data_source WHERE 1=1
<#if jimuReportDataSource.name?has_content>AND name = :jimuReportDataSource.name</#if>
<#if jimuReportDataSource.dbType?has_content>AND db_type = :jimuReportDataSource.dbType</#if>
<#if jimuReportDataSource.createBy?has_content>AND create_by = :jimuReportDataSource.createBy</#if>
ORDER BY create_time DESC
