// Stand-in for the old Dropbox SDK (com.dropbox.client2.session): the access token a signed-in session holds.
package com.dropbox.client2.session;

public class AccessTokenPair {

    public final String key;

    public final String secret;

    public AccessTokenPair(String key, String secret) {
        if (key == null || secret == null) {
            throw new IllegalArgumentException("key and secret must not be null");
        }
        this.key = key;
        this.secret = secret;
    }
}
