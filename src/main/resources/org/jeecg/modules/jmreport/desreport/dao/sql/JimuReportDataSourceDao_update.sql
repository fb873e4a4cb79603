UPDATE jimu_report_data_source SET
<#if jimuReportDataSource.name??>name = :jimuReportDataSource.name,</#if>
<#if jimuReportDataSource.dbType??>db_type = :jimuReportDataSource.dbType,</#if>
<#if jimuReportDataSource.dbDriver??>db_driver = :jimuReportDataSource.dbDriver,</#if>
<#if jimuReportDataSource.dbUrl??>db_url = :jimuReportDataSource.dbUrl,</#if>
<#if jimuReportDataSource.dbUsername??>db_username = :jimuReportDataSource.dbUsername,</#if>
<#if jimuReportDataSource.dbPassword??>db_password = :jimuReportDataSource.dbPassword,</#if>
<#if jimuReportDataSource.connectTimes??>connect_times = :jimuReportDataSource.connectTimes,</#if>
<#if jimuReportDataSource.createBy??>create_by = :jimuReportDataSource.createBy,</#if>
<#if jimuReportDataSource.createTime??>create_time = :jimuReportDataSource.createTime,</#if>
<#if jimuReportDataSource.updateBy??>update_by = :jimuReportDataSource.updateBy,</#if>
<#if jimuReportDataSource.updateTime??>update_time = :jimuReportDataSource.updateTime,</#if>
id = :jimuReportDataSource.id
WHERE id = :jimuReportDataSource.id
