/*
 * Immutable pair of a code and its text; KDException joins the two as its message.
 */
package kd.bos.exception;

/**
 * 错误码及其提示信息
 */
public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
