SELECT * FROM jimu_report WHERE del_flag = :jimuReport.delFlag AND template = :jimuReport.template
<#if jimuReport.type?has_content>AND type = :jimuReport.type</#if>
<#if jimuReport.name?has_content>AND name LIKE :jimuReport.name</#if>
<#if jimuReport.createBy?has_content>AND create_by = :jimuReport.createBy</#if>
ORDER BY create_time DESC
