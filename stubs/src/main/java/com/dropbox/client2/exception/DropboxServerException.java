// Stand-in for the old Dropbox SDK (com.dropbox.client2.exception): the Dropbox store answered with an HTTP error status.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    private static final long serialVersionUID = 1L;

    /** The HTTP status, e.g. 404 for a missing path or 507 when the store is full. */
    public final int error;

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
    }
}
