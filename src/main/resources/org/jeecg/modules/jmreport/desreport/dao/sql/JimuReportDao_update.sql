UPDATE jimu_report SET
<#if jimuReport.code??>code = :jimuReport.code,</#if>
<#if jimuReport.name??>name = :jimuReport.name,</#if>
<#if jimuReport.type??>type = :jimuReport.type,</#if>
<#if jimuReport.jsonStr??>json_str = :jimuReport.jsonStr,</#if>
<#if jimuReport.viewCount??>view_count = :jimuReport.viewCount,</#if>
<#if jimuReport.delFlag??>del_flag = :jimuReport.delFlag,</#if>
<#if jimuReport.template??>template = :jimuReport.template,</#if>
<#if jimuReport.createBy??>create_by = :jimuReport.createBy,</#if>
<#if jimuReport.createTime??>create_time = :jimuReport.createTime,</#if>
<#if jimuReport.updateBy??>update_by = :jimuReport.updateBy,</#if>
<#if jimuReport.updateTime??>update_time = :jimuReport.updateTime,</#if>
id = :jimuReport.id
WHERE id = :jimuReport.id
