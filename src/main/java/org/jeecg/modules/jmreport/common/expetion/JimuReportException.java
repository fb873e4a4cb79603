/*
 * Unchecked report error carrying a message and an optional numeric code; the code stays null when
 * the message-only constructor is used.
 */
package org.jeecg.modules.jmreport.common.expetion;

/**
 * 报表业务异常
 */
public class JimuReportException extends RuntimeException {
    private Integer code;

    public JimuReportException(String message) {
        super(message);
    }

    public JimuReportException(int code, String message) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
