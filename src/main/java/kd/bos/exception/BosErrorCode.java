/*
 * Holds the error code for a request ended because it timed out.
 */
package kd.bos.exception;

/**
 * BOS错误码
 */
public class BosErrorCode {

    public static final ErrorCode govRequestTimeout = new ErrorCode("bos.govRequestTimeout", "Request timed out");
}
