/*
 * Evaluates the "=" formulas of a report's rows JSON and writes the results back into it. The
 * constructor runs three passes whose order matters. parseCells builds one Script per formula cell
 * in scriptMap, keyed "row_col", and also reformats numeric plain cells and records rows labelled
 * 合计. evaluateAll fills each script's env from the cells it references, recursing into other
 * formula cells first and sharing values through cache, while counter hands out row numbers.
 * applyResults then overwrites each formula cell's text and style, adding any new style to styles.
 */
package org.jeecg.modules.jmreport.desreport.express;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;

@Data
public class ExpressHandler {

	/**
	 * 单元格坐标
	 */
	public static final String cellRefPattern = "([A-Z]+)([0-9]+)";
	/**
	 * rows数据
	 */
	private JSONObject rows;
	/**
	 * 样式配置
	 */
	private JSONArray styles;
	/**
	 * 单元格公式集
	 */
	private Map<String, Script> scriptMap;
	/**
	 * 单元格计算结果的临时缓存
	 * 避免同一值重复解析。键为 "行_列"，按文本读取（argIsNumber 为 false，如 SUM）的另加 "_text"，
	 * 以免 SUM 缓存的文本值被 =A1+B1 当作字符串拼接。
	 */
	private Map<String, Object> cache;
	/**
	 * 行计数器
	 */
	private Map<String, Integer> counter;
	/**
	 * 合计行
	 */
	private Set<String> funcRow;

	/**
	 * Leaves rows, styles and all maps null, so the passes below need them set first.
	 */
	public ExpressHandler() {

	}

	/**
	 * 构造函数
	 *
	 * @param result
	 */
	public ExpressHandler(JSONObject result) {
		this.rows = result.getJSONObject("rows");
		this.styles = result.getJSONArray("styles");
		// Insertion order is the order formula cells were found, which is the order evaluateAll
		// visits them and therefore the order row counters advance.
		this.scriptMap = new LinkedHashMap<String, Script>();
		this.cache = new HashMap<String, Object>();
		this.counter = new HashMap<String, Integer>();
		this.funcRow = new HashSet<String>();
		//单元格解析
		parseCells();
		//逐个解析单元格表达式
		evaluateAll();
		//将计算结果写回rowData数据集
		applyResults();
	}

	/**
	 * 解析处理所有单元格公式，并存放至scriptMap中
	 */
	private void parseCells() {
		JSONObject sheetData = this.rows;
		for (String key : sheetData.keySet()) {
			//兼容各种版本的rowData格式（isDrag 为设计器写入的标记，与导出时跳过的键一致）
			if ("len".equals(key) || "cells".equals(key) || "height".equals(key) || "isDrag".equals(key)) {
				continue;
			}
			// Any remaining key must be an integer string, or parseInt throws
			// NumberFormatException.
			int index = Integer.valueOf(Integer.parseInt(key));
			if (index < 0) {
				continue;
			}
			JSONObject rowData = sheetData.getJSONObject(key);
			if (rowData.containsKey("cells")) {
				JSONObject cells = rowData.getJSONObject("cells");
				for (String cellIndex : cells.keySet()) {
					JSONObject cell = cells.getJSONObject(cellIndex);
					String text = cell.getString("text");
					if (text == null || "".equals(text)) {
						continue;
					}
					// Formula cells become scripts and skip both the plain-text formatting and the
					// 合计 check below.
					if (text.startsWith("=")) {
						//生成单元格解析脚本
						Script script = ExpressUtil.createScript(key, cellIndex, text);
						//设定结果小数精度
						script.addDecimalScale(resolveDecimalPlaces(cell));
						Integer styleIndex = cell.getInteger("style");
						//根据在原单元格样式的数字格式，添加结果格式化设定
						if (styleIndex != null) {
							script.applyFormat(this.styles.getJSONObject(styleIndex.intValue()));
						}
						//指定小数位数
						if (cell.containsKey("decimalPlaces")) {
							script.setDecimalPlaces(cell.getInteger("decimalPlaces"));
						}
						// Zero-based "row_col", the same form parseCellRef yields for a reference,
						// so evaluate can find a referenced formula by that key.
						String keySign = key + "_" + cellIndex;
						//解析完成的script对象加入集合
						this.scriptMap.put(keySign, script);
						continue;
					}
					// For percent, number, usd, rmb and eur formats, numeric text is rewritten to
					// decimalPlaces digits; other text (such as "N/A") is left as it is.
					if (cell.containsKey("style")) {
						String formattedText = formatCellText(cell);
						if (formattedText != null) {
							cell.put("text", formattedText);
						}
					}
					// Checks the text as read before any reformatting; references into such a row
					// are later listed under ExpressUtil.ENV_IGNORE.
					if ("合计".equals(text)) {
						this.funcRow.add(key);
						continue;
					}
				}
			}
		}
	}

