/*
 * Carries the authenticator's activity intent when a token cannot be issued without user input.
 * HtcAccountAdapter.waitForAuthToken throws it, and callers can start the intent from
 * getAuthenticatorActivityIntent() to let the user respond.
 */
package com.htc.cs.accnt;

import android.content.Intent;

public class AuthenticatorNeedsUserAttentionException extends
		AuthenticationException {
	private static final long serialVersionUID = -5428033928168485844L;
	private Intent authenticatorActivityIntent;

	public AuthenticatorNeedsUserAttentionException(Intent authenticatorActivityIntent) {
		super();
		this.authenticatorActivityIntent = authenticatorActivityIntent;
	}

	public AuthenticatorNeedsUserAttentionException(Intent authenticatorActivityIntent, String detailMessage) {
		super(detailMessage);
		this.authenticatorActivityIntent = authenticatorActivityIntent;
	}

	public Intent getAuthenticatorActivityIntent() {
		return this.authenticatorActivityIntent;
	}

}
