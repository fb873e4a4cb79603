SELECT i.item_text AS text, i.item_value AS value FROM jimu_dict_item i
JOIN jimu_dict d ON i.dict_id = d.id
WHERE d.dict_code = :code AND d.del_flag = 0
ORDER BY i.create_time