	/**
	 * Returns null, leaving the text untouched, when there is no style, no format, a format
	 * outside the five listed, or non-numeric text.
	 */
	private String formatCellText(JSONObject cell) {
		Integer styleIndex = cell.getInteger("style");
		if (styleIndex == null) {
			return null;
		}
		JSONObject styleObj = this.styles.getJSONObject(styleIndex.intValue());
		if (!(styleObj.containsKey("format"))) {
			return null;
		}
		String format = styleObj.getString("format");
		if (!("percent".equals(format) || "number".equals(format) || "usd"
				.equals(format) || "rmb".equals(format) || "eur".equals(format))) {
			return null;
		}
		String text = cell.getString("text");
		if (!ExpressUtil.isNumber(text)) {
			return null;
		}
		BigDecimal bd = new BigDecimal(text);
		if (cell.containsKey("decimalPlaces")) {
			Object decimalPlaces = cell.get("decimalPlaces");
			if (ValueUtils.isNotEmpty(decimalPlaces)) {
				// Example: text "0.12345", decimalPlaces 2: "number" rounds half-up to "0.12",
				// while "percent" uses scale 4 and gives "0.1235". Without decimalPlaces the value
				// is only re-rendered by toPlainString.
				int scale = Integer.parseInt(decimalPlaces.toString());
				if ("percent".equals(format)) {
					scale += 2;
				}
				bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
			}
		}
		return bd.toPlainString();
	}

	/**
	 * Yields the cell's decimalPlaces only when its style format is "number"; otherwise null.
	 */
	public Integer resolveDecimalPlaces(JSONObject cell) {
		Integer decimalPlaces = null;
		Integer styleIndex = cell.getInteger("style");
		if (styleIndex != null) {
			JSONObject styleObj = this.styles.getJSONObject(styleIndex.intValue());
			if ((styleObj.containsKey("format")) && ("number".equals(styleObj.getString("format"))) && (cell.containsKey("decimalPlaces"))) {
				decimalPlaces = cell.getInteger("decimalPlaces");
			}
		}
		return decimalPlaces;
	}

	/**
	 * 逐个解析单元格表达式，并将其结果缓存
	 */
	public void evaluateAll() {
		// A script already resolved through an earlier recursive call is skipped inside evaluate.
		for (String keySign : this.scriptMap.keySet()) {
			evaluate(this.scriptMap, keySign);
		}
	}

	/**
	 * 将表达式结果写回rows内
	 */
	public void applyResults() {
		for (String keySign : this.scriptMap.keySet()) {
			Script script = this.scriptMap.get(keySign);
			applyToCell(script.getRow(), script.getCol(), script);
		}
	}

