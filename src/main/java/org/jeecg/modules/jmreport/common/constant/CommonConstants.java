/*
 * Holds the two del_flag values and the four aggregate formula prefixes, each written with its
 * leading '=' and opening parenthesis.
 */
package org.jeecg.modules.jmreport.common.constant;

public interface CommonConstants {
    /** del_flag: 0 正常 */
    Integer DEL_FLAG_NORMAL = 0;
    /** del_flag: 1 已删除 */
    Integer DEL_FLAG_DELETED = 1;
    /** 导出时按公式计算的单元格：FunctionAnalysisUtils.evaluateFormula 所算的函数 */
    String[] FORMULA_FUNCTIONS = {"=SUM(", "=AVERAGE(", "=MAX(", "=MIN("};
}
