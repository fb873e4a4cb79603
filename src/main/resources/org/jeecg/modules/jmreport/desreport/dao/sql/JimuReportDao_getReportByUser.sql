SELECT * FROM jimu_report WHERE create_by = :username AND id = :reportId
