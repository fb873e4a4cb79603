SELECT * FROM jimu_report WHERE 1=1
<#if jimuReport.code?has_content>AND code = :jimuReport.code</#if>
<#if jimuReport.name?has_content>AND name = :jimuReport.name</#if>
<#if jimuReport.type?has_content>AND type = :jimuReport.type</#if>
<#if jimuReport.delFlag?has_content>AND del_flag = :jimuReport.delFlag</#if>
<#if jimuReport.template?has_content>AND template = :jimuReport.template</#if>
<#if jimuReport.createBy?has_content>AND create_by = :jimuReport.createBy</#if>
ORDER BY create_time DESC
