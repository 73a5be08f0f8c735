// Stand-in for Google Play services auth (com.google.android.gms.auth): a token could not be handed out.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public GoogleAuthException(String message) {
        super(message);
    }
}
