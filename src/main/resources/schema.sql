CREATE TABLE IF NOT EXISTS jimu_report (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  code VARCHAR(50),
  name VARCHAR(255),
  type VARCHAR(32),
  json_str CLOB,
  view_count BIGINT DEFAULT 0,
  del_flag INT DEFAULT 0,
  template INT DEFAULT 0,
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS jimu_report_db (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  jimu_report_id VARCHAR(32),
  db_code VARCHAR(32),
  db_ch_name VARCHAR(50),
  db_type VARCHAR(32),
  db_dyn_sql CLOB,
  db_source VARCHAR(100),
  db_source_type VARCHAR(50),
  is_page VARCHAR(10),
  is_list VARCHAR(10),
  api_url VARCHAR(1000),
  api_method VARCHAR(10),
  api_convert VARCHAR(255),
  java_type VARCHAR(32),
  java_value VARCHAR(255),
  json_data CLOB,
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS jimu_report_db_field (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  jimu_report_db_id VARCHAR(32),
  field_name VARCHAR(80),
  field_text VARCHAR(50),
  widget_type VARCHAR(50),
  search_flag INT,
  search_mode INT,
  search_format VARCHAR(50),
  search_value VARCHAR(100),
  order_num INT,
  dict_code VARCHAR(1000),
  ext_json VARCHAR(1000),
  create_by VARCHAR(50),
  create_time DATETIME
);

CREATE TABLE IF NOT EXISTS jimu_report_db_param (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  jimu_report_head_id VARCHAR(32),
  param_name VARCHAR(32),
  param_txt VARCHAR(32),
  param_value VARCHAR(1000),
  search_flag INT,
  search_mode INT,
  widget_type VARCHAR(50),
  search_format VARCHAR(50),
  order_num INT,
  dict_code VARCHAR(1000),
  ext_json VARCHAR(1000),
  create_by VARCHAR(50),
  create_time DATETIME
);

CREATE TABLE IF NOT EXISTS jimu_report_data_source (
  id VARCHAR(36) NOT NULL PRIMARY KEY,
  name VARCHAR(100),
  db_type VARCHAR(10),
  db_driver VARCHAR(100),
  db_url VARCHAR(500),
  db_username VARCHAR(100),
  db_password VARCHAR(100),
  connect_times INT DEFAULT 0,
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS jimu_report_link (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  report_id VARCHAR(32),
  link_type VARCHAR(10),
  parameter VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS jimu_dict (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  dict_code VARCHAR(100),
  del_flag INT DEFAULT 0,
  create_by VARCHAR(50),
  create_time DATETIME,
  update_by VARCHAR(50),
  update_time DATETIME
);

CREATE TABLE IF NOT EXISTS jimu_dict_item (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  dict_id VARCHAR(32),
  item_text VARCHAR(100),
  item_value VARCHAR(100),
  create_time DATETIME,
  update_time DATETIME
);
