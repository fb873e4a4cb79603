SELECT * FROM jimu_report_data_source WHERE create_by = :createBy ORDER BY create_time DESC
