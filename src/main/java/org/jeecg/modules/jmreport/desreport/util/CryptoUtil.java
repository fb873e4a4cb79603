/*
 * Callers receive text exactly as passed; key plays no part in the result.
 */
package org.jeecg.modules.jmreport.desreport.util;

/**
 * 密文提示。本程序不带解码：密文原样返回。
 */
public class CryptoUtil {

    public static String decryptText(String text, String key) {
        return text;
    }
}
