SELECT i.item_text FROM jimu_dict_item i
JOIN jimu_dict d ON i.dict_id = d.id
WHERE d.dict_code = :code AND i.item_value = :key
