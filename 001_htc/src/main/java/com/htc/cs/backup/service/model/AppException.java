package com.htc.cs.backup.service.model;

/**
 * Root of the app's failures: the backup service, storage, version and configuration exceptions all
 * extend it, so callers can catch the specific ones first and the rest here. Unchecked, as the code
 * throws them from methods that declare nothing.
 */
public class AppException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
