package com.htc.cs.rest.exception;

/**
 * Thrown to indicate that the request should be retried.
 */
public class RetryRequestException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown from methods that declare no exceptions.
     */
    private static final long serialVersionUID = 344120964572604995L;

    public RetryRequestException() {
        super();
    }

    public RetryRequestException(String message) {
        super(message);
    }

    public RetryRequestException(String message, Throwable cause) {
        super(message, cause);
    }

}
