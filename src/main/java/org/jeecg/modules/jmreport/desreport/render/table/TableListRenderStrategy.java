package org.jeecg.modules.jmreport.desreport.render.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.springframework.stereotype.Component;

/**
 * 列表行渲染：#{ds.field} 所在行按数据集的每条记录生成一行，
 * #{ds.group(field)} 相邻记录值相同时只显示一次并向下合并
 */
@Component("tableListRenderStrategy")
public class TableListRenderStrategy extends AbstractRenderStrategy {

	/** 含有数据集占位，且不是交叉表的行 */
	@Override
	public boolean containsDynamicTag(JSONObject row) {
		String rowJson = row.toString();
		return getDataListName(rowJson) != null && !rowJson.contains("dynamic(") && !rowJson.contains("groupRight(");
	}

	@Override
	public JSONObject preRender(RenderInfo renderInfo, JSONObject rows) {
		return rows;
	}

	/** group( 标记留到 renderRow 中去除，以便找出分组列 */
	@Override
	public JSONObject cleanDynamicMarkers(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowIndex) {
		return row;
	}

	@Override
	public Object buildTableData(RenderInfo renderInfo, ReportDbInfo dbInfo) {
		return dbInfo.getList();
	}

	/** 每条记录一行，行号从 newRowIndex 起；数据集未加载时为 null */
	@Override
	public JSONObject renderRow(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowIndex, Integer newRowIndex) {
		String dataListName = getDataListName(row.toString());
		Object dbInfo = renderInfo.getReport().getDataList().get(dataListName);
		if (!(dbInfo instanceof ReportDbInfo)) {
			return null;
		}
		List<String> groupCols = new ArrayList<>();
		JSONObject cells = row.getJSONObject("cells");
		for (String col : cells.keySet()) {
			JSONObject cell = cells.getJSONObject(col);
			if (cell != null && cell.getString("text") != null && cell.getString("text").contains("group(")) {
				groupCols.add(col);
			}
		}
		groupCols.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
		RenderUtil.replaceCellText(row, (cell, text) -> text.replace("group(", "").replace(")}", "}"), "group(");

		Map<String, Object> dataModel = new HashMap<>(5);
		dataModel.put("list", buildTableData(renderInfo, (ReportDbInfo) dbInfo));
		String rowTemplate = String.format("{<#list list as %1$s>\"${%1$s_index+%2$s}\":%3$s<#if %1$s_has_next>,</#if></#list>}", dataListName, newRowIndex, row);
		JSONObject newRows = JSONObject.parseObject(FreeMarkerUtils.parseTemplate(rowTemplate, dataModel), Feature.OrderedField);
		// 由内层到外层合并分组列，外层的值此时还在
		for (int i = groupCols.size() - 1; i >= 0; i--) {
			mergeGroupColumn(newRows, groupCols.subList(0, i + 1));
		}
		return prepareRender(renderInfo, row, newRows, newRowIndex);
	}

	/** 登记每行单元格的合并 */
	@Override
	public JSONObject prepareRender(RenderInfo renderInfo, JSONObject row, JSONObject renderedRows, Integer newRowIndex) {
		for (Map.Entry<String, Object> entry : renderedRows.entrySet()) {
			registerMerges(renderInfo, ((JSONObject) entry.getValue()).getJSONObject("cells"), entry.getKey());
		}
		return postProcessRow(renderInfo, renderedRows);
	}

	/** 最后一列为合并的分组列：与其左侧分组列的值都相同的相邻行只显示第一行，向下合并 */
	private void mergeGroupColumn(JSONObject rows, List<String> groupCols) {
		String col = groupCols.get(groupCols.size() - 1);
		JSONObject first = null;
		String firstKey = null;
		int span = 0;
		for (Object value : rows.values()) {
			JSONObject cells = ((JSONObject) value).getJSONObject("cells");
			StringBuilder key = new StringBuilder();
			for (String groupCol : groupCols) {
				key.append(cells.getJSONObject(groupCol).getString("text")).append('\u0001');
			}
			if (first != null && key.toString().equals(firstKey)) {
				span++;
				cells.getJSONObject(col).put("text", "");
				cells.getJSONObject(col).remove("merge");
			} else {
				mergeDown(first, span);
				first = cells.getJSONObject(col);
				firstKey = key.toString();
				span = 0;
			}
		}
		mergeDown(first, span);
	}

	private void mergeDown(JSONObject cell, int span) {
		if (cell != null && span > 0) {
			JSONArray merge = cell.getJSONArray("merge");
			cell.put("merge", new JSONArray(List.of(span, merge == null ? 0 : merge.getIntValue(1))));
		}
	}
}
