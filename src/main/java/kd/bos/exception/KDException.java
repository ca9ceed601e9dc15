/*
 * Runtime exception whose message is the code and the text joined by ": ", for example
 * "bos.govRequestTimeout: Request timed out".
 */
package kd.bos.exception;

/**
 * 带错误码的运行时异常
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode) {
        this(errorCode, null);
    }

    public KDException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.getCode() + ": " + errorCode.getMessage(), cause);
    }
}