	/**
	 * 执行表达式解析
	 *
	 * @param scriptMap
	 * @param keySign   x_y
	 */
	private void evaluate(Map<String, Script> scriptMap, String keySign) {
		Script script = scriptMap.get(keySign);
		// Returning early also keeps a row counter from advancing twice for the same script.
		if (script.isResolve()) {
			return;
		}
		Map<String, Object> env = script.getEnv();

		//设定特殊参数
		String rowNumKey = script.getRowNumKey();
		// Row-number scripts take no cell values. The first script under a key gets 0 when its row
		// holds no other text, else 1, and each later one gets the previous number plus one.
		// Example: three such cells in labelled rows get 1, 2, 3.
		if (rowNumKey != null && !"".equals(rowNumKey)) {
			Object rowNumIndex = this.counter.get(rowNumKey);
			if (rowNumIndex == null) {
				// 行内无其他文本时从0开始计数；记下发出的号，下一个接着加一
				Integer start = Integer.valueOf(hasNoOtherText(keySign) ? 0 : 1);
				this.counter.put(rowNumKey, start);
				env.put("index", start);
			} else {
				int idx = Integer.valueOf(Integer.parseInt(rowNumIndex.toString())).intValue();
				env.put("index", Integer.valueOf(idx + 1));
				// 叠加计数
				this.counter.put(rowNumKey, Integer.valueOf(idx + 1));
			}
		} else {

			// Otherwise every env key is a cell reference; for example "A1" is parsed to row "0"
			// and a column index from ExcelColumn.
			List<String> ignoredCells = new ArrayList<String>();
			//构建公式解析器的数据源
			for (String exp : env.keySet()) {

				//单元格坐标
				String[] pos = parseCellRef(exp);
				//行、列索引
				String row = pos[0];
				String col = pos[1];
				// 合计行的单元格作为忽略数据
				JSONObject cellObject = getCellObject(row, col);
				if(cellObject != null){
					// A reference is ignored only if the cell exists and its row was marked as a
					// 合计 row.
					if (this.funcRow.contains(row)) {
						ignoredCells.add(exp);
					}
				}
				//将单元格坐标转换为表达式参数
				String mark = row + "_" + col;
				// Text-mode scripts cache under a separate key, so a number cached for one mode is
				// never served to the other.
				String cacheKey = script.isArgIsNumber() ? mark : mark + "_text";
				Object value = null;
				//优先读取结果缓存
				if (this.cache.get(cacheKey) == null) {
					// A referenced formula is evaluated before its value is read; a plain cell is
					// read as raw text or, for numeric scripts, through parseValue.
					Script cellScript = scriptMap.get(mark);
					//未在公式集中找到，则在JSON内寻找
					if (cellScript == null) {

						if(cellObject != null && cellObject.containsKey("text")){
							//判断参数是否为数值参数
							if (!script.isArgIsNumber()) {
								//按字符串处理
								value = cellObject.getString("text");
							} else {
								//按原样处理
								value = parseValue(cellObject);
							}
						}

					} else {
						if (!cellScript.isResolve()) {
							//递归计算单元格
							evaluate(scriptMap, mark);
						}
						value = cellScript.getVal();
					}
				} else {
					value = this.cache.get(cacheKey);
				}
				// Empty values are neither cached nor written, so that reference's env entry stays
				// as it was.
				if (value == null || "".equals(value.toString())) {	//空值表达式不参与运算
					continue;
				}
				//添加到结果缓存中
				this.cache.put(cacheKey, value);
				//添加到表达式环境变量中
				env.put(exp, value);
			}

			//设定运算忽略到的单元格数据
			env.put(ExpressUtil.ENV_IGNORE, ignoredCells);
		}
		//执行脚本
		ExpressUtil.execute(script);
	}

	/**
	 * 判断并转换值格式
	 *
	 * @param cellObject {"text": "1"}
	 * @return
	 */
	private Object parseValue(JSONObject cellObject) {
		// Example: "12.5" becomes BigDecimal 12.5; "abc" or an empty value is returned unchanged.
		Object value = cellObject.get("text");
		//非空时判断是否为数值文本
		if (ValueUtils.isNotEmpty(value)) {
			String term = value.toString();
			if (ExpressUtil.isNumber(term)) {
				value = new BigDecimal(term);
			}
		}
		return value;
	}

