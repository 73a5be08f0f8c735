package com.htc.cs.backup.service.model;

import android.content.Intent;

/**
 * App-level form of AuthenticatorNeedsUserAttentionException: the authenticator returned an intent
 * instead of a token, and the caller starts that intent to get user input. It is an authentication
 * failure that the user can resolve, so it passes where AppAuthenticationFailedException is declared.
 */
public class AppAuthenticatorNeedsUserAttentionException extends AppAuthenticationFailedException {
    private static final long serialVersionUID = 1L;

    private Intent authenticatorActivityIntent;

    public AppAuthenticatorNeedsUserAttentionException(Intent authenticatorActivityIntent, String detailMessage) {
        super(detailMessage);
        this.authenticatorActivityIntent = authenticatorActivityIntent;
    }

    /**
     * Null if the exception was built with a null intent.
     */
    public Intent getAuthenticatorActivityIntent() {
        return this.authenticatorActivityIntent;
    }
}
