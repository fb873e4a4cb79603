/*
 * Returns the same machine code as HardwareUtil.getCpuId by delegating to it.
 */
package org.jeecg.modules.jmreport.desreport.util;

/**
 * 本机编码，与 HardwareUtil 相同
 */
public class SystemInfoUtil {

    public static String getSystemId() {
        return HardwareUtil.getCpuId();
    }
}
