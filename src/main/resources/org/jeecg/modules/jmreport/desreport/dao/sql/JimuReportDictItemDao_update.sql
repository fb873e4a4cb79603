UPDATE jimu_dict_item SET
<#if item.dictId??>dict_id = :item.dictId,</#if>
<#if item.itemText??>item_text = :item.itemText,</#if>
<#if item.itemValue??>item_value = :item.itemValue,</#if>
<#if item.updateTime??>update_time = :item.updateTime,</#if>
id = :item.id
WHERE id = :item.id
