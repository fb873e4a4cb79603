SELECT p.* FROM jimu_report_db_param p JOIN jimu_report_db d ON p.jimu_report_head_id = d.id
WHERE d.jimu_report_id = :reportId ORDER BY p.order_num
