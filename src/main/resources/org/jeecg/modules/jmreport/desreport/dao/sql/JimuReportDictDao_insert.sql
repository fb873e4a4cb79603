INSERT INTO jimu_dict (id, dict_code, del_flag, create_by, create_time, update_by, update_time)
VALUES (:reportDict.id, :reportDict.dictCode, :reportDict.delFlag, :reportDict.createBy, :reportDict.createTime, :reportDict.updateBy, :reportDict.updateTime)
