/*
 * Forwards each call to the matching LicenseUtil method, so both classes use the same file,
 * bundle, key and message; decode therefore always throws.
 */
package org.jeecg.modules.jmreport.desreport.util;

/**
 * 授权文件的位置与读取，与 LicenseUtil 读同一授权文件；decode 总是失败。
 */
public class ResourceKeyUtil {

    public static String getConfigFileName() {
        return LicenseUtil.getConfigFileName();
    }

    public static String getBundleName() {
        return LicenseUtil.getBundleName();
    }

    public static String getBundleKey() {
        return LicenseUtil.getLicenseKey();
    }

    /**
     * Null, because LicenseUtil.getDecryptKey returns null.
     */
    public static String getDecodeKey() {
        return LicenseUtil.getDecryptKey();
    }

    public static String getTipPrefix() {
        return LicenseUtil.getMismatchMessage();
    }

    public static byte[] decode(String key, String text) {
        return LicenseUtil.decryptLicense(key, text);
    }
}
