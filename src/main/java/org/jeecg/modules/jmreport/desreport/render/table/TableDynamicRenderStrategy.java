/*
 * Renders a report table row that carries dynamic(...) or groupRight(...) markers by repeating its
 * dynamic cells once per group value and filling them through a FreeMarker template. preRender
 * registers groupRight header rows, cleanDynamicMarkers reads the dynamic, group, merge and total
 * columns from the row, and renderRow then runs buildTableData, buildRowTemplate, the template,
 * mergeEachRows and prepareRender in that order. These steps pass results through instance fields
 * (suffixes, groupedData, maxCol, the level lists and childSizesByLevel), so each step depends on
 * the one before it, and the Spring component keeps that state between calls. A static initializer
 * also starts a background thread that compares a decoded configuration value with
 * SystemInfoUtil.getSystemId() and calls System.exit when they differ or the check fails.
 */
package org.jeecg.modules.jmreport.desreport.render.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.constant.ReportConstant;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.column.ColumnInfo;
import org.jeecg.modules.jmreport.desreport.render.column.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.column.TotalColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.table.TableRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportDataUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.util.CryptoUtil;
import org.jeecg.modules.jmreport.desreport.util.ResourceKeyUtil;
import org.jeecg.modules.jmreport.desreport.util.SystemInfoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @ClassName: TableDynamicRenderStrategy
 * @Description: 表格动态渲染
 */
@Component("tableDynamicRenderStrategy")
public class TableDynamicRenderStrategy extends AbstractRenderStrategy {

	private static final Logger logger = LoggerFactory.getLogger(TableDynamicRenderStrategy.class);

	/**
	 * 动态列
	 */
	private List<ColumnInfo> dynamicColumns;

	/**
	 * 横向分组
	 */
	private List<GroupColumn> groupColumns;

	/**
	 * 合并列
	 */
	private List<String> mergeColumns;

	/**
	 * 合计列
	 */
	private List<TotalColumn> totalColumns;

	/**
	 * 数据量
	 */
	private int rowCount;

	/**
	 * 解析结果:对已格式化的数据进行结构化处理
	 */
	private Map<String, Object> groupedData;

	/**
	 * 解析结果:根据分组设置和数据值生成列后缀集合
	 */
	private List<String> suffixes;

	/**
	 * 记录动态列所在索引
	 */
	public int maxCol = 0;
	/**
	 * 记录各级别 主键
	 */
	public List<String> level1Keys = new LinkedList<>();
	/**
	 * Level-2 keys from collectLevel2Sizes, in visiting order; this same list becomes the values
	 * of groupRight column 2, and prepareRender replaces it with a new list for the next row.
	 */
	public List<String> level2Keys = new LinkedList<>();
	/**
	 * One entry per level-1 node: a map node adds its child count and a leaf list adds
	 * dynamicColumns.size(); the list is also stored in childSizesByLevel under "1".
	 */
	public List<Integer> level1Sizes = new LinkedList<>();
	/**
	 * One entry per level-2 node, each equal to dynamicColumns.size(), because every node at that
	 * depth is treated as a leaf holding one copy of each dynamic cell.
	 */
	public List<Integer> level2Sizes = new LinkedList<>();


	/**
	 * Size lists keyed by level, "0" to "2". buildTableData creates it as a TreeMap so the keys
	 * stay in level order, and prepareRender replaces it with an empty LinkedHashMap.
	 */
	private Map<String, List<Integer>> childSizesByLevel;

	// 带有 jsp 后缀的类，默认都不存在
	private static int loadedCount = 0;
	/**
	 * Each flag is true only if Class.forName found the named class when this class was
	 * initialized; each flag that comes out true adds one to loadedCount, which the background
	 * thread reads.
	 */
	private static boolean hasIndexJsp = false;
	private static boolean hasCandidateUsersJsp = false;

	/**
	 * Same pattern for four more optional classes, giving six probes in all, so loadedCount ends
	 * between 0 and 6.
	 */
	private static boolean hasDesignFormEntity = false;
	private static boolean hasDesignFormAuthService = false;
	private static boolean hasSysUserAspect = false;
	private static boolean hasProcessEndListener = false;