	/**
	 * 判断该行除当前单元格外是否没有其他文本
	 *
	 * @param keySign
	 * @return
	 */
	private boolean hasNoOtherText(String keySign) {
		JSONObject sheetData = this.rows;
		// keySign is "row_col"; the script's own cell is skipped, and the row is expected to have
		// a cells object.
		String[] rowCol = keySign.split("_");
		JSONObject rowData = (JSONObject) sheetData.get(rowCol[0]);
		JSONObject cells = rowData.getJSONObject("cells");
		for (String cellIndex : cells.keySet()) {
			if ((rowCol.length == 2) && (rowCol[1].equals(cellIndex))) {
				continue;
			}
			JSONObject cell = cells.getJSONObject(cellIndex);
			if (null != cell) {
				String text = cell.getString("text");
				if ((text != null) && (!"".equals(text))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 单元格坐标拆解成 x_y
	 *
	 * @param cellRef
	 * @return
	 */
	private String[] parseCellRef(String cellRef) {
		Matcher matcher = Pattern.compile(cellRefPattern).matcher(cellRef);
		String[] pos = new String[2];
		// With no match both entries stay null.
		if (matcher.find()) {
			//列标
			String colLetters = matcher.group(1);
			//行标
			String rowDigits = matcher.group(2);
			// Example: "C5" gives row "4" and, for the column, one less than
			// ExcelColumn.columnToNumber's result.
			pos[1] = String.valueOf(ExcelColumn.columnToNumber(colLetters, colLetters.length()) - 1);
			pos[0] = String.valueOf(Integer.parseInt(rowDigits) - 1);
		}
		return pos;
	}

	/**
	 * 单元格JSONObject
	 *
	 * @param row
	 * @param col
	 * @return
	 */
	private JSONObject getCellObject(String row, String col) {
		JSONObject rowObject = this.rows.getJSONObject(row);
		if (rowObject != null && rowObject.containsKey("cells")) {
			JSONObject cells = rowObject.getJSONObject("cells");
			return cells.getJSONObject(col);
		}
		return null;
	}

	/**
	 * 单元格设置样式
	 *
	 * @param cell
	 * @param script
	 */
	private void applyStyle(JSONObject cell, Script script) {
		JSONObject style = new JSONObject();
		Integer styleIndex = cell.getInteger("style");
		if (styleIndex != null) {
			JSONObject styleObj = this.styles.getJSONObject(styleIndex.intValue());
			// Works on a parsed copy so the shared style entry other cells point to is not
			// changed.
			style = JSON.parseObject(styleObj.toJSONString());
		}
		String color = script.getColor();
		if ((color != null) && (!"".equals(color))) {
			style.put("color", color);
		}
		String background = script.getBackground();
		if ((background != null) && (!"".equals(background))) {
			style.put("bgcolor", background);
		}
		// Reuses an identical existing style, else appends. Example: with 5 styles and no match,
		// the new style gets index 5.
		styleIndex = Integer.valueOf(findStyleIndex(style));
		if (styleIndex.intValue() < 0) {
			styleIndex = Integer.valueOf(this.styles.size());
			this.styles.add(style);
		}
		cell.put("style", styleIndex);
	}

	/**
	 * 紧凑数组中寻找样式对应的编号
	 *
	 * @param currentStyle
	 * @return
	 */
	private int findStyleIndex(JSONObject currentStyle) {
		int length = this.styles.size();
		int idx = -1;
		if (length > 0) {
			String json = currentStyle.toJSONString();
			for (int i = 0; i < length; i++) {
				// Styles compare by their serialized JSON text, and the first match wins.
				if (json.equals(this.styles.getJSONObject(i).toJSONString())) {
					idx = i;
					break;
				}
			}
		}
		return idx;
	}

	/**
	 * 根据坐标覆写单元格结果
	 *
	 * @param row
	 * @param col
	 * @param script
	 */
	private void applyToCell(String row, String col, Script script) {
		JSONObject rowObject = this.rows.getJSONObject(row);
		if ((rowObject != null) && (rowObject.containsKey("cells"))) {
			JSONObject cells = rowObject.getJSONObject("cells");
			JSONObject cell = cells.getJSONObject(col);
			if (cell != null) {
				String styleLevel = script.getStyleLevel();
				if ((styleLevel != null) && (!"".equals(styleLevel))) {
					// "row" restyles every cell in the formula's row; any other non-empty level
					// restyles only this cell.
					if ("row".equals(styleLevel)) {
						for (String key : cells.keySet()) {
							JSONObject itemCell = cells.getJSONObject(key);
							applyStyle(itemCell, script);
						}
					} else {
						applyStyle(cell, script);
					}
				}
				String exp = cell.getString("text");
				cell.put("text", script.getContent());
				// The formula text is kept as "exp" only when shorter than 20 characters.
				if (exp.length() < 20) {
					cell.put("exp", exp);
				}
			}
		}
	}

	/**
	 * 特殊格式化
	 *
	 * @param value
	 * @param format
	 * @return
	 */
	private String formatTimestamp(String value, String format) {
		// Only all-digit strings are read as epoch milliseconds and formatted; any other text is
		// returned unchanged.
		if (Pattern.compile("^\\d+$").matcher(value).find()) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(value));
			Date date = cal.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			value = sdf.format(date);
		}
		return value;
	}

	/**
	 * 特殊格式化
	 */
	private String formatPercent(String value) {
		// Example: "0.1234" is multiplied by 100 and printed as "12.34%".
		DecimalFormat format = new DecimalFormat("#0.00");
		BigDecimal number = new BigDecimal(value);
		number = number.multiply(new BigDecimal(100));
		return format.format(number) + "%";
	}
}
