package com.htc.cs.backup.service.model;

/**
 * App-level form of HtcAccountUnavailableException: no account is available to make an
 * authenticated request.
 */
public class AppAccountUnavailableException extends AppException {
    private static final long serialVersionUID = 1L;

    public AppAccountUnavailableException(String message) {
        super(message);
    }
}
