SELECT * FROM jimu_dict WHERE 1=1
<#if reportDict.dictCode?has_content>AND dict_code LIKE CONCAT('%', :reportDict.dictCode, '%')</#if>
<#if reportDict.delFlag??>AND del_flag = :reportDict.delFlag</#if>
<#if reportDict.createBy?has_content>AND create_by = :reportDict.createBy</#if>
ORDER BY create_time DESC
