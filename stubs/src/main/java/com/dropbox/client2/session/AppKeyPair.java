// Stand-in for the old Dropbox SDK (com.dropbox.client2.session): the key and secret that name the app to Dropbox.
package com.dropbox.client2.session;

public class AppKeyPair {

    public final String key;

    public final String secret;

    public AppKeyPair(String key, String secret) {
        if (key == null || secret == null) {
            throw new IllegalArgumentException("key and secret must not be null");
        }
        this.key = key;
        this.secret = secret;
    }
}
