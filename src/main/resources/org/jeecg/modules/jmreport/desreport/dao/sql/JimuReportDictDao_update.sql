UPDATE jimu_dict SET
<#if reportDict.dictCode??>dict_code = :reportDict.dictCode,</#if>
<#if reportDict.delFlag??>del_flag = :reportDict.delFlag,</#if>
<#if reportDict.createBy??>create_by = :reportDict.createBy,</#if>
<#if reportDict.createTime??>create_time = :reportDict.createTime,</#if>
<#if reportDict.updateBy??>update_by = :reportDict.updateBy,</#if>
<#if reportDict.updateTime??>update_time = :reportDict.updateTime,</#if>
id = :reportDict.id
WHERE id = :reportDict.id
