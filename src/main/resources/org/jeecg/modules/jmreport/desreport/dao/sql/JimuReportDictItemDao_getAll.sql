SELECT * FROM jimu_dict_item WHERE 1=1
<#if item.dictId?has_content>AND dict_id = :item.dictId</#if>
<#if item.itemText?has_content>AND item_text LIKE CONCAT('%', :item.itemText, '%')</#if>
<#if item.itemValue?has_content>AND item_value = :item.itemValue</#if>
ORDER BY create_time
