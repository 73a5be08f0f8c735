// Stand-in for the old Dropbox SDK (com.dropbox.client2.exception): any failed Dropbox call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    private static final long serialVersionUID = 1L;

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
