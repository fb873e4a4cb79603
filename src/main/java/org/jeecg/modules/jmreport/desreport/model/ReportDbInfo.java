/*
 * Carries one dataset query result: rows, paging and list flags, database type, link list, page
 * count and record count.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 数据集查询结果
 */
@Data
public class ReportDbInfo {
    /** 总页数 */
    private Long total = 0L;
    /** 总条数 */
    private Long count = 0L;
    private String isPage;
    private String isList;
    private String dbType;
    private List<Map<String, Object>> list = new ArrayList<>();
    private List<String> linkList;

    public ReportDbInfo() {
    }

    public ReportDbInfo(String isPage, String isList, String dbType) {
        this.isPage = isPage;
        this.isList = isList;
        this.dbType = dbType;
    }

    public ReportDbInfo(long pages, long count, String isPage, String isList, String dbType) {
        this(isPage, isList, dbType);
        // The pages argument goes into total, which holds the page count, while the record count
        // goes into count.
        this.total = pages;
        this.count = count;
    }
}
