/*
 * Response envelope. success and error500 set the message, code and flag together and return this,
 * so calls can be chained; the static factories build on them.
 */
package org.jeecg.modules.jmreport.common.vo;

import lombok.Data;

/**
 * 接口返回数据格式
 */
@Data
public class Result<T> {
    /**
     * A new Result starts unsuccessful, with code 0 and an empty message, until success or
     * error500 is called.
     */
    private boolean success = false;
    private String message = "";
    private Integer code = 0;
    private T result;

    public Result<T> success(String message) {
        this.message = message;
        this.code = 200;
        this.success = true;
        return this;
    }

    public Result<T> error500(String message) {
        this.message = message;
        this.code = 500;
        this.success = false;
        return this;
    }

    public static <T> Result<T> OK(T data) {
        Result<T> r = new Result<T>();
        r.setResult(data);
        return r.success("");
    }

    public static Result<Object> ok(String msg) {
        return new Result<Object>().success(msg);
    }

    public static Result<Object> error(String msg) {
        return new Result<Object>().error500(msg);
    }
}
