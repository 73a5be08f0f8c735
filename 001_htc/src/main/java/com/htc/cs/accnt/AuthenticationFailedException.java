package com.htc.cs.accnt;

/**
 * Thrown when an account exists but no usable auth token could be obtained for it.
 */
public class AuthenticationFailedException extends AuthenticationException {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException() {
        super();
    }

    public AuthenticationFailedException(String detailMessage) {
        super(detailMessage);
    }

    public AuthenticationFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AuthenticationFailedException(Throwable throwable) {
        super(throwable);
    }
}
