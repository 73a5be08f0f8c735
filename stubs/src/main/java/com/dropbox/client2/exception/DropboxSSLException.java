// Stand-in for the old Dropbox SDK (com.dropbox.client2.exception): the secure connection to Dropbox failed.
package com.dropbox.client2.exception;

public class DropboxSSLException extends DropboxException {
    private static final long serialVersionUID = 1L;

    public DropboxSSLException(String message, Throwable cause) {
        super(message, cause);
    }
}
