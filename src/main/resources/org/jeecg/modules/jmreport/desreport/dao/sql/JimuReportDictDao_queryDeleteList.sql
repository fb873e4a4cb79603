SELECT * FROM jimu_dict WHERE del_flag = 1
<#if username?has_content>AND create_by = :username</#if>
ORDER BY update_time DESC
