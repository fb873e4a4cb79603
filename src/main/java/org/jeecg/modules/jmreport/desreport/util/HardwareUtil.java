/*
 * Returns a machine code: the trimmed contents of /etc/machine-id, falling back to the local host
 * name, and to an empty string when both lookups throw.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 本机编码
 */
public class HardwareUtil {

    /** 本机编码：/etc/machine-id，读不到时为主机名 */
    public static String getCpuId() {
        try {
            return new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (Exception ex) {
                return "";
            }
        }
    }
}
