package com.htc.cs.backup.service.model;

/**
 * App-level form of AuthenticationFailedException: the request could not be authenticated.
 */
public class AppAuthenticationFailedException extends AppException {
    private static final long serialVersionUID = 1L;

    public AppAuthenticationFailedException(String message) {
        super(message);
    }
}
