package com.htc.cs.accnt;

import com.htc.cs.exception.FrameworkException;

/**
 * Base of the account failures met while getting an auth token for a request. The resource proxies
 * recognise it among framework errors and hand it to onAuthenticationException.
 */
public class AuthenticationException extends FrameworkException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String detailMessage) {
        super(detailMessage);
    }

    public AuthenticationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AuthenticationException(Throwable throwable) {
        super(throwable);
    }
}
