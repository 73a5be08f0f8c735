// Stand-in for Google Play services auth (com.google.android.gms.auth): a token needs the user's action, started with getIntent().
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private static final long serialVersionUID = 1L;

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /**
     * The activity that lets the user resolve the problem; a copy, so callers cannot change it.
     */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
