/*
 * Describes one search field of a report query bar: parameter name, label, type, mode, owning
 * dataset, default value, dictionary options and display order.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;

/**
 * 报表查询栏的一个查询条件
 */
@Data
public class QueryVO implements Comparable<QueryVO> {
    private String name;
    private String text;
    private String type;
    private Integer mode;
    private String dbCode;
    private String dbChName;
    private Object defaultValue;
    private Integer sort;
    private String format;
    private String realType;
    private List<JmDictModel> dictList;
    private String dictCode;
    private String loadTree;
    private boolean paramSearch;
    private boolean duplicate;

    public QueryVO(String name, String text, String type, Integer mode, String dbCode, String dbChName) {
        this.name = name;
        this.text = text;
        this.type = type;
        this.mode = mode;
        this.dbCode = dbCode;
        this.dbChName = dbChName;
    }

    /** 按 sort 升序，未设置的排在最后 */
    @Override
    public int compareTo(QueryVO other) {
        // An unset sort maps to Integer.MAX_VALUE, so sorts 2, null, 1 end up ordered 1, 2, null;
        // Integer.compare avoids the overflow a subtraction could hit.
        int a = sort == null ? Integer.MAX_VALUE : sort;
        int b = other.sort == null ? Integer.MAX_VALUE : other.sort;
        return Integer.compare(a, b);
    }
}