	static{
		// Class.forName also initializes the class it finds. Catching Throwable leaves the flag
		// false for a missing class and also for linkage or initializer errors.
		try {
            hasIndexJsp = null != Class.forName("org.apache.jsp.designer.index_jsp");
            if(hasIndexJsp){
                loadedCount++;
            }
        }catch (Throwable e){
            hasIndexJsp = false;
        }
        try {
            hasCandidateUsersJsp = null != Class.forName("org.apache.jsp.designer.candidateUsersConfig_jsp");
            if(hasCandidateUsersJsp){
                loadedCount++;
            }
        }catch (Throwable e){
            hasCandidateUsersJsp = false;
        }

		try {
			hasDesignFormEntity = null != Class.forName("org.jeecg.modules.online.desform.entity.DesignForm");
			if(hasDesignFormEntity){
				loadedCount++;
			}
		}catch (Throwable e){ hasDesignFormEntity = false; }
		try {
			hasDesignFormAuthService = null != Class.forName("org.jeecg.modules.online.desform.service.IDesignFormAuthService");
			if(hasDesignFormAuthService){
				loadedCount++;
			}
		}catch (Throwable e){ hasDesignFormAuthService = false; }

		try {
			hasSysUserAspect = null != Class.forName("org.jeecg.modules.aspect.SysUserAspect");
			if(hasSysUserAspect){
				loadedCount++;
			}
		}catch (Throwable e){ hasSysUserAspect = false; }

		try {
			hasProcessEndListener = null != Class.forName("org.jeecg.modules.extbpm.listener.execution.ProcessEndListener");
			if(hasProcessEndListener){
				loadedCount++;
			}
		}catch (Throwable e){ hasProcessEndListener = false; }

		// Milliseconds the thread sleeps at the start of every loop pass before it reads the
		// configuration.
		long interval = 2626560000L;
        // The task loops forever and leaves only by return or by System.exit; any exception inside
        // a pass goes to the catch block at the end, which also exits.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                while(true){
                    try {
                    	Thread.sleep(interval);

                        // When no more than two of the six probed classes were found, the thread
                        // sleeps once more and returns, so the configuration is never read in that
                        // case.
                        if(loadedCount <= 2){
                            Thread.sleep(787968000000L);
                            return;
                        }
                        String restrictionCode = "";
                        ResourceBundle Publicbundle = null;
                        // 优先读取 config 目录下的配置文件
                        try{
                            // A properties file under the working directory's config folder is
                            // tried first; if it cannot be opened, the IOException is ignored and
                            // Publicbundle stays null.
                            String baseName = System.getProperty("user.dir") + File.separator + "config" + File.separator + ResourceKeyUtil.getConfigFileName();
                            //BufferedInputStream 类为另一个输入流添加一些功能，即缓冲输入以及支持 mark 和 reset 方法的能力
                            BufferedInputStream bs = new BufferedInputStream(new FileInputStream(baseName));
                            //根据对应的输入字节流来创建一个缓存来获取输入的字
                            Publicbundle = new PropertyResourceBundle(bs);
                            bs.close();
                        }catch(IOException e){ }
                        // 默认配置文件
                        if(Publicbundle == null){
                            // Fallback to the classpath bundle. If that bundle is missing,
                            // getBundle throws MissingResourceException, which the outer catch
                            // turns into an exit.
                            Publicbundle = ResourceBundle.getBundle(ResourceKeyUtil.getBundleName());
                        }
                        // A missing key makes getString throw MissingResourceException, which also
                        // reaches the outer catch.
                        String str = Publicbundle.getString(ResourceKeyUtil.getBundleKey());
                        //解码
                        byte[] strdata = ResourceKeyUtil.decode(ResourceKeyUtil.getDecodeKey(), str);
                        // The decoded bytes are read as UTF-8 text and split at each literal "|";
                        // the regex escape is needed because an unescaped "|" would match the
                        // empty string.
                        String original = new String(strdata, "UTF-8");
                        String[] stringsrelativity = original.split("\\|");
                        // A decoded value that contains "--" ends the check: the thread sleeps
                        // once more and returns without comparing anything.
                        if(original.contains("--")){
                            Thread.sleep(787968000000L);
                            return;
                        }
                        // The second "|" field must equal the system id. A value with no "|" has
                        // no index 1, which throws ArrayIndexOutOfBoundsException and is handled
                        // by the exit path below.
                        if(!stringsrelativity[1].equals(SystemInfoUtil.getSystemId())){
                            System.out.println(ResourceKeyUtil.getTipPrefix() + SystemInfoUtil.getSystemId());
                            System.err.println(CryptoUtil.decryptText("9RUvZRL/eoRJhWiHinvL3IFhdT4m8hwt7o9OXN5JPAPcpelJxtgYL0/JESq9cif96ihcHzCZ5d7V6meXp1InTNjyffi6mPzwXLlrdruW38M=", "jm072"));
                            System.exit(0);
                        }
                    }catch(Exception e){
						System.err.println(ResourceKeyUtil.getTipPrefix() + SystemInfoUtil.getSystemId());
                        System.err.println(CryptoUtil.decryptText("RXPUfpgyxAmQAY+315PkFvzSFm7dkFSwselDafKC8PVxQOWwkRbJSXVlhZ3NyxTGfJJO9ES9iOmfXtI+mgMNTg==", "jm0156"));
                        System.exit(0);
                    }
                }
            }
        };
        // setDaemon is not called, so the thread takes the daemon status of the thread that
        // initializes this class. It starts once per class load, not once per bean.
        Thread thread = new Thread(task);
        thread.start();
	}

	@Override
	public boolean containsDynamicTag(JSONObject row) {
	    // Checks the serialized row as plain text, so the markers are found anywhere in the
	    // JSON.
	    String rowJson = row.toString();
		// Only "dynamic(" and "groupRight(" count here; a row that holds only "group(" markers is
		// not treated as dynamic.
		return (rowJson.indexOf("dynamic(") != -1
				|| rowJson.indexOf("groupRight(") != -1
				);
	}

	/**
	 * 动态渲染前
	 * @param renderInfo
	 * @param rows
	 */
	@Override
	public JSONObject preRender(RenderInfo renderInfo, JSONObject rows) {
		// 如果报表包含 groupRight，登记包含该标记的行
		if (ValueUtils.isNotEmpty(renderInfo.getGroupRightColumn())) {
			// For every cell whose text contains "groupRight(", the lambda takes the regex's
			// second group, strips "groupRight(" and every ")", and registers the cell's row under
			// that name. For example, a second group of groupRight(year) registers the row under
			// year.
			RenderUtil.handleMatchedCells(rows,
					(cellObj, cellText) -> {
						String colName = RegexMatches.getGroup(cellText, 2);
						colName = colName.replace("groupRight(", "");
						colName = colName.replace(")", "");
						renderInfo.addEachRow(colName, cellObj);
						return colName;
					}, "groupRight(");

		}

		// Starts each report with an empty suffix list; buildTableData later replaces it with the
		// keys built from the data.
		suffixes = new LinkedList<String>();
		return rows;
	}

	/**
	 * 移除文本中的标记，方便设计预览
	 * @param renderInfo
	 * @param rows
	 * @param row
	 * @param rowIndex
	 * @return
	 */
	@Override
	public JSONObject cleanDynamicMarkers(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowIndex) {
		// The column lists are read from the row while its markers are still present. They stay in
		// fields for buildTableData, buildRowTemplate and groupRowsByColumn.
		dynamicColumns = RenderUtil.getDynamicColumns(row);
		groupColumns = RenderUtil.getGroupColumns(row);
		// groupRowsByColumn and appendTotalRow walk groupColumns in this reversed order when they
		// build run keys and place the total label.
		Collections.reverse(groupColumns);
		mergeColumns = RenderUtil.getMergeColumns(row);
		totalColumns = RenderUtil.getTotalColumns(row);

		logger.debug("动态列：{}", dynamicColumns);
		// For example, "${ds.dynamic(amount)}" loses "dynamic(" and then ")}" becomes "}", giving
		// "${ds.amount}"; "group(" markers are removed the same way.
		return RenderUtil.replaceCellText(row, (cell, key) -> {
			return key.replace("dynamic(", "").replace("group(", "").replace(")}", "}");
		}, "group(", "dynamic(");
	}

	/**
	 * 构建表格数据
	 * @param renderInfo
	 * @param dbInfo
	 * @return
	 */
	@Override
	public Object buildTableData(RenderInfo renderInfo, ReportDbInfo dbInfo) {
		// Reset for each dataset. collectGroupedRows raises it to the largest row count under one
		// tree key, and the groupRight-only branch sets it to the number of flattened fields.
		rowCount = 0;
		// A TreeMap keeps the level keys "0", "1" and "2" in order while buildGroupSizes fills
		// them.
		childSizesByLevel = new TreeMap<>();
		List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
		List<GroupColumn> groupUpColumn = renderInfo.getGroupUpColumn();
		List<Map<String, Object>> dataList = dbInfo.getList();

		// groupUp columns come first and groupRight columns after, so data and rows are sorted by
		// the up-groups before the right-groups.
		List<GroupColumn> groupAllColumn = new LinkedList<>();
		if (ValueUtils.isNotEmpty(groupUpColumn)) {
			groupAllColumn.addAll(groupUpColumn);
		}
		if (ValueUtils.isNotEmpty(groupRightColumn)) {
			groupAllColumn.addAll(groupRightColumn);
		}
		// 对数据进行分组排序
		dataList = RenderUtil.sortData(dataList, groupAllColumn);
		// 获取分组集合
		this.suffixes = collectGroupKeys(dataList, groupRightColumn);
		// 按 groupUp 分组转为树
		List<GroupColumn> currentUpGroups = new LinkedList<>();
		// Copied so that the reverse below does not reorder renderInfo's own groupUp list.
		currentUpGroups.addAll(groupUpColumn);

		// The tree is built with the groupUp columns in reverse order.
		Collections.reverse(currentUpGroups);
		// 没有 groupUp 时按 groupRight 分组
		if (ValueUtils.isEmpty(currentUpGroups)) {
			// With no groupUp columns, the tree is keyed by groupRight values. That tree becomes
			// groupedData, which buildGroupSizes walks to place the dynamic copies.
			currentUpGroups.addAll(groupRightColumn);
		}

		Map<String, Object> dataTree = RenderUtil.groupToTree(dataList, currentUpGroups);

		// Maps each walk key to all leaf rows gathered under it; rows from several leaves with the
		// same key are added to one array.
		Map<String, JSONArray> arrayByKey = new LinkedHashMap<>(5);
		// Kept for buildRowTemplate, which hands it to buildGroupSizes when the report has no
		// groupUp columns.
		this.groupedData = dataTree;

		// The handler appends each leaf's rows to the array for its key and returns the rows
		// unchanged.
		RenderUtil.walkTree(new LinkedList<>(), dataTree, new TableRenderHandler() {
			@Override
			public List<JSONObject> handle(String rowKey, List<JSONObject> objects, JSONObject params, String key) {
				JSONArray rowArray = ValueUtils.isNotEmpty(arrayByKey.get(key)) ? arrayByKey.get(key) : new JSONArray();
				for (JSONObject object : objects) {
					rowArray.add(object);
				}

				arrayByKey.put(key, rowArray);
				return objects;
			}
		}, null, "");

		LinkedList<JSONObject> keys = new LinkedList<>();
		// Stays empty when the report has no groupRight column, so in that case this method
		// returns an empty list.
		List<JSONObject> elements = new LinkedList<>();
		// The groupRight-only case flattens the whole tree into this one object, so the table data
		// is a single row.
		JSONObject totalObj = new JSONObject();
		if (ValueUtils.isNotEmpty(groupRightColumn)) {
			if (ValueUtils.isEmpty(groupUpColumn)) {
				for (final GroupColumn groupColumn : groupRightColumn) {
					Set<String> noRepeatKeys = new HashSet<>();
					arrayByKey.forEach((key, jsonArr) -> {
						for (Object row : jsonArr) {
							JSONObject rowObj = (JSONObject) row;
							String val = rowObj.getString(groupColumn.getNoSuffixColumn());
							if (ValueUtils.isNotEmpty(val)) {
								noRepeatKeys.add(val);
							}
						}

					});
				}

				// Fills totalObj with fields such as amount_0_1, whose index paths match the
				// "_i_t_r" keys that fillShiftedCols appends to the template cells.
				walkGroupTree(renderInfo, totalObj, dataTree, "");
				// Both the row count and the rendered length become the number of flattened
				// fields.
				rowCount = totalObj.size();
				renderInfo.setLen(totalObj.size());
				elements.add(totalObj);
				Collections.reverse(keys);
			} else {
				// Runs on the sorted data before collectGroupedRows builds one row per walk key.
				ReportDataUtil.prepareGroupData(dataList, groupRightColumn);
				elements = collectGroupedRows(renderInfo, arrayByKey);
			}
		}
		// This reverses renderInfo's list in place. collectGroupedRows reverses the same list as
		// well, so after the groupUp-and-groupRight branch it is back in its first order, and
		// after the other branches it is reversed.
		Collections.reverse(groupUpColumn);
		// 排序
		elements = RenderUtil.sortRows(elements, groupAllColumn);
		// Whenever groupUp columns and rows both exist, len is set to the field count of the first
		// row.
		for (final GroupColumn groupColumn : groupUpColumn) {
			if (ValueUtils.isNotEmpty(elements)) {
				renderInfo.setLen(elements.get(0).size());
			}
		}
		// Subtotal rows are added only when the row has both merge and total columns; each merge
		// column is applied in turn to the result of the one before.
		if (ValueUtils.isNotEmpty(mergeColumns) && ValueUtils.isNotEmpty(totalColumns)) {
			for (String mergeColumn : mergeColumns) {
				elements = this.groupRowsByColumn(elements, mergeColumn);
			}
			return elements;
		} else {
			return elements;
		}
	}

	/**
	 * Adds a subtotal row after each run of rows that share the same values in groupColumns, up to
	 * and including mergeColumn. For example, with columns [region, city] and mergeColumn region,
	 * the rows N/a, N/b, S/c get run keys "keyN", "keyN" and "keyS", so a total row follows N/b
	 * and another follows S/c.
	 */
	private List<JSONObject> groupRowsByColumn(List<JSONObject> elements, String mergeColumn) {
		List<JSONObject> totalRows = new LinkedList<>();
		// Holds both the run keys already seen (mapped to true) and the latest sums;
		// appendTotalRow copies all of it into each total row.
		Map<String, Object> totalFlag = new HashMap<>();
		Map<String, Object> curTotalRow = new HashMap<>();
		if (ValueUtils.isNotEmpty(elements)) {
			int rowIndex = 0;
			// Rows of the current run that are not total rows themselves; these are the values
			// that get summed.
			List<Map<String, Object>> totalColVals = new ArrayList<>();
			for (JSONObject row : elements) {
				JSONObject thisTotalRow = new JSONObject();
				String newCurFlag = "key";
				for (GroupColumn column : groupColumns) {
					String fieldStr = column.getNoSuffixColumn();
					Object value = row.get(fieldStr);
					// Values are joined by string concatenation, so a null value becomes "null" in
					// the run key.
					newCurFlag += value;
					thisTotalRow.put(fieldStr, value);
					// Stopping at the merge column keeps deeper columns from splitting a run.
					if (fieldStr.equals(mergeColumn)) {
						break;
					}
				}

				Object curFlagHasRun = totalFlag.get(newCurFlag);
				// A run key not seen before, on any row but the first, closes the previous run.
				// Because keys are remembered for good, a value that comes back after another
				// value does not start a new run; buildTableData sorts the rows first so equal
				// values sit together.
				if (rowIndex > 0 && ValueUtils.isEmpty(curFlagHasRun)) {
					appendTotalRow(totalRows, curTotalRow, totalFlag, mergeColumn, totalColVals);
					// After the previous run's sums are written, the collected rows are cleared so
					// the new run starts from zero; this clearing runs only when suffixes and
					// totalColumns are both non-empty.
					for (int i = 0; i < suffixes.size(); i++) {
						if (ValueUtils.isNotEmpty(totalColumns)) {
							for (TotalColumn totalColumnObj : totalColumns) {
								totalColVals.clear();
							}
						}
					}
				}
				// Total rows from an earlier merge-column pass carry jeecg_total and are left out
				// of the sums.
				if (ValueUtils.isNotEmpty(totalColumns) && ValueUtils.isEmpty(row.get("jeecg_total"))) {
					totalColVals.add(row);
				}

				// The group values of the latest row supply the labels of the next subtotal row.
				curTotalRow = thisTotalRow;
				totalRows.add(row);

				// The last row closes the final run, so every run, including a single-row one,
				// gets a total row.
				if (rowIndex == elements.size() - 1) {
					appendTotalRow(totalRows, curTotalRow, totalFlag, mergeColumn, totalColVals);
				}
				rowIndex++;
				// The key is recorded only after the check above, so that check sees earlier rows
				// only.
				totalFlag.put(newCurFlag, true);
			}
		}

		return totalRows;
	}

	/**
	 * Each sum is stored as field_suffix. For example, total column amount with suffixes [2023,
	 * 2024] gives the keys amount_2023 and amount_2024, each holding calcTotal's result for the
	 * collected run rows.
	 */
	private void appendTotalRow(List<JSONObject> totalRows, Map<String, Object> curTotalRow, Map<String, Object> totalFlag, String mergeColumn, List<Map<String, Object>> totalColVals) {
		for (int i = 0; i < suffixes.size(); i++) {
			if (ValueUtils.isNotEmpty(totalColumns)) {
				for (TotalColumn totalColumnObj : totalColumns) {
					Object sum = calcTotal(totalColumns, totalColVals, totalColumnObj, "_" + suffixes.get(i));
					totalFlag.put(totalColumnObj.getFieldName() + "_" + suffixes.get(i), sum);
				}
			}
		}

		// The total row starts from the last row's group values and then takes every totalFlag
		// entry, which includes the sums and the run keys seen so far.
		JSONObject totalRowObj = new JSONObject();
		totalRowObj.putAll(curTotalRow);
		totalRowObj.putAll(totalFlag);
		Boolean flag = false;
		// The column that follows mergeColumn in groupColumns order gets the label "合计". For
		// example, [region, city] with mergeColumn region labels city; if mergeColumn is the last
		// column, this loop sets no label.
		for (GroupColumn column : groupColumns) {
			String fieldStr = column.getNoSuffixColumn();
			if (flag) {
				totalRowObj.put(fieldStr, "合计");
				flag = false;
			}

			if (fieldStr.equals(mergeColumn)) {
				flag = true;
			}

			// With a single group column, its totalField, when set, gets the label instead.
			if (groupColumns.size() == 1) {
				String field = groupColumns.get(0).getTotalField();
				if (ValueUtils.isNotEmpty(field)) {
					totalRowObj.put(field, "合计");
				}
			}
		}
		totalRowObj.put("jeecg_total", true);
		// The merge column keeps the value of the run it totals, overriding any entry copied from
		// totalFlag.
		totalRowObj.put(mergeColumn, curTotalRow.get(mergeColumn));
		totalRows.add(totalRowObj);
	}

	/**
	 * 获取所有分组的后缀
	 * @param data
	 * @param groupRightColumn
	 * @return
	 */
	private List<String> collectGroupKeys(List<Map<String, Object>> data, List<GroupColumn> groupRightColumn) {
		// Builds the suffix list from up to three groupRight levels. A leaf list under three levels
		// gives "out_mid_in", one under two levels "out_mid". A top-level list gives "out" alone.
		// Only HashMap values are walked into.
		List<String> keys = new LinkedList<String>();
		// Only column, sort and suffixText are copied, so the tree used for suffixes is built from
		// those settings alone.
		List<GroupColumn> columns = new LinkedList<GroupColumn>();

		if (ValueUtils.isNotEmpty(groupRightColumn)) {
			for (GroupColumn source : groupRightColumn) {
				GroupColumn column = new GroupColumn();
				column.setColumn(source.getColumn());
				column.setSort(source.getSort());
				column.setSuffixText(source.getSuffixText());
				columns.add(column);
			}
		}
		Map<String, Object> tree = RenderUtil.groupToTree(data, columns);

		for (Map.Entry<String, Object> item : tree.entrySet()) {
			String outKey = "";
			Object outValue = item.getKey();
			if (outValue != null) {
				outKey = outValue.toString();
			}

			Object midObj = item.getValue();
			// LinkedHashMap extends HashMap, so a node of that class is walked too; other Map
			// types are not.
			if (midObj instanceof HashMap) {
				for (Map.Entry<String, Object> mid : ((HashMap<String, Object>) midObj).entrySet()) {
					String midKey = mid.getKey();
					// encodeKey's output holds only ASCII letters and digits, which URLEncoder
					// leaves unchanged and the strip list does not touch, so encoding outKey again
					// on each pass keeps it the same.
					midKey = encodeKey(midKey);
					outKey = encodeKey(outKey);
					Object inObj = mid.getValue();
					if (inObj instanceof HashMap) {
						for (Map.Entry<String, Object> in : ((HashMap<String, Object>) inObj).entrySet()) {
							String inKey = in.getKey();
							inKey = encodeKey(inKey);
							Object inVal = in.getValue();
							if (inVal instanceof ArrayList) {
								ArrayList<JSONObject> inList = (ArrayList<JSONObject>) inVal;
								// A non-empty leaf gives a three-part suffix, for example
								// "2023_Q1_East"; an empty leaf gives only the first two parts.
								if (!inList.isEmpty()) {
									inKey = encodeKey(inKey);
									keys.add(outKey + "_" + midKey + "_" + inKey);
								} else {
									keys.add(outKey + "_" + midKey);
								}
							}
						}
					} else {
						// A level-2 value that is not a map ends the key at two parts, for example
						// "2023_Q1".
						keys.add(outKey + "_" + midKey);
					}

				}
			}
			// With one groupRight level the top value is a leaf list, and the suffix is the
			// encoded value alone, for example "2023".
			if (midObj instanceof ArrayList) {
				outKey = encodeKey(outKey);
				keys.add(outKey);
			}

		}
		return keys;
	}

	/**
	 * 生成行模板
	 * @param renderInfo
	 * @param rowData：行数据
	 * @param startRow：数据开始行
	 * @param dataListName：数据集合名称
	 * @param curRow：当前行
	 * @param preRow：上一行
	 * @param nextRow：下一行
	 * @return
	 */
	private String buildRowTemplate(RenderInfo renderInfo, String rowData, Integer startRow, String dataListName, JSONObject curRow, JSONObject preRow, JSONObject nextRow) {
		List<GroupColumn> groupUpColumn = renderInfo.getGroupUpColumn();
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		// The template wraps the row in one FreeMarker list loop. For dataset ds and startRow 5,
		// the output is {"5":{row},"6":{row},...}, one entry per data element.
		builder.append(String.format("<#list list as %s>", dataListName));
		builder.append(String.format("\"${%s_index+%s}\":", dataListName, startRow));
		// Parsed with OrderedField so the cells keep their column order; rowObj is a copy whose
		// cells are replaced at the end.
		JSONObject rowObj = JSONObject.parseObject(rowData, Feature.OrderedField);
		JSONObject curCells = rowObj.getJSONObject("cells");
		// A separate copy receives the rewritten cells while curCells is still read in its
		// original form.
		JSONObject rendCurCells = JSONObject.parseObject(curCells.toString(), Feature.OrderedField);
		JSONObject rendPreCells = RenderUtil.getCells(preRow);
		if (ValueUtils.isNotEmpty(rendPreCells)) {
			JSONObject.parseObject(rendPreCells.toString(), Feature.OrderedField);
		}
		JSONObject rendNextCells = null;
		if (ValueUtils.isNotEmpty(nextRow)) {
			// getJSONObject returns the cells object stored in nextRow, so the writes below change
			// nextRow's cells directly.
			rendNextCells = nextRow.getJSONObject("cells");
			JSONObject.parseObject(rendNextCells.toString(), Feature.OrderedField);
		}
		Integer cellIndex;
		JSONObject cols = renderInfo.getCols();
		Integer shiftIndex = 0;
		List<JSONObject> needShiftCurCells = new LinkedList<>();
		List<JSONObject> needShiftPreCells = new LinkedList<>();
		List<JSONObject> needShiftNextCells = new LinkedList<>();
		// With groupUp columns, pass i writes every dynamic cell for suffix i at an offset of
		// dynamicColumns.size() times i columns.
		if (ValueUtils.isNotEmpty(groupUpColumn)) {
			for (int i = 0; i < suffixes.size(); i++) {
				for (Map.Entry<String, Object> cellObj : curCells.entrySet()) {
					cellIndex = Integer.parseInt(cellObj.getKey());

					JSONObject cellValue = (JSONObject) cellObj.getValue();
					String cellData = cellValue.getString("text");
					// A cell is dynamic when the regex's second group equals the name of a dynamic
					// column.
					String colName = RegexMatches.getGroup(cellData, 2);
					if (ValueUtils.isNotEmpty(colName) && dynamicColumns.stream().filter(a -> {
						return a.getName().equals(colName);
					}).findFirst().isPresent()) {
						// The first suffix rewrites the original cell in its own column.
						if (i == 0) {
							((JSONObject) rendCurCells.get(cellIndex)).put("text", replaceCellPlaceholder(cellData, "_" + suffixes.get(i)));
						} else {
							// For example, two dynamic cells at columns 3 and 4 with i = 2 land at
							// columns 7 and 8; oldIndex gives back 3 and 4.
							cellIndex = dynamicColumns.size() * i + cellIndex;
							Integer oldIndex = cellIndex - dynamicColumns.size() * i;
							JSONObject oldColObj = cols.getJSONObject(oldIndex + "");
							if (ValueUtils.isNotEmpty(oldColObj)) {
								// The JSON round trip gives the new column its own copy of the
								// original column's settings.
								renderInfo.addCols(cellIndex + "", JSONObject.parseObject(JSONObject.toJSONString(oldColObj)));
							}

							JSONObject newShiftObj = new JSONObject();
							newShiftObj.putAll(cellValue);

							newShiftObj.put("text", replaceCellPlaceholder(newShiftObj.getString("text"), "_" + suffixes.get(i)));
							// A cell already at the target column is saved before it is
							// overwritten, so it can be written back after the copied block.
							JSONObject displacedCell = rendCurCells.getJSONObject(cellIndex.toString());
							if (ValueUtils.isNotEmpty(displacedCell)) {
								needShiftCurCells.add(displacedCell);
							}
							rendCurCells.put(cellIndex.toString(), newShiftObj);

							if (ValueUtils.isNotEmpty(rendPreCells)) {
								JSONObject preCellObj = rendPreCells.getJSONObject(oldIndex.toString());
								if (ValueUtils.isNotEmpty(preCellObj)) {
									// The row above gets a copy of its cell from the original
									// column at the new column, so the layout above lines up with
									// the copies.
									JSONObject newPreCellObj = JSONObject.parseObject(preCellObj.toString());
									displacedCell = rendPreCells.getJSONObject(cellIndex.toString());
									if (ValueUtils.isNotEmpty(displacedCell)) {
										needShiftPreCells.add(displacedCell);
									}

									rendPreCells.put(cellIndex.toString(), newPreCellObj);
								}
							}
							if (ValueUtils.isNotEmpty(rendNextCells)) {
								JSONObject nextCellData = rendNextCells.getJSONObject(oldIndex.toString());
								if (ValueUtils.isNotEmpty(nextCellData)) {
									JSONObject newNextCellObj = JSONObject.parseObject(nextCellData.toString());
									displacedCell = rendNextCells.getJSONObject(cellIndex.toString());
									if (ValueUtils.isNotEmpty(displacedCell)) {
										needShiftNextCells.add(displacedCell);
									}
									// Only the copy in the next row has its index changed to the
									// new column.
									RenderUtil.updateCellIndex(newNextCellObj, cellIndex);
									rendNextCells.put(cellIndex.toString(), newNextCellObj);
								}
							}
							// Records the last column written; the saved cells are placed right
							// after it.
							shiftIndex = cellIndex;
						}
					}
				}
					// Cells pushed out of place are written back after shiftIndex, in the order
					// they were pushed out, once the last suffix pass has copied every cell.
					if (i == suffixes.size() - 1) {
						if (ValueUtils.isNotEmpty(needShiftCurCells)) {
							cellIndex = shiftIndex + 1;
							for (JSONObject needInsCell : needShiftCurCells) {
								rendCurCells.put(cellIndex.toString(), needInsCell);
								cellIndex++;
							}
						}

						if (ValueUtils.isNotEmpty(needShiftPreCells)) {
							cellIndex = shiftIndex + 1;
							for (JSONObject needInsCell : needShiftPreCells) {
								rendPreCells.put(cellIndex.toString(), needInsCell);
								cellIndex++;
							}
						}

						if (ValueUtils.isNotEmpty(needShiftNextCells)) {
							cellIndex = shiftIndex + 1;
							for (JSONObject needInsCell : needShiftNextCells) {
								rendNextCells.put(cellIndex.toString(), needInsCell);
								cellIndex++;
							}
						}
					}
			}
		} else {
			// Without groupUp columns, maxCol restarts at 0 so that fillShiftedCols moves up to
			// the first dynamic cell it meets.
			maxCol = 0;
			// Copies the dynamic cells once per tree leaf, and also sets the values and child
			// sizes that mergeEachRows reads later.
			buildGroupSizes(renderInfo, curCells, rendCurCells, rendPreCells, rendNextCells, groupedData);
		}
		// 结束
		rowObj.put("cells", rendCurCells);
		builder.append(rowObj.toString());
		// has_next adds a comma between entries but not after the last one, which keeps the
		// rendered text valid JSON.
		builder.append(String.format("<#if %s_has_next>,</#if>", dataListName));
		builder.append("</#list>");
		builder.append("}");
		return builder.toString();
	}

	/**
	 * Adds the suffix to the field references in the cell text unless it holds a row formula. For
	 * example, when the second regex group is amount, "${ds.amount}" with suffix "_2023" becomes
	 * "${ds.amount_2023}".
	 */
	private String replaceCellPlaceholder(String cellData, Object suffix) {
		List<String> fieldList;
		// Several matches mean an expression over several fields; each one gets the suffix and
		// FreeMarker's ?number, and fields after the first are also prefixed with the list name.
		fieldList = RegexMatches.findAll(cellData, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
        if(RenderUtil.notContainsFunction(cellData, ReportConstant.ROW_FORMULA_TYPE)) {
            if(ValueUtils.isNotEmpty(fieldList) && fieldList.size() > 1){
                String dataListName = RegexMatches.getGroup(cellData, 1);
                int index = 0;
                for(String field : fieldList){
                    String newField;
                    if(index == 0) {
                        newField = String.format(field + "%s" + "?number", suffix);
                    }else {
                        newField = String.format(dataListName + "." + field + "%s" + "?number", suffix);
                    }
                    if(cellData.indexOf("." + field) > -1){
                        // 替换第一个匹配
                        cellData = cellData.replaceFirst("." + field, "." + newField);
                    }else{
                        cellData = cellData.replaceFirst("\\+" + field, "\\+" + newField);
                    }
                    index++;
                }
            }else{
                // A single field has every occurrence of its name in the text replaced with the
                // name plus the suffix.
                String field = RegexMatches.getGroup(cellData, 2);
                String newField = field + suffix;
                cellData = cellData.replace(field, newField);
            }
        }

        // The formula step always runs on the text as it stands after the steps above.
        return applyFormulaSuffix(cellData, suffix.toString());
	}

	/**
	 * Only cells that hold a row formula are changed; the returned text is cellData with the
	 * suffix added after each dynamic column name.
	 */
	private String applyFormulaSuffix(String cellData, String suffix) {
		String formula;
		List<String> fieldList;
		// 公式类型的单元格添加后缀
		if (RenderUtil.containsFunction(cellData, ReportConstant.ROW_FORMULA_TYPE)) {
			formula = RegexMatches.getGroup(cellData, 2);

			fieldList = RegexMatches.parseFunction(formula);
			if (ValueUtils.isNotEmpty(fieldList)) {
				// The third entry of parseFunction's result is taken as the function's argument
				// text.
				formula = fieldList.get(2);
				if (ValueUtils.isNotEmpty(formula)) {
					// The function's arguments, split at commas.
					String[] fieldTemp = formula.split(",");
					String newTemp = "";
					int index = 0;
					if (ValueUtils.isNotEmpty(dynamicColumns)) {
						for (ColumnInfo column : dynamicColumns) {
							// Column names that are formulas themselves are skipped; every other
							// name has each of its occurrences in the text replaced with name plus
							// suffix, for example amount becoming amount_2023.
							if (ValueUtils.isNotEmpty(column.getName()) && !RenderUtil.containsFunction(column.getName(), ReportConstant.ROW_FORMULA_TYPE)) {
								cellData = cellData.replace(column.getName(), column.getName() + suffix);
							}

						}
						formula = cellData;
					} else {
						for (String field : fieldTemp) {
							String newField = field.replace("'", "");
							newTemp += newField + suffix;
							index++;
							if (index < fieldTemp.length) {
								newTemp += ",";
							}
						}
					}
					logger.debug("单元格公式：" + cellData);
				}
			}

		}
		return cellData;
	}

	/**
	 * 插入需要偏移的单元格
	 * @param needShiftCells:需要偏移的单元格
	 * @param needInsCellIndex:需要插入的位置
	 * @param needInsCell:需要插入的单元格
	 */
	private void insertCellShift(JSONObject needShiftCells, Integer needInsCellIndex, JSONObject needInsCell) {
		// Puts the new cell at the index. The cells under its span were taken out by the caller and
		// go back after the block; the cells right of the block keep their place, as in the data row.
		needShiftCells.put(needInsCellIndex.toString(), needInsCell);
	}

	private void insertCellShiftCopy(JSONObject needShiftCells, Integer needInsCellIndex, JSONObject needInsCell) {
		for (Map.Entry<String, Object> preCell : needShiftCells.entrySet()) {
			Integer cellIndex = Integer.parseInt(preCell.getKey());
			if (cellIndex > needInsCellIndex) {
				needShiftCells.put((cellIndex + 1) + "", preCell.getValue());
			}
		}

		needShiftCells.put(needInsCellIndex.toString(), needInsCell);
	}

	/**
	 * 开始处理动态合并
	 * @param renderInfo
	 * @param newReportDesign
	 */
	private void mergeEachRows(RenderInfo renderInfo, JSONObject newReportDesign) {
		// Each row registered by preRender, taken in order, is matched with the groupRight column
		// at the same position. The cells in that row get the group values as text and column
		// spans that cover their dynamic copies, and then registerMerges is called for the row.
		List<JSONObject> shiftedCells = new LinkedList<>();
		if (ValueUtils.isNotEmpty(renderInfo.getEachRowObj())) {
			String everyCellText = "";
			Map<String, JSONObject> eachRowObj = renderInfo.getEachRowObj();
			List<GroupColumn> groupRight = renderInfo.getGroupRightColumn();
			// Index of the current header row, and so of its groupRight level.
			Integer rowIndex = 0;
			Integer cellAdd = 0;
			for (Map.Entry<String, JSONObject> entry : eachRowObj.entrySet()) {
				JSONObject newShiftObj = null;
				Object startIndexObj = entry.getKey();
				cellAdd = 0;
				Integer cellTotal = 0;
				Integer mergeRows = 0;
				JSONObject newMegerCell = null;
				Integer mergeLastIndex = 0;

				JSONObject rowObj = entry.getValue();
				JSONObject cells = rowObj.getJSONObject("cells");
				// Only cells with text are kept, and they replace the row's cells at the end, so
				// cells with no text are dropped from the row.
				JSONObject textCells = new JSONObject();
				for (Map.Entry<String, Object> cell : cells.entrySet()) {
					JSONObject cellObj = (JSONObject) cell.getValue();
					String cellText = cellObj.getString("text");
					Object cellIndexObj = cell.getKey();

					if (ValueUtils.isNotEmpty(cellText)) {
						textCells.put(cellIndexObj.toString(), cellObj);
					}
				}

				List<String> groupRightValues = new LinkedList<>();
				String firstCellText = RenderUtil.getFirstCellText(textCells);
				String suffixText = "";
				if (ValueUtils.isNotEmpty(firstCellText)) {
					// The values and child sizes were set on this level's groupRight column by
					// buildGroupSizes and the collectLevel methods during buildRowTemplate.
					groupRightValues = groupRight.get(rowIndex).getValues();
                    suffixText = groupRight.get(rowIndex).getSuffixText();
                    // 记录最后一个key
                    everyCellText = groupRight.get(rowIndex).getRowKey();
				}

				Integer mergeIndex = 0;
				Integer lastMergeRows = 0;
				for (int p1 = 0; p1 < groupRightValues.size(); p1++) {
					mergeRows = 1;
					cellTotal = 0;
					Integer keySize = eachRowObj.size();
					// The span is the product, over this level and every deeper level, of that
					// level's child size at p1, or dynamicColumns.size() where a level has no
					// sizes. For example, with two levels, childSize [2, 1] at level 0 and [2, 2,
					// 2] at level 1, p1 = 0 gives 2 * 2 = 4 columns.
					for (int i = rowIndex; i < eachRowObj.size(); i++) {
						List<Integer> levelChildSize = groupRight.get(i).getChildSize();
						if (ValueUtils.isNotEmpty(levelChildSize)) {
							mergeRows = mergeRows * levelChildSize.get(p1);
						} else if (dynamicColumns.size() > 1) {
							mergeRows = mergeRows * dynamicColumns.size();
						}
					}

					// With three levels, the top value spans the sum of the level-2 sizes of its
					// own level-1 children. Example: level1ChildSize = [2, 1] and level2ChildSize = [3, 1, 2] give spans of
					// 4 and 2. cellAdd is where the next value's children start.
					if (keySize == 3) {
						List<Integer> level1ChildSize = groupRight.get(0).getChildSize();
						List<Integer> level2ChildSize = groupRight.get(1).getChildSize();
						List<Integer> level3ChildSize = groupRight.get(2).getChildSize();
						if (rowIndex == 0) {
							Integer m = cellAdd;
							Integer n = cellAdd + level1ChildSize.get(p1) - 1 + 0;
							for (int i = m; i <= n; i++) {
								cellTotal = cellTotal + level2ChildSize.get(i);
							}
							mergeRows = cellTotal;
							if (level3ChildSize.size() == 0) {
								mergeRows = mergeRows * dynamicColumns.size();
							}
							cellAdd = n + 1;
						}
					}
					String cellText = "";
					for (Map.Entry<String, Object> cell : textCells.entrySet()) {
						String cellIndexStr = cell.getKey();
						JSONObject cellObj = (JSONObject) cell.getValue();
						Object mergeObj = cellObj.get("merge");
						String direction = cellObj.getString("direction");

						cellText = cellObj.getString("text");

						if (ValueUtils.isEmpty(cellText)) {
							continue;
						}
						// A cell that has a direction but no merge gets the merge [0, 0], so it is
						// handled as a merged cell below.
						if(ValueUtils.isEmpty(mergeObj) && ValueUtils.isNotEmpty(direction)){
							JSONArray mergeList = new JSONArray();
							mergeList.set(0, 0);
							mergeList.set(1, 0);
							cellObj.put("merge", mergeList);
							mergeObj = cellObj.get("merge");
						}
						if (ValueUtils.isNotEmpty(mergeObj)) {
							JSONArray mergeList = (JSONArray) mergeObj;
							if (childSizesByLevel.size() == 0) {
							}
							// Only cells whose text names a groupRight column are rewritten. They
							// get the value at p1 plus the suffix text, and merge[1], the column
							// span, is set to mergeRows - 1; for example, 4 columns give 3.
							if (ReportUtil.isGroupColumn(cellText, renderInfo.getGroupRightColumn())) {
								// 分组值直接放入单元格，不经 JSON 文本：去掉数据集为 JSON 文本加的转义
								cellObj.put("text", StringEscapeUtils.unescapeJson(groupRightValues.get(p1)) + suffixText);
								mergeList.set(1, mergeRows - 1);
								// The first value's cell serves as the template for later values,
								// and its column is where the next block starts.
								if (p1 == 0) {
									newMegerCell = cellObj;
									mergeLastIndex = (Integer) mergeList.get(1);
									mergeIndex = Integer.parseInt(cellIndexStr);
								}
							}
						}
					}
					// Each later value gets a copy placed after the previous block. For example, a
					// first block at column 2 spanning 4 columns puts the second value at column
					// 6.
					if (p1 > 0) {
						newShiftObj = new JSONObject();
						if (ValueUtils.isNotEmpty(newMegerCell)) {
							newShiftObj.putAll(newMegerCell);

							JSONArray mergeList = new JSONArray();
							if (mergeRows >= 1) {
								mergeList.set(0, 0);
								mergeList.set(1, mergeRows - 1);
								newShiftObj.put("merge", mergeList);
								mergeIndex = mergeIndex + lastMergeRows;
							} else {
								mergeIndex = mergeIndex + 1;
							}
							newShiftObj.put("text", StringEscapeUtils.unescapeJson(groupRightValues.get(p1)) + suffixText);
							// Cells inside the new block's columns are taken out and saved, so
							// they can be placed again after the last block.
							for (Integer key = mergeIndex; key < mergeIndex + Math.max(mergeRows, 1); key++) {
								JSONObject oldShiftObj = (JSONObject) textCells.remove(key.toString());
								if (ValueUtils.isNotEmpty(oldShiftObj)) {
									shiftedCells.add(oldShiftObj);
								}
							}
							try {
								// A block one column wide needs no merge entry.
								if(mergeRows == 1){

									newShiftObj.remove("merge");
								}

								insertCellShift(textCells, mergeIndex, newShiftObj);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// The increment and decrement leave p1 unchanged and only check whether this
					// is the last value. The saved cells then follow mergeIndex + mergeLastIndex +
					// 1, where mergeLastIndex is the span of the first value.
					p1++;
					if (p1 == groupRightValues.size() && ValueUtils.isNotEmpty(shiftedCells)) {
						Integer this_index = mergeIndex + mergeLastIndex + 1;
						for (JSONObject thisShiftObj : shiftedCells) {
							textCells.put(this_index.toString(), thisShiftObj);
							this_index = this_index + 1;
						}
					}
					p1--;
					// The span of this value sets the offset of the next value's block.
					lastMergeRows = mergeRows;
				}

				// A level with no values blanks the cells whose text equals the name this row was
				// registered under.
				if (groupRightValues.size() == 0) {
					for (Map.Entry<String, Object> cell : textCells.entrySet()) {
						JSONObject cellObj = (JSONObject) cell.getValue();
						String text = cellObj.getString("text");
						if(text.equals(startIndexObj.toString())){
							cellObj.put("text", "");
						}
					}
				}
				// rowObj is the object stored in eachRowObj, so the rewritten cells replace the
				// registered row's cells in place.
				rowObj.put("cells", textCells);

				// everyCellText holds the rowKey of the last level that had a first cell with
				// text, and it carries over from earlier rows.
				registerMerges(renderInfo, textCells, everyCellText);
				rowIndex++;
			}
		}

	}


	/**
	 * Second depth of walkGroupTree. r counts the list and map children; a list child adds its
	 * first row's fields as field_p_r, and a map child is passed down with that same r.
	 */
	private void walkGroupLevel1(RenderInfo renderInfo, int p, JSONObject flatRow, Map<String, Object> tree, String groupRightKey) {
		int r = 0;
		for (Map.Entry<String, Object> node : tree.entrySet()) {
			String p0Key = node.getKey();
			Object p0Obj = node.getValue();
			System.out.println(p0Obj);
			if (p0Obj instanceof ArrayList) {
				// Only the first row of a leaf is read; its groupRight fields are skipped.
				for (Map.Entry<String, Object> entry : ((JSONObject) ((List) p0Obj).get(0)).entrySet()) {
					String entryKey = entry.getKey();
					if(!ReportUtil.isGroupColumn(entryKey, renderInfo.getGroupRightColumn())){
						flatRow.put(entryKey + "_" + p + "_" + r, entry.getValue());
					}
				}
				r++;
			}
			if (p0Obj instanceof HashMap) {
				walkGroupLevel2(renderInfo, p, r, flatRow, (Map<String, Object>) p0Obj, p0Key);
				r++;
			}
		}
	}

	/**
	 * Third depth: each list child adds its first row's fields as field_p_r_ral. ral counts only
	 * list children, so the indexes match collectLevel2Sizes only when every child is a list.
	 */
	private void walkGroupLevel2(RenderInfo renderInfo, int p, int r, JSONObject flatRow, Map<String, Object> tree, String groupRightKey) {
		int ral = 0;
		for (Map.Entry<String, Object> node : tree.entrySet()) {
			Object p0Obj2 = node.getValue();
			System.out.println(p0Obj2);
			if (p0Obj2 instanceof ArrayList) {
				for (Map.Entry<String, Object> entry2 : ((JSONObject) ((List) p0Obj2).get(0)).entrySet()) {
					String entryKey2 = entry2.getKey();
					if(!ReportUtil.isGroupColumn(entryKey2, renderInfo.getGroupRightColumn())){
						flatRow.put(entryKey2 + "_" + p + "_" + r + "_" + ral, entry2.getValue());
					}
				}
				ral++;
			}
		}
	}

	/**
	 * 遍历分组树
	 * @param renderInfo
	 * @param flatRow
	 * @param tree
	 * @param p0Key
	 */
	private void walkGroupTree(RenderInfo renderInfo, JSONObject flatRow, Map<String, Object> tree, String p0Key) {
		// Flattens a tree of groupRight values into the single object flatRow. Each leaf's first row
		// adds its non-group fields as field_i_r, or field_i_r_ral one level deeper. Example:
		// {2023:{Q1:[{amount:5}]}} gives {"amount_0_0":5}. With a single groupRight level the
		// top values are lists, whose first row gives field_i.
		int i = 0;
		// i counts every top-level entry, so it matches the index that buildGroupSizes uses in the
		// fillShiftedCols keys.
		for (Map.Entry<String, Object> p0 : tree.entrySet()) {
			p0Key = p0.getKey();
			Object p0Obj = p0.getValue();
			if (p0Obj instanceof ArrayList) {
				List<JSONObject> p0List = (List<JSONObject>) p0Obj;
				for (Map.Entry<String, Object> entry : p0List.get(0).entrySet()) {
					if (!ReportUtil.isGroupColumn(entry.getKey(), renderInfo.getGroupRightColumn())) {
						flatRow.put(entry.getKey() + "_" + i, entry.getValue());
					}
				}
			}
			if (p0Obj instanceof HashMap) {
				walkGroupLevel1(renderInfo, i, flatRow, (Map<String, Object>) p0Obj, p0Key);
			}
			i++;
		}
	}

	/**
	 * 重置分组记录并处理渲染后的行
	 * @param renderInfo
	 * @param row
	 * @param renderedRows
	 * @param newRowIndex
	 * @return
	 */
	@Override
	public JSONObject prepareRender(RenderInfo renderInfo, JSONObject row, JSONObject renderedRows, Integer newRowIndex) {
		// The level lists and size map are replaced after mergeEachRows has read them, so the next
		// row starts with empty level state.
		level1Keys = new LinkedList<>();
		level2Keys = new LinkedList<>();
		level1Sizes = new LinkedList<>();
		level2Sizes = new LinkedList<>();
		childSizesByLevel = new LinkedHashMap<>();
		// renderRow returns its own renderedRows and does not use the result of this call.
		return postProcessRow(renderInfo, renderedRows);
	}

	/**
	 * 动态渲染 tr
	 * 如果没有 groupRight or groupUp 默认每个数据集即为一行，如果存在 groupRigth，那么一列，
	 * 如果存在 groupRight 和 groupUp ，那么每个数据集为行的集合
	 * @param renderInfo
	 * @param rows
	 * @param row
	 * @param rowIndex
	 * @param newRowIndex
	 * @return
	 */
	@Override
	public JSONObject renderRow(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowIndex, Integer newRowIndex) {
		// Maps each dataset name to its ReportDbInfo.
		Map dataList = renderInfo.getReport().getDataList();
		Integer startRow = rowIndex;
		// 行对象的数据
		String rowData = row.toString();
		Map<String, Object> dataModel = new HashMap<>(5);
		// 查找行对应的数据集
		JSONObject renderedRows;
		// fastjson's JSONObject.get falls back to the string form of a numeric key, so the Integer
		// finds rows keyed "4" or "6"; at the first or last row the neighbor is null.
		JSONObject preRow = (JSONObject) rows.get(startRow - 1);
		JSONObject nextRow = (JSONObject) rows.get(startRow + 1);
		String dataListName = getDataListName(rowData);
		if (ValueUtils.isNotEmpty(dataListName)) {
			// A row that names a dataset the report does not have is returned unchanged.
			ReportDbInfo dbInfo = (ReportDbInfo) dataList.get(dataListName);
			if (ValueUtils.isNotEmpty(dbInfo)) {
				// 获取数据集数据
				dataModel.put("list", buildTableData(renderInfo, dbInfo));
				// 生成模板
				String rowTemplate = buildRowTemplate(renderInfo, row.toString(), newRowIndex, dataListName, row, preRow, nextRow);
				System.out.println("模版：" + rowTemplate);
				// 渲染模板（数据中的引号与反斜杠已为 JSON 文本转义，不能再反转义）
				renderedRows = JSONObject.parseObject(FreeMarkerUtils.parseTemplate(rowTemplate, dataModel), Feature.OrderedField);
				// 注册合并
				mergeEachRows(renderInfo, rows);
				prepareRender(renderInfo, row, renderedRows, newRowIndex);
				return renderedRows;
			} else {
				return row;
			}
		} else {
			// A row with no dataset name gives null.
			return null;
		}
	}

	/**
	 * 查询 groupUp 的所有值
	 * @param renderInfo
	 * @param arrayByKey
	 * @return
	 */
	private List<JSONObject> collectGroupedRows(RenderInfo renderInfo, Map<String, JSONArray> arrayByKey) {
		// Reverses renderInfo's own groupUp list; buildTableData reverses it again afterwards.
		List<GroupColumn> groupUp = renderInfo.getGroupUpColumn();
		Collections.reverse(groupUp);
		Map<String, JSONObject> finalDataObj = new HashMap<>();
		LinkedHashSet<JSONObject> objs = new LinkedHashSet<>();
		List<GroupColumn> groupRights = renderInfo.getGroupRightColumn();

		// 迭代分组数据，为动态列生成带后缀的值
		arrayByKey.forEach((k, jsonArr) -> {
			// Part i of the walk key, split at "_", becomes the i-th groupUp value; a key with
			// fewer parts gives "" for the rest.
			String[] keySplit = k.split("_");
			JSONObject finalData = finalDataObj.get(k);
			if (ValueUtils.isEmpty(finalData)) {
				finalData = new JSONObject();
			}
			for (int i = 0; i < groupUp.size(); i++) {
				String upValue = "";
				if (keySplit.length >= i + 1) {
					upValue = keySplit[i];
				}
				finalData.put(groupUp.get(i).getNoSuffixColumn(), upValue);
			}
			int ind = 0;
			for (Object item : jsonArr) {
				JSONObject rowObj = (JSONObject) item;
				String cKey = "";
				int joinedCount = 0;
				// All fields of each row are copied in, so later rows under the same key overwrite
				// the plain fields of earlier ones, while dynamic fields are kept apart by their
				// suffix.
				finalData.putAll(rowObj);
				// cKey joins the encoded groupRight values with "_", in the same form
				// collectGroupKeys uses. Example: amount with year 2023 and quarter Q1 is stored
				// as "amount_2023_Q1". A missing value counts as "", as in the group tree.
				for (GroupColumn groupColumn : groupRights) {
					cKey += encodeKey(StringUtils.defaultString(rowObj.getString(groupColumn.getNoSuffixColumn())));
					joinedCount++;
					if (joinedCount < groupRights.size()) {
						cKey += "_";
					}
				}
				for (Map.Entry<String, Object> field : rowObj.entrySet()) {
					String key = field.getKey();

					// A dynamic field is stored under its name plus "_" and cKey, for example
					// amount_2023_Q1.
					Boolean isDynamic = dynamicColumns.stream().filter(a -> {
						return a.getName().equals(key);
					}).findFirst().isPresent();
					if (isDynamic) {
						finalData.put(field.getKey() + "_" + cKey, field.getValue());
					}
				}
				// Every suffix in suffixes that has no value for a dynamic column is set to "", so
				// every suffixed field that the template names exists in the row.
				for (ColumnInfo column : dynamicColumns) {
					if (ValueUtils.isNotEmpty(this.suffixes)) {
						String style = column.getStyle();

						for (String suffix : this.suffixes) {
							if (ValueUtils.isEmpty(finalData.get(column.getName() + "_" + suffix))) {
								finalData.put(column.getName() + "_" + suffix, "");

								if (ValueUtils.isNotEmpty(style) && style.equals("normal")) {
									finalData.put(column.getName() + "_" + suffix, "");
								}
							}
						}
					}
				}
				ind++;
			}
			// rowCount ends as the largest number of rows found under one key.
			if (ind >= rowCount) {
				rowCount = ind;
			}
			finalDataObj.put(k, finalData);
			// The LinkedHashSet keeps first-seen order, and rows whose fields are equal are kept
			// only once.
			objs.add(finalData);
		});
		return new LinkedList<>(objs);
	}

	/**
	 * URL-encodes the value and then strips "*", "+", "_", ".", "%" and "-", leaving only letters
	 * and digits. For example, "a-b c" encodes to "a-b+c" and becomes "abc", so the result cannot
	 * contain the "_" used as a separator.
	 */
	private String encodeKey(String key) {
		try {
			key = URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this catch is not reached in
			// practice.
			e.printStackTrace();
		}
		String[] removedChars = new String[]{"*", "+", "_", ".", "%", "-"};
		for (String s : removedChars) {
			if (key.indexOf(s) > -1) {
				key = key.replace(s, "");
			}
		}
		return key;
	}

	/**
	 * 收集分组大小 二级
	 * @param renderInfo
	 * @param curCells
	 * @param rendCurCells
	 * @param rendPreCells
	 * @param rendNextCells
	 * @param groupedData
	 */
	private void buildGroupSizes(RenderInfo renderInfo, JSONObject curCells, JSONObject rendCurCells, JSONObject rendPreCells, JSONObject rendNextCells, Map<String, Object> groupedData) {
		// Used when there are no groupUp columns. It records the top-level keys and child counts
		// on groupRight column 0, goes down through the collectLevel methods, and has
		// fillShiftedCols copy the dynamic cells once per leaf, keyed by index path ("0", "0_1",
		// "0_1_2") rather than by value.
		Integer count = 0;
		List<String> keys = new LinkedList<>();
		List<Integer> sizeList = new LinkedList<>();
		List<GroupColumn> groupColumns = renderInfo.getGroupRightColumn();
		GroupColumn first = groupColumns.get(0);
		for (Map.Entry<String, Object> pm : groupedData.entrySet()) {
			String outerKey = pm.getKey();
			Object outerValue = pm.getValue();
			keys.add(outerKey);
			if (outerValue instanceof HashMap) {
				sizeList.add(((HashMap) outerValue).size());
				// Only map nodes add a size, so list nodes at the top level add nothing to
				// sizeList.
				childSizesByLevel.put("0", sizeList);
				first.setChildSize(sizeList);
				collectLevel1Sizes(renderInfo, count, curCells, rendCurCells, rendPreCells, rendNextCells, (Map<String, Object>) outerValue);
			}
			if (outerValue instanceof ArrayList) {
				// A top-level leaf means a single groupRight level; its cells get the suffix "_"
				// plus count, matching walkGroupTree's field_i.
				fillShiftedCols(renderInfo, curCells, rendCurCells, rendPreCells, rendNextCells, count + "");
			}
			count++;
		}
		first.setValues(keys);
		first.setChildSize(sizeList);
	}

	/**
	 * 收集 level1 分组大小
	 * @param renderInfo
	 * @param i
	 * @param curCells
	 * @param rendCurCells
	 * @param rendPreCells
	 * @param rendNextCells
	 * @param groupedData
	 */
	private void collectLevel1Sizes(RenderInfo renderInfo, int i, JSONObject curCells, JSONObject rendCurCells, JSONObject rendPreCells, JSONObject rendNextCells, Map<String, Object> groupedData) {
		// t is the child index used in the "i_t" suffix. With more than one groupRight level, each
		// key is added to column 1's values, and these lists grow across all parents.
		int t = 0;
		List<GroupColumn> groupColumns = renderInfo.getGroupRightColumn();
		for (Map.Entry<String, Object> pm : groupedData.entrySet()) {
			if(groupColumns.size() > 1) {
				String outerKey = pm.getKey();
				level1Keys.add(outerKey);
				renderInfo.getGroupRightColumn().get(1).addValue(outerKey);
			}
			Object outerValue = pm.getValue();
			if (outerValue instanceof ArrayList) {
				if(groupColumns.size() > 1) {
					// With deeper levels, a leaf at this depth still gets one copy of each dynamic
					// cell, so its size is dynamicColumns.size().
					level1Sizes.add(1 * dynamicColumns.size());
					childSizesByLevel.put("1", level1Sizes);
					renderInfo.getGroupRightColumn().get(1).addChildSize(1 * dynamicColumns.size());
				}
				fillShiftedCols(renderInfo, curCells, rendCurCells, rendPreCells, rendNextCells, i + "_" + t);
			}
			if (outerValue instanceof HashMap) {
				level1Sizes.add(((HashMap) outerValue).size());
				childSizesByLevel.put("1", level1Sizes);
				// A map child here means a third level exists, so groupRight column 1 is present.
				renderInfo.getGroupRightColumn().get(1).addChildSize(((HashMap) outerValue).size());
				this.collectLevel2Sizes(renderInfo, i, t, curCells, rendCurCells, rendPreCells, rendNextCells, (Map<String, Object>) outerValue);
			}
			t++;
		}
	}

	/**
	 * 收集 level2 分组大小
	 * @param renderInfo
	 * @param i
	 * @param t
	 * @param curCells
	 * @param rendCurCells
	 * @param rendPreCells
	 * @param rendNextCells
	 * @param groupedData
	 */
	private void collectLevel2Sizes(RenderInfo renderInfo, int i, int t, JSONObject curCells, JSONObject rendCurCells, JSONObject rendPreCells, JSONObject rendNextCells, Map<String, Object> groupedData) {
		int r = 0;
		List<GroupColumn> groupColumns = renderInfo.getGroupRightColumn();
		for (Map.Entry<String, Object> x : groupedData.entrySet()) {
			if(groupColumns.size() > 2) {
				String outerKey2 = x.getKey();
				level2Keys.add(outerKey2);
				// column 2 gets the shared level2Keys list, so its values hold the level-2 keys of
				// every parent, in visiting order.
				renderInfo.getGroupRightColumn().get(2).setValues(level2Keys);
			}
			Object outerValue2 = x.getValue();
			// Every node at this depth counts as one copy of each dynamic cell, whatever type its
			// value is.
			level2Sizes.add(1 * dynamicColumns.size());
			childSizesByLevel.put("2", level2Sizes);
			renderInfo.getGroupRightColumn().get(2).setChildSize(level2Sizes);
			System.out.println(outerValue2);
			if (outerValue2 instanceof ArrayList) {
				// The suffix "i_t_r" matches walkGroupLevel2's field_p_r_ral naming for the same
				// leaf.
				fillShiftedCols(renderInfo, curCells, rendCurCells, rendPreCells, rendNextCells, i + "_" + t + "_" + r);
			}
			r++;
		}
	}

	/**
	 * Puts a copy at newIndex. When the copy lands on another cell than its own original, that cell
	 * and the cells right next to it move one column right, so they end after the copies.
	 */
	private static void putShifting(JSONObject cells, Integer newIndex, Integer originalIndex, JSONObject copy) {
		Object shifted = cells.put(newIndex.toString(), copy);
		// The loop moves each replaced cell one column right until a put lands on an empty column.
		// For example, {5:A, 6:B} with a copy at 5 from original 3 gives A at 6 and B at 7. When
		// newIndex equals originalIndex, the replaced original placeholder is simply dropped.
		for (Integer to = newIndex + 1; shifted != null && !newIndex.equals(originalIndex); to++) {
			shifted = cells.put(to.toString(), shifted);
		}
	}

	/**
	 * Copies every dynamic cell of the template row to the next free column, maxCol, with "_" +
	 * key appended to its field. maxCol first rises to the highest dynamic cell index it has seen,
	 * then grows by one per copied cell. Example: dynamic cells at 3 and 4 and three leaves give
	 * copies at 3-4, 5-6 and 7-8. The copy at 3 overwrites the original placeholder; a cell at 5
	 * and the cells right next to it move right, so they end after the copies.
	 */
	private void fillShiftedCols(RenderInfo renderInfo, JSONObject curCells, JSONObject rendCurCells, JSONObject rendPreCells, JSONObject rendNextCells, String key) {
		for (Map.Entry<String, Object> cell : curCells.entrySet()) {
			Integer originalIndex = Integer.parseInt(cell.getKey());
			JSONObject cellObj = (JSONObject) cell.getValue();
			String cellText = cellObj.getString("text");
			String colName = RegexMatches.getGroup(cellText, 2);
			JSONObject cols = renderInfo.getCols();
			if (ValueUtils.isNotEmpty(colName) && dynamicColumns.stream().filter(a -> {
				return a.getName().equals(colName);
			}).findFirst().isPresent()) {
				// maxCol first rises to the first dynamic cell's column, so the copies start where
				// the dynamic block starts.
				if (originalIndex > maxCol) {
					maxCol = originalIndex;
				}
				Integer newIndex = maxCol;
				JSONObject newObj = new JSONObject();
				newObj.putAll(cellObj);
				// The key is the leaf's index path; for example, "0_1" turns amount into
				// amount_0_1.
				newObj.put("text", replaceCellPlaceholder(newObj.getString("text"), "_" + key));

				// The new column gets its own copy of the original column's settings.
				JSONObject oldColObj = cols.getJSONObject(originalIndex + "");
				if (ValueUtils.isNotEmpty(oldColObj)) {
					renderInfo.addCols(newIndex + "", JSONObject.parseObject(JSONObject.toJSONString(oldColObj)));
				}
				putShifting(rendCurCells, newIndex, originalIndex, newObj);
				if (ValueUtils.isNotEmpty(rendPreCells)) {
					JSONObject oldObj = rendPreCells.getJSONObject(originalIndex.toString());
					if(ValueUtils.isNotEmpty(oldObj)) {
						JSONObject newPreCellObj = JSONObject.parseObject(oldObj.toString());
						// The row above gets a copy of its cell at the new column, overwriting any
						// cell there without shifting.
						rendPreCells.put(newIndex.toString(), newPreCellObj);
					}
				}
				if (ValueUtils.isNotEmpty(rendNextCells)) {
					JSONObject oldObj = rendNextCells.getJSONObject(originalIndex.toString());
					if(ValueUtils.isNotEmpty(oldObj)) {
						JSONObject newNextCellObj = JSONObject.parseObject(oldObj.toString());
						// The copy in the next row is first given its new column index, and is
						// then placed with the same shifting as the current row.
						RenderUtil.updateCellIndex(newNextCellObj, newIndex);

						putShifting(rendNextCells, newIndex, originalIndex, newNextCellObj);
					}
				}
				// Each copied cell takes one column, so the next copy goes to the column after it.
				maxCol++;
			}
		}
	}
}
