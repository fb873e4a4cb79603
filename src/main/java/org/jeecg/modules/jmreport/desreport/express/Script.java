/*
 * Holds one formula cell through ExpressHandler's passes: its position and source text, the env of
 * values and settings read during execution, format and color settings, and the computed val and
 * formatted content together with the resolve flag.
 */
package org.jeecg.modules.jmreport.desreport.express;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 单元格表达式模型
 */
@Data
public class Script {

	/**
	 * 表达式字符串
	 */
	private String text;

	/**
	 * 解析后的表达式
	 */
	private String expression;

	/**
	 * 表达式是否文件
	 */
	private boolean isFile;
	/**
	 * el环境参数
	 */
	private Map<String, Object> env;
	/**
	 * 小数位数设定
	 */
	private Integer decimalPlaces;
	/**
	 * 数字格式化
	 */
	private String format;
	/**
	 * 是否需要执行数字格式化
	 */
	private boolean isNumberFormat;
	/**
	 * 应用了格式化的表达式计算结果
	 */
	private String content;
	/**
	 * 原始的表达式计算结果
	 */
	private Object val;
	/**
	 * 行索引
	 */
	private String row;
	/**
	 * 列索引
	 */
	private String col;
	/**
	 * 是否已初始化数据
	 */
	private boolean init;
	/**
	 * 是否已执行计算
	 */
	private boolean resolve;
	/**
	 * 行号计数的键
	 */
	private String rowNumKey;
	/**
	 * 文字颜色
	 */
	private String color;
	/**
	 * 背景色
	 */
	private String background;
	/**
	 * 设定样式的传递规则
	 */
	private String styleLevel;

	/**
	 * 参数是否作为数值型使用
	 */
	private boolean argIsNumber;

	public Script() {

	}

	/**
	 * @param text
	 */
	public Script(String row, String col, String text) {
		this.row = row;
		this.col = col;
		this.text = text;
		// Starts unresolved with an empty env, and argIsNumber false means references are read as
		// text until changed.
		this.init = false;
		this.resolve = false;
		this.env = new HashMap<String, Object>();
		this.argIsNumber = false;
	}

	/**
	 * 配置数显格式
	 *
	 * @param style
	 */
	public void applyFormat(JSONObject style) {
		// A null style or one without "format" leaves format and isNumberFormat unchanged;
		// isNumberFormat is true only for "number".
		if ((style != null) && (style.containsKey("format"))) {
			this.format = style.getString("format");
			this.isNumberFormat = ("number".equals(this.format));
		}
	}

	/**
	 * 设定小数精度
	 *
	 * @param decimalScale
	 */
	public void addDecimalScale(Integer decimalScale) {
		// A null scale leaves decimal_scale absent from env.
		if (decimalScale != null) {
			this.env.put("decimal_scale", decimalScale);
		}
	}

}
