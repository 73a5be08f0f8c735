// Stand-in for the old Dropbox SDK (com.dropbox.client2.session): what DropboxAPI needs of a session.
package com.dropbox.client2.session;

public interface Session {

    /** APP_FOLDER confines the app to its own folder; DROPBOX reaches the whole store. */
    enum AccessType {
        APP_FOLDER, DROPBOX
    }

    AppKeyPair getAppKeyPair();

    AccessType getAccessType();

    /** True while the session holds an access token. */
    boolean isLinked();
}
