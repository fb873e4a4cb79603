INSERT INTO jimu_report (id, code, name, type, json_str, view_count, del_flag, template, create_by, create_time, update_by, update_time)
VALUES (:jimuReport.id, :jimuReport.code, :jimuReport.name, :jimuReport.type, :jimuReport.jsonStr, :jimuReport.viewCount, :jimuReport.delFlag, :jimuReport.template, :jimuReport.createBy, :jimuReport.createTime, :jimuReport.updateBy, :jimuReport.updateTime)
