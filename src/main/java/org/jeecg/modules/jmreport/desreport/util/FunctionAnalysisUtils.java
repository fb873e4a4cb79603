/*
 * Evaluates spreadsheet-style formulas against a report's row/column cell JSON. evaluateFormula
 * spots a SUM, AVERAGE, MAX or MIN marker, or a bare "=" expression, strips the marker and passes
 * the argument text to evaluateFunction. That method asks parseRange for a formula type and the
 * referenced cell names, and asks collectCellValues for their numeric values. It then runs an
 * Aviator expression, either through one of the nested function classes registered on the global
 * AviatorEvaluator or directly over the cell variables. Numeric results come back as plain text
 * through toText.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionAnalysisUtils {
	private static final Logger LOG = LoggerFactory.getLogger(FunctionAnalysisUtils.class);
	/**
	 * 计算函数公式
	 */
    public static String evaluateFormula(Object text,JSONObject cells) {
    	// Empty input yields "". Otherwise the last branch that matched decides the result, which
    	// can be null when evaluateFunction falls through.
    	String result = "";
        if (ValueUtils.isNotEmpty(text)) {
        	String exprs = text.toString();
        	//excel函数计算SUM
        	if(exprs.contains("=SUM")) {
        		// Stripping the whole "=SUM" marker leaves no "=", so the generic "=" branch below
        		// does not run again. All parentheses are dropped, so "=SUM(A1:A3)" becomes
        		// "A1:A3".
        		exprs = exprs.replaceAll("=SUM","");
        		exprs = exprs.replace("(", "");
        		exprs = exprs.replace(")", "");
        		result = evaluateFunction("=SUM",exprs,cells);
        	}
        	//excel函数计算AVERAGE
        	if(exprs.contains("=AVERAGE")) {
        		exprs = exprs.replaceAll("=AVERAGE","");
        		exprs = exprs.replace("(", "");
        		exprs = exprs.replace(")", "");
        		result = evaluateFunction("=AVERAGE",exprs,cells);
        	}
        	//excel函数计算MAX
        	if(exprs.contains("=MAX")) {
        		exprs = exprs.replaceAll("=MAX","");
        		exprs = exprs.replace("(", "");
        		exprs = exprs.replace(")", "");
        		result = evaluateFunction("=MAX",exprs,cells);
        	}
        	//excel函数计算MIN
        	if(exprs.contains("=MIN")) {
        		exprs = exprs.replaceAll("=MIN","");
        		exprs = exprs.replace("(", "");
        		exprs = exprs.replace(")", "");
        		result = evaluateFunction("=MIN",exprs,cells);
        	}
        	//自定义函数计算公式
        	if(exprs.contains("=")){
        		// Only the '=' is removed here and parentheses are kept. For example, "=(A1+B1)/2"
        		// is passed on as "(A1+B1)/2".
        		exprs = exprs.replaceAll("=","");
        		result = evaluateFunction("=",exprs,cells);
        	}
        }
        return result;
    }
    /**
     * 执行函数公式计算
     */
    public static String evaluateFunction(String functionName,String exprs,JSONObject cells) {
    	//存放AviatorEvaluator参数
    	Map<String, Object> env = new HashMap<>();
    	Map<String, Object> rangeParse = parseRange(exprs);
    	if(null != rangeParse && rangeParse.size() > 0) {
    		// The type is stored as a boxed int and read back through its string form.
    		int type = Integer.valueOf(String.valueOf(rangeParse.get("type")));
    		@SuppressWarnings("unchecked")
			List<String> cellNames = (List<String>) rangeParse.get("list");
    		//公式用到的单元格数值（范围、逗号分隔、运算符公式都按单元格名单收集）
    		Map<String, Object> cellValues = collectCellValues(cells,cellNames);
    		// This snapshot is taken before the zero fill below. As a result, SUM, AVERAGE, MAX
    		// and MIN see only cells that actually hold numbers.
    		List<Object> values = new ArrayList<>(cellValues.values());
    		//运算符公式计算: 空单元格、非数值单元格按 0 计
    		if(ReportConstants.FUNCTION_TYPE_OPERATOR.intValue() == type) {
    			for (String cell : cellNames) {
    				// Gives every referenced cell a numeric binding for the operator expression.
    				// For example, in "A1+B1" with B1 empty, B1 counts as 0. putIfAbsent keeps
    				// real values and tolerates names that repeat.
    				cellValues.putIfAbsent(cell, BigDecimal.ZERO);
    			}
    		}
    		//求和
    		if("=SUM".equals(functionName)) {
    			// Registers on the shared static evaluator each time, replacing any function with
    			// the same name. The result is cast to String because the function returns an
    			// AviatorString.
    			AviatorEvaluator.addFunction(new SumFunction());
    			env.put("list", values);  //map主要放公式计算用到的单元格数值
    			return (String) AviatorEvaluator.execute("sum(list)", env);
    		}
    		//平均值
    		if("=AVERAGE".equals(functionName)) {
    			AviatorEvaluator.addFunction(new AverageFunction());
    			env.put("list", values);  //map主要放公式计算用到的单元格数值
    			return (String) AviatorEvaluator.execute("average(list)", env);
    		}
    		//最大值
    		if("=MAX".equals(functionName)) {
    			AviatorEvaluator.addFunction(new MaxFunction());
    			env.put("list", values);  //map主要放公式计算用到的单元格数值
    			return (String) AviatorEvaluator.execute("max(list)", env);
    		}
    		//最小值
    		if("=MIN".equals(functionName)) {
    			AviatorEvaluator.addFunction(new MinFunction());
    			env.put("list", values);  //map主要放公式计算用到的单元格数值
    			return (String) AviatorEvaluator.execute("min(list)", env);
    		}
    		//自定义运算符公式
    		if("=".equals(functionName)) {
    			// Only pure arithmetic over cells is executed, using the cell map as variables. A
    			// formula like "1+2" has no cell names, so the map is empty and the text "1+2"
    			// itself is returned.
    			if(null != cellValues && cellValues.size() > 0 && isArithmeticExpression(exprs)) {
    				return toText(AviatorEvaluator.execute(exprs, cellValues));
    			}else {
    				return exprs;
    			}
    		}
    	}
    	
		// Reached when functionName matches none of the handled markers.
		return null;
    }
    /**
     * collectCellValues（收集格子数值）
     * 描述：list 中的单元格（如 A1）有数值文本时，以 BigDecimal 放入结果；空单元格、非数值文本不放入
     * @Title: collectCellValues
     * @param cells
     * @param list
     * @return Map<String,Object>    
     */
    private static Map<String, Object> collectCellValues(JSONObject cells, List<String> list) {
    	//格子数据获取
		Iterator<String> keys = cells.keySet().iterator();
		// Row keys and column keys are zero-based indexes. They are shifted by one to build names
		// such as the one for row key "0".
		Map<String,Object> cellValues=new HashMap<>();
		while (keys.hasNext()) {
			String key = keys.next();
			// 过滤非下标关键字
    		if("cells".equals(key) || "isDrag".equals(key) || "len".equals(key)) {continue;}
			//格子x行y列
			Integer rowNum = Integer.parseInt(key)+1;
			//格子对象信息
			JSONObject rowObject = cells.getJSONObject(key);
			//列信息（补齐的空行没有 cells）
			JSONObject rowCells = rowObject == null ? null : rowObject.getJSONObject("cells");
			if (rowCells == null) {
				continue;
			}
			for (String colKey : rowCells.keySet()) {
				//格子列
				Integer colNum = Integer.valueOf(colKey);
				// Column "-1" is parsed above but then skipped.
				if("-1".equals(colKey)) {
					continue;
				}
				//格子列字母信息
				String colName = ExcelColumn.toColumnName(colNum+1);
				//获取格子信息列字段
				JSONObject cell = rowCells.getJSONObject(colKey);
			    Object text = cell == null ? null : cell.get("text");
			    String colRow = colName+rowNum;
			    // Keeps only cells named in the list whose trimmed text reads as a number. Empty
			    // or text cells are left out of the map.
			    if(list.contains(colRow) && text != null && ExpressUtil.isNumber(text.toString().trim())) {
			    	cellValues.put(colRow, new BigDecimal(text.toString()));
			    }
			}
		}
		return cellValues;
	}
	
	/**
	 * 解析公式参数中的单元格
	 * 描述：type 1是范围（A1:C3）  2是逗号相隔（A1,B3，其中也可有范围）  3是运算符运算公式（A1+B2*2）或单个单元格（A1）；
	 * list 为用到的单元格名，范围展开为其中每一个单元格
	 * @Title: parseRange
	 * @param range
	 * @return Map<String,Object>    
	 */
	public static Map<String, Object> parseRange(String range) {
		// The separators set the type in order of precedence: ':' gives 1, then ',' overrides it
		// with 2, then an operator or a lone cell name overrides both with the operator type. An
		// empty string keeps type 0 and an empty list.
		int type = 0;
		Map<String, Object> map = new HashMap<>();
		List<String> list = new ArrayList<>();
		if(range.contains(":")) {
			type = 1;
		}
		if(range.contains(",")) {
			type = 2;
		}
		// Each comma-separated item is expanded, so "A1:A3,C1" lists A1, A2, A3, C1.
		if(type != 0) {
			for (String item : range.split(",")) {
				addCells(item.trim(), list);
			}
		}
		// On this path the list is rebuilt from the literal cell tokens in order of appearance.
		// Range endpoints here are not expanded, and repeated cells stay repeated.
		if(Pattern.compile(ReportConstants.OPERATOR_REGEX).matcher(range).find() || range.trim().matches("[A-Z]+[0-9]+")) {
			// 提取公式中的单元格坐标，如A1
			list.clear();
			Pattern p = Pattern.compile("[A-Z]+[0-9]+");    //正则表达式  
			Matcher m = p.matcher(range);   //操作的字符串  
			while(m.find()){  
			    list.add(m.group());
			}
			type = ReportConstants.FUNCTION_TYPE_OPERATOR;
		}
		map.put("type", type);
		map.put("list", list);
		return map;
	}

	/**
	 * 单元格（A1）或范围（A1:C3，逐列逐行展开）加入 list
	 */
	private static void addCells(String item, List<String> list) {
		// Only a single upper-case cell name or a two-cell range is accepted. Anything else, such
		// as lowercase letters or inner spaces, is silently ignored.
		Matcher m = Pattern.compile("^([A-Z]+)([0-9]+)(?::([A-Z]+)([0-9]+))?$").matcher(item);
		if (!m.find()) {
			return;
		}
		if (m.group(3) == null) {
			list.add(item);
			return;
		}
		// Ranges may be written in either order because min/max normalise them. Expansion is
		// column by column, so "B3:A1" yields A1, A2, A3, B1, B2, B3.
		int colStart = ExcelColumn.columnToNumber(m.group(1), m.group(1).length());
		int colEnd = ExcelColumn.columnToNumber(m.group(3), m.group(3).length());
		int rowStart = Integer.parseInt(m.group(2));
		int rowEnd = Integer.parseInt(m.group(4));
		for (int c = Math.min(colStart, colEnd); c <= Math.max(colStart, colEnd); c++) {
			for (int r = Math.min(rowStart, rowEnd); r <= Math.max(rowStart, rowEnd); r++) {
				list.add(ExcelColumn.toColumnName(c) + r);
			}
		}
	}
	/**
	 * splitOperators（分割所有的数字跟运算符）
	 * @Title: splitOperators
	 * @param range
	 * @param operators
	 * @return String    
	 */
	public static String splitOperators(String range,List<String> operators) {
		// Walks the text and, at each + - * /, records the operator and appends the part of range2
		// before it, then cuts range2 past it. At the last character the leftover is appended. For
		// example, "A1+B2*3" gives operators [+, *] and returns "A1,B2,3".
		StringBuilder ranges = new StringBuilder();
		String range2 = range;
        for (int i = 0; i < range.length(); i++) {
            //charAt方法返回指定索引处的字符
            char c = range.charAt(i);
            String rangeChar = String.valueOf(c);
            if("+".equals(rangeChar)) {
            	operators.add(rangeChar);
            	rangeChar = range2.substring(0,range2.indexOf(c));
            	range2 =range2.substring(range2.indexOf(c)+1);
            	ranges.append(rangeChar).append(",");
            }else if("-".equals(rangeChar)){
            	operators.add(rangeChar);
            	rangeChar = range2.substring(0,range2.indexOf(c));
            	range2 =range2.substring(range2.indexOf(c)+1);
            	ranges.append(rangeChar).append(",");
            }else if("*".equals(rangeChar)){
            	operators.add(rangeChar);
            	rangeChar = range2.substring(0,range2.indexOf(c));
            	range2 =range2.substring(range2.indexOf(c)+1);
            	ranges.append(rangeChar).append(",");
            }else {
            	if("/".equals(rangeChar)){
            		operators.add(rangeChar);
            		rangeChar = range2.substring(0,range2.indexOf(c));
            		range2 =range2.substring(range2.indexOf(c)+1);
            		ranges.append(rangeChar).append(",");
            	}
            	if(i == range.length()-1) {
            		ranges.append(range2); //添加最后字符
            	}
            }
        }
        return ranges.toString();
	}
	
	/**
	 * matchesPattern(正则表达式验证)
	 * @Title: matchesPattern
	 * @param pattern
	 * @param input
	 * @return boolean    
	 */
	public static boolean matchesPattern(String pattern, String input) {
		// The whole input must match, not just part of it. A null input is tested as the text
		// "null".
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(String.valueOf(input));
		return m.matches();
	}

	/**
	 * 判断公式仅由单元格坐标、数字、四则运算符及括号组成
	 */
	private static boolean isArithmeticExpression(String exprs) {
		// Cell names are removed and only digits, dots, arithmetic operators, parentheses and
		// spaces may remain. For example, "A1*2+(B1-3)%2" passes and "A1>B1" fails; an empty
		// string also passes.
		String rest = exprs.replaceAll("[A-Z]+[0-9]+", "");
		return rest.matches("[0-9.+\\-*/%()\\s]*");
	}
	
	
	/**
	 * 结果文本：数值如 111 而非 111.0（见 ExpressUtil.toPlainText）
	 */
	private static String toText(Object value) {
		// Numbers pass through BigDecimal of their string form so that toPlainText can format
		// them. Other values use their string form.
		if (value == null) {
			return "";
		}
		return value instanceof Number ? ExpressUtil.toPlainText(new BigDecimal(value.toString())) : String.valueOf(value);
	}

	/**
	 * 函数参数（单元格数值的 list）转 BigDecimal 列表
	 */
	private static List<BigDecimal> toDecimals(Object arg1Value) {
		// A non-list argument gives an empty list, and null elements are skipped.
		List<BigDecimal> values = new ArrayList<>();
		if (arg1Value instanceof List) {
			for (Object value : (List<?>) arg1Value) {
				if (value != null) {
					values.add(new BigDecimal(value.toString()));
				}
			}
		}
		return values;
	}

	/**
	 * AviatorEvaluator - 辅助函数 SUM 
	 */
	public static class SumFunction extends AbstractFunction {
	    @Override
	    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
	        // An empty list sums to 0.
	        BigDecimal number = BigDecimal.ZERO;
	        for (BigDecimal value : toDecimals(arg1.getValue(env))) {
	        	number = number.add(value);
	        }
	        return new AviatorString(toText(number));
	    }

	    /**
	     * Must equal the function name used in the expression "sum(list)" above; the same holds
	     * for the other getName methods.
	     */
	    public String getName() {
	        return "sum";
	    }
	}
	/**
	 * AviatorEvaluator - 辅助函数 AVERAGE（没有数值时为空）
	 */
	public static class AverageFunction extends AbstractFunction {
	    @Override
	    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
	        List<BigDecimal> values = toDecimals(arg1.getValue(env));
	        if (values.isEmpty()) {
	        	return new AviatorString("");
	        }
	        BigDecimal number = BigDecimal.ZERO;
	        for (BigDecimal value : values) {
	        	number = number.add(value);
	        }
	        // DECIMAL64 rounds to 16 significant digits. This lets 10/3 give 3.333333333333333
	        // instead of throwing on a non-terminating quotient.
	        return new AviatorString(toText(number.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64)));
	    }

	    public String getName() {
	        return "average";
	    }
	}
	/**
	 * AviatorEvaluator - 辅助函数 Max（没有数值时为 0）
	 */
	public static class MaxFunction extends AbstractFunction {
	    @Override
	    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
	        // Starting from null rather than zero keeps all-negative input correct: [-5, -2] gives
	        // -2. An empty list gives 0.
	        BigDecimal number = null;
	        for (BigDecimal value : toDecimals(arg1.getValue(env))) {
	        	number = number == null ? value : number.max(value);
	        }
	        return new AviatorString(toText(number == null ? BigDecimal.ZERO : number));
	    }

	    public String getName() {
	        return "max";
	    }
	}
	/**
	 * AviatorEvaluator - 辅助函数 Min（没有数值时为 0）
	 */
	public static class MinFunction extends AbstractFunction {
	    @Override
	    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
	        // As in max, null start lets all-positive input such as [2, 5] give 2; an empty list
	        // gives 0.
	        BigDecimal number = null;
	        for (BigDecimal value : toDecimals(arg1.getValue(env))) {
	        	number = number == null ? value : number.min(value);
	        }
	        return new AviatorString(toText(number == null ? BigDecimal.ZERO : number));
	    }

	    public String getName() {
	        return "min";
	    }
	}
	/**
	 * AviatorEvaluator - 辅助函数 Custom自定义函数公式 
	 */
	public static class CustomFunction extends AbstractFunction {
		@Override
		public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
			// Expects a list of numbers and a list of operators and interleaves them, with k
			// lagging one behind so the first value has no operator. For example, [1.0, 2.0, 3.0]
			// with [+, *] builds "1.0+2.0*3.0", which evaluates to 7.0. If either argument is not
			// a list, the result stays "0.0".
			Object arg1Value = arg1.getValue(env);
			Object arg2Value = arg2.getValue(env);
			Class<?> clazz1 = arg1Value.getClass();
			Class<?> clazz2 = arg2Value.getClass();
			float number = 0;
			String expression = "";
			if(List.class.isAssignableFrom(clazz1) && List.class.isAssignableFrom(clazz2)) {
				List<Double> valueList = (List<Double>) arg1Value;
				List<String> operatorList = (List<String>) arg2Value;
				int k = -1;
				for(int i=0;i<valueList.size();i++) {
					Double value = valueList.get(i);
					String oper = "";
					if(k <= operatorList.size()) {
						if(k > -1) {
							oper = operatorList.get(k);
						}
					}
					expression = expression+oper+value;
					k = k+1;
				}
				number = ((Double)AviatorEvaluator.execute(expression)).floatValue();
			}
			return new AviatorString(String.valueOf(number));
		}

		public String getName() {
			return "custom";
		}
	}
	
}
