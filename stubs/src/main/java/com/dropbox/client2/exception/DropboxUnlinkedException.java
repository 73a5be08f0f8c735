// Stand-in for the old Dropbox SDK (com.dropbox.client2.exception): the session has no access token, so the user must sign in again.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    private static final long serialVersionUID = 1L;

    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
