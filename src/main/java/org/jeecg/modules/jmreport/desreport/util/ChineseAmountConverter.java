/*
 * Converts a decimal amount string into uppercase Chinese financial wording. The amount is scaled
 * to whole cents, and each digit is paired with a positional unit, right-aligned so that the last
 * digit always lands on 分. A run of zeros collapses to one 零, except at the 亿, 万 and 元 group
 * markers. A trailing 整 is added when no 分 digit was written, and 负 is prefixed for negatives.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.math.BigDecimal;

public class ChineseAmountConverter {
    private static final String CHINESE_UNITS = "万仟佰拾亿仟佰拾万仟佰拾元角分";
    private static final String CHINESE_DIGITS = "零壹贰叁肆伍陆柒捌玖";

    public static String toChineseAmount(String amount) {
        // 乘以100转换为分
        long cents = new BigDecimal(amount).multiply(new BigDecimal(100)).longValue();
        if (cents == 0) {
            return "零元整";
        }
        
        // 负数按绝对值转换，结果前加"负"
        String number = Math.abs(cents)+"";
        int index = 0;
        int amountLen = CHINESE_UNITS.length();
        // Right-aligns the digits under the 15-character unit table. For example, "12.34" becomes
        // 1234 cents, giving offset 15-4=11, so the digits map to 拾元角分 and the result is 壹拾贰元叁角肆分.
        // The cent count must therefore have at most 15 digits.
        int offset = amountLen-number.length();
        boolean zeroFlag = false;
        StringBuilder sb = new StringBuilder();
        while(index < number.length()) {
        	char n = number.charAt(index);
        	if(n == '0') {
        		zeroFlag = true;
        		// A zero at a group marker still writes the marker and drops the pending 零. For
        		// example, 100 cents gives 壹元, then 整.
        		if(CHINESE_UNITS.charAt(offset) == '亿' || CHINESE_UNITS.charAt(offset) == '万'
        			|| CHINESE_UNITS.charAt(offset) == '元') {
        			sb.append(CHINESE_UNITS.charAt(offset));
        			zeroFlag=false;
        		}
        	}else {
        		if(zeroFlag) {
        			sb.append("零");
            		zeroFlag=false;
        		}
        		sb.append(CHINESE_DIGITS.charAt(n - '0'));
        		sb.append(CHINESE_UNITS.charAt(offset));
        	}
        	index++;
        	offset++;
        }
        String str = sb.toString();
        if(!str.endsWith("分")) {
        	str = str+"整";
        }
        // 特殊情况处理：亿万相连时，删除万；万这一组全为零而其后直接是数字时，补"零"
        str = str.replaceAll("亿万([壹贰叁肆伍陆柒捌玖])", "亿零$1");
        str = str.replaceAll("亿万", "亿");
        if (cents < 0) {
        	str = "负" + str;
        }
        
        return str;
    }
}
