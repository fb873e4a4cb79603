package org.jeecg.modules.jmreport.common.constant;

public interface CommonConstants {
    /** del_flag: 0 正常 */
    Integer DEL_FLAG_NORMAL = 0;
    /** del_flag: 1 已删除 */
    Integer DEL_FLAG_DELETED = 1;
}
