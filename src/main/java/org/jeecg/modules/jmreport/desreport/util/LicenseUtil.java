/*
 * Supplies fixed names for finding the license (config file name, classpath bundle name, property
 * key) and its mismatch message; getDecryptKey returns null and decryptLicense always throws
 * UnsupportedOperationException.
 */
package org.jeecg.modules.jmreport.desreport.util;

/**
 * 授权文件的位置与读取。本程序不带授权文件与密钥，也不带解码：decryptLicense 总是失败。
 */
public class LicenseUtil {

    /** config 目录下的授权文件名 */
    public static String getConfigFileName() {
        return "jmreport-license.properties";
    }

    /** classpath 中授权文件的 ResourceBundle 名 */
    public static String getBundleName() {
        return "jmreport-license";
    }

    /** 授权文件中授权码的键 */
    public static String getLicenseKey() {
        return "license";
    }

    /** 授权码的密钥：本程序没有 */
    public static String getDecryptKey() {
        return null;
    }

    /**
     * Message prefix that ends in a colon, so a machine code can be appended after it.
     */
    public static String getMismatchMessage() {
        return "授权与本机不符，本机编码：";
    }

    /** 本程序不能解码授权码 */
    public static byte[] decryptLicense(String key, String license) {
        throw new UnsupportedOperationException("授权码无法解码");
    }
}
