package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.common.drawing.CellImageUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionAnalysisUtils {
	private static final Logger LOG = LoggerFactory.getLogger(FunctionAnalysisUtils.class);
	/**
	 * 计算函数公式
	 */
    public static String evaluateFormula(Object text,JSONObject cells) {
    	String expr = "";
        if (ValueUtils.isNotEmpty(text)) {
        	String exprs = text.toString();
        	//excel函数计算SUM
        	if(exprs.contains("=SUM")) {
        		exprs = exprs.replaceAll("=SUM","");
        		exprs = exprs.replace("(", "");
        		exprs = exprs.replace(")", "");
        		expr = evaluateFunction("=SUM",exprs,cells);
        	}
        	//excel函数计算AVERAGE
        	if(exprs.contains("=AVERAGE")) {
        		exprs = exprs.replaceAll("=AVERAGE","");
        		exprs = exprs.replace("(", "");
        		exprs = exprs.replace(")", "");
        		expr = evaluateFunction("=AVERAGE",exprs,cells);
        	}
        	//excel函数计算MAX
        	if(exprs.contains("=MAX")) {
        		exprs = exprs.replaceAll("=MAX","");
        		exprs = exprs.replace("(", "");
        		exprs = exprs.replace(")", "");
        		expr = evaluateFunction("=MAX",exprs,cells);
        	}
        	//excel函数计算MIN
        	if(exprs.contains("=MIN")) {
        		exprs = exprs.replaceAll("=MIN","");
        		exprs = exprs.replace("(", "");
        		exprs = exprs.replace(")", "");
        		expr = evaluateFunction("=MIN",exprs,cells);
        	}
        	//自定义函数计算公式
        	if(exprs.contains("=")){
        		exprs = exprs.replaceAll("=","");
        		expr = evaluateFunction("=",exprs,cells);
        	}
        }
        return expr;
    }
    /**
     * 执行函数公式计算
     */
    public static String evaluateFunction(String functionName,String exprs,JSONObject cells) {
    	//存放AviatorEvaluator参数
    	Map<String, Object> env = new HashMap<>();
    	Map<String, Object> rangeParse = parseRange(exprs);
    	if(null != rangeParse && rangeParse.size() > 0) {
    		int type = Integer.valueOf(String.valueOf(rangeParse.get("type")));
    		String row = String.valueOf(rangeParse.get("row"));
    		String col = String.valueOf(rangeParse.get("col"));
    		@SuppressWarnings("unchecked")
			List<String> list = (List<String>) rangeParse.get("list");
    		List<Double> listVal = new ArrayList<>();
    		//范围计算
    		if(ReportConstants.FUNCTION_TYPE_RANGE.intValue() == type) {
    			collectRangeValues(row,col,cells,listVal);
    		}
    		//逗号分割多组单独格子范围
    		if(ReportConstants.FUNCTION_TYPE_LIST.intValue() == type) {
    			collectListValues(row,col,cells,listVal);
    		}
    		Map<String, Object> map = new HashMap<>();
    		//运算符公式计算
    		if(ReportConstants.FUNCTION_TYPE_OPERATOR.intValue() == type) {
    			map = collectCellValues(cells,list);
    		}
    		//求和
    		if("=SUM".equals(functionName)) {
    			AviatorEvaluator.addFunction(new SumFunction());
    			env.put("list", listVal);  //map主要放公式计算用到的单元格数值
    			return (String) AviatorEvaluator.execute("sum(list)", env);
    		}
    		//平均值
    		if("=AVERAGE".equals(functionName)) {
    			AviatorEvaluator.addFunction(new AverageFunction());
    			env.put("list", listVal);  //map主要放公式计算用到的单元格数值
    			return (String) AviatorEvaluator.execute("average(list)", env);
    		}
    		//最大值
    		if("=MAX".equals(functionName)) {
    			AviatorEvaluator.addFunction(new MaxFunction());
    			env.put("list", listVal);  //map主要放公式计算用到的单元格数值
    			return (String) AviatorEvaluator.execute("max(list)", env);
    		}
    		//最小值
    		if("=MIN".equals(functionName)) {
    			AviatorEvaluator.addFunction(new MinFunction());
    			env.put("list", listVal);  //map主要放公式计算用到的单元格数值
    			return (String) AviatorEvaluator.execute("min(list)", env);
    		}
    		//自定义运算符公式
    		if("=".equals(functionName)) {
    			if(null != map && map.size() > 0 && isArithmeticExpression(exprs)) {
    				return String.valueOf(AviatorEvaluator.execute(exprs, map));
    			}else {
    				return exprs;
    			}
    		}
    	}
    	
		return null;
    }
    /**
     * collectCellValues（收集格子数值，运算符计算使用格子数值）
     * @Title: collectCellValues
     * @param cells
     * @param list
     * @return Map<String,Object>    
     */
    private static Map<String, Object> collectCellValues(JSONObject cells, List<String> list) {
    	//格子数据获取
		Iterator<String> keys = cells.keySet().iterator();
		Map<String,Object> mapVal=new HashMap<>();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			// 过滤非下标关键字
    		if("cells".equals(key) || "isDrag".equals(key) || "len".equals(key)) {continue;}
			//格子x行y列
			Integer ccolRow = Integer.parseInt(key)+1;
			//格子对象信息
			JSONObject cll = cells.getJSONObject(key);
			//列信息
			JSONObject ccl = cll.getJSONObject("cells");
			for (String ckey : ccl.keySet()) {
				//格子列
				Integer colNum = Integer.valueOf(ckey);
				if("-1".equals(ckey)) {
					continue;
				}
				//格子列字母信息
				String colNm = ExcelColumn.toColumnName(colNum+1);
				//获取格子信息列字段
				JSONObject ccc = ccl.getJSONObject(ckey);
			    Object text = ccc.get("text");
			    String colRow = colNm+ccolRow;
			    for(int i=0;i<list.size();i++) {
			    	String idx = list.get(i);
			    	if(idx.equals(colRow)) {
			    		if(ValueUtils.isNotEmpty(text)
			    			&& matchesPattern("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$", String.valueOf(text))) {
			    			mapVal.put(idx, Double.valueOf(text.toString()));
			    			break;
			    		}
			    	}
			    }
			}
		}
		return mapVal;
	}
	/**
	 * collectRangeValues（收集范围数据）
	 * 描述：参数1:3(横向计算) ，A:C(纵向计算) 
	 * @Title: collectRangeValues
	 * @param row
	 * @param col
	 * @param cells
	 * @param listVal   
	 */
	public static void collectRangeValues(String row, String col, JSONObject cells, List<Double> listVal) {
		String[] rows = row.split(",");
		String[] cols = col.split(",");
		if(rows.length > 1) { //行计算
			String str1 = (String)rows[0];
			String str2 = (String)rows[1];
			for(int i=(Integer.parseInt(str1)-1);i<Integer.parseInt(str2);i++) {
				JSONObject col1 = cells.getJSONObject(String.valueOf(i));
				if(null != col1) {
					JSONObject c2 = col1.getJSONObject("cells");
					for(int j=0;j<cols.length;j++) {
						JSONObject c3 = c2.getJSONObject(String.valueOf(Integer.parseInt(cols[j])-1));
						Object text2 = c3.get("text");
						if(ValueUtils.isNotEmpty(text2)
								&& matchesPattern("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$", String.valueOf(text2))) {
							listVal.add(Double.valueOf(text2.toString()));
						}
					}
				}
			}
		}else if(cols.length > 1) { //列计算
			String str1 = (String)cols[0];
			String str2 = (String)cols[1];
			for(int i=0;i<rows.length;i++) {
				JSONObject col1 = cells.getJSONObject(String.valueOf(Integer.parseInt(rows[i])-1));
				if(null != col1) {
					JSONObject c2 = col1.getJSONObject("cells");
					for(int j=(Integer.parseInt(str1)-1);j<Integer.parseInt(str2);j++) {
						JSONObject c3 = c2.getJSONObject(String.valueOf(j));
						Object text2 = c3.get("text");
						if(ValueUtils.isNotEmpty(text2)
								&& matchesPattern("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$", String.valueOf(text2))) {
							listVal.add(Double.valueOf(text2.toString()));
						}
					}
				}
			}
		}
	}
	/**
	 * collectListValues（批量单元格公式使用，使用逗号分割的单元格中的数据进行计算）
	 * 描述：参数1,2,3(横向计算) ，A,B,C(纵向计算) 
	 * @Title: collectListValues
	 * @param row
	 * @param col
	 * @param cells
	 * @param listVal   
	 */
	public static void collectListValues(String row, String col, JSONObject cells, List<Double> listVal) {
		String[] rows = row.split(",");
		String[] cols = col.split(",");
			for(int i=0;i<rows.length;i++) {
				JSONObject col1 = cells.getJSONObject(String.valueOf(Integer.parseInt(rows[i])-1));
				if(null != col1) {
					JSONObject c2 = col1.getJSONObject("cells");
					for(int j=0;j<cols.length;j++) {
						JSONObject c3 = c2.getJSONObject(String.valueOf(Integer.parseInt(cols[j])-1));
						Object text2 = c3.get("text");
						if(ValueUtils.isNotEmpty(text2)
								&& matchesPattern("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$", String.valueOf(text2))) {
							listVal.add(Double.valueOf(text2.toString()));
						}
					}
				}
			}
	}
	
	/**
	 * 解析单元格范围,例如A:C(纵向的计算),1:3（横向计算）
	 * 描述：type 1是范围   2是单个逗号相隔  3是运算符运算公式
	 * @Title: parseRange
	 * @param range
	 * @return Map<String,Object>    
	 */
	public static Map<String, Object> parseRange(String range) {
		int type = 0;
		Map<String, Object> map = new HashMap<>();
		String[] strs=new String[]{};
		if(range.contains(":")) {
			strs = range.split(":");
			type = 1;
		}
		if(range.contains(",")) {
			strs = range.split(",");
			type = 2;
		}
		List<String> list = new ArrayList<>();
		if(CellImageUtil.countOccurrences(ReportConstants.OPERATOR_REGEX,range)) {
			// 提取公式中的单元格坐标，如A1
			Pattern p = Pattern.compile("[A-Z]+[0-9]+");    //正则表达式  
			Matcher m = p.matcher(range);   //操作的字符串  
			while(m.find()){  
			    list.add(m.group());
			}
			type = 3;
		}
		
		StringBuilder rows=new StringBuilder(); //行集合
		StringBuilder cols=new StringBuilder(); //列集合
		StringBuilder col2=new StringBuilder();
		StringBuilder row2=new StringBuilder();
		for(int i=0;i<strs.length;i++) {
			//col
			String cs1 = (String)strs[i];
			String cs2 = strs[i];
			String coln = cs1.replaceAll("[^a-zA-Z].*", "");  //列
			if(!col2.toString().contains(coln)) {
				//列字母转列序号
				String c1 = ExcelColumn.toColumnIndex(coln, coln.length());
				cols.append(c1).append(",");
			}
			String rown = cs1.replaceAll("[^0-9]", "");  //行
			if(!row2.toString().contains(rown)) {
				rows.append(rown).append(",");
			}
			col2.append(cs2).append(",");
			row2.append(rown).append(",");
			
			
		}
		map.put("type", type);
		map.put("row", rows.toString());
		map.put("col", cols.toString());
		map.put("list", list);
		return map;
	}
	/**
	 * splitOperators（分割所有的数字跟运算符）
	 * @Title: splitOperators
	 * @param range
	 * @param operators
	 * @return String    
	 */
	public static String splitOperators(String range,List<String> operators) {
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
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(String.valueOf(input));
		return m.matches();
	}

	/**
	 * 判断公式仅由单元格坐标、数字、四则运算符及括号组成
	 */
	private static boolean isArithmeticExpression(String exprs) {
		String rest = exprs.replaceAll("[A-Z]+[0-9]+", "");
		return rest.matches("[0-9.+\\-*/%()\\s]*");
	}
	
	
	/**
	 * AviatorEvaluator - 辅助函数 SUM 
	 */
	public static class SumFunction extends AbstractFunction {
	    @Override
	    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
	        Object arg1Value = arg1.getValue(env);
	        Class<?> clazz = arg1Value.getClass();
	        float number = 0;
	        if(List.class.isAssignableFrom(clazz)) {
	        	for (Double value : (List<Double>) arg1Value) {
					number = number + Float.parseFloat(String.valueOf(value));
				}
	        }
	        
	        return new AviatorString(String.valueOf(number));
	    }

	    public String getName() {
	        return "sum";
	    }
	}
	/**
	 * AviatorEvaluator - 辅助函数 AVERAGE 
	 */
	public static class AverageFunction extends AbstractFunction {
	    @Override
	    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
	        Object arg1Value = arg1.getValue(env);
	        Class<?> clazz = arg1Value.getClass();
	        float number = 0;
	        if(List.class.isAssignableFrom(clazz)) {
	        	List<Double> list = (List<Double>)arg1Value;
	        	for (Double value : list) {
					number = number + Float.parseFloat(String.valueOf(value));
				}
	        	number = number/list.size();
	        }
	        return new AviatorString(String.valueOf(number));
	    }

	    public String getName() {
	        return "average";
	    }
	}
	/**
	 * AviatorEvaluator - 辅助函数 Max 
	 */
	public static class MaxFunction extends AbstractFunction {
	    @Override
	    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
	        Object arg1Value = arg1.getValue(env);
	        Class<?> clazz = arg1Value.getClass();
	        float number = 0;
	        if(List.class.isAssignableFrom(clazz)) {
	        	for (Double value : (List<Double>) arg1Value) {
					if(value > number) {
						number = Float.parseFloat(String.valueOf(value));
					}
				}
	        }
	        return new AviatorString(String.valueOf(number));
	    }

	    public String getName() {
	        return "max";
	    }
	}
	/**
	 * AviatorEvaluator - 辅助函数 Min 
	 */
	public static class MinFunction extends AbstractFunction {
	    @Override
	    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
	        Object arg1Value = arg1.getValue(env);
	        Class<?> clazz = arg1Value.getClass();
	        float number = 0;
	        if(List.class.isAssignableFrom(clazz)) {
	        	for (Double value : (List<Double>) arg1Value) {
	        		if(number == 0) {
	        			number = Float.parseFloat(String.valueOf(value));
	        		}
					if(value < number) {
						number = Float.parseFloat(String.valueOf(value));
					}
				}
	        }
	        return new AviatorString(String.valueOf(number));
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
