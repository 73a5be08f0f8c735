package com.htc.cs.backup.service.model;

/**
 * The requested APK is not stored on the server.
 */
public class ApkNotOnServerException extends AppException {
    private static final long serialVersionUID = 1L;

    public ApkNotOnServerException() {
        super();
    }
}
