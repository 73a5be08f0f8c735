package com.htc.cs.backup.service.model;

/**
 * The APK file to upload is not present on the device.
 */
public class ApkNotOnDeviceException extends AppException {
    private static final long serialVersionUID = 1L;

    public ApkNotOnDeviceException(String message) {
        super(message);
    }
}
