/*
 * Walks the group tree from RenderUtil.groupToTree breadth-first, one level per horizontal group
 * column. On each column it stores the header values and, for every value, how many child values
 * the next level has. It changes the passed GroupColumn objects and returns nothing.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.render.column.GroupColumn;

/**
 * 报表数据的分组处理
 */
public class ReportDataUtil {

    /**
     * 按横向分组列把数据分组，为每级分组列记下表头的值与每个值下一级的数量（最后一级为空），
     * 各级的值按上一级的先后展开，如 [2023, 2024] 与 [Q1, Q2, Q1]
     */
    public static void prepareGroupData(List<Map<String, Object>> data, List<GroupColumn> groupRightColumns) {
        List<Map<String, Object>> level = new ArrayList<>();
        level.add(RenderUtil.groupToTree(data, groupRightColumns));
        for (GroupColumn column : groupRightColumns) {
            List<String> values = new ArrayList<>();
            List<Integer> childSize = new ArrayList<>();
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> node : level) {
                for (Map.Entry<String, Object> entry : node.entrySet()) {
                    values.add(entry.getKey());
                    if (entry.getValue() instanceof Map) {
                        Map<String, Object> child = (Map<String, Object>) entry.getValue();
                        // Leaves are lists, not maps, so the last column gets an empty childSize.
                        // For example, 2023 with Q1 and Q2 plus 2024 with Q1 give [2, 1] for the
                        // first column.
                        childSize.add(child.size());
                        next.add(child);
                    }
                }
            }
            column.setValues(values);
            column.setChildSize(childSize);
            level = next;
        }
    }
}
