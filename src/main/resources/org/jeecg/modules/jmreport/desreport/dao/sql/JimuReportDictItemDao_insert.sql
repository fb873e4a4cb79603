INSERT INTO jimu_dict_item (id, dict_id, item_text, item_value, create_time, update_time)
VALUES (:item.id, :item.dictId, :item.itemText, :item.itemValue, :item.createTime, :item.updateTime)
