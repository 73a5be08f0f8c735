/*
 * Client resource that adds the account's auth key to outgoing requests according to an
 * AuthRequirement. setStdRequestHeaders adds the standard headers and then calls
 * maybeSetRequestAuthKey. With NONE it adds nothing; with OPTIONAL it adds the key only when an
 * account exists and its token is non-empty; with REQUIRED it throws when either is missing.
 * renewAuthKey invalidates the current token and applies a key to the current request again, so a
 * caller can resend the request.
 */
package com.htc.cs.rest.resource;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.accnt.AuthenticationFailedException;
import com.htc.cs.accnt.HtcAccountAdapter;
import com.htc.cs.accnt.HtcAccountUnavailableException;
import com.htc.cs.rest.AbstractDeviceComponent;
import com.htc.cs.rest.AuthRequirement;
import com.htc.cs.rest.DeviceComponent;

import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceClientResource extends DeviceClientResource {

	private final static Logger LOGGER = LoggerFactory
			.getLogger(ServiceClientResource.class);

	/**
	 * Defaults to OPTIONAL, so requests carry a key whenever an account with a token is available.
	 */
	private AuthRequirement authRequirement = AuthRequirement.OPTIONAL;

	/**
	 * A null value makes getAuthToken use the adapter's default token request; otherwise this type
	 * is passed.
	 */
	protected String authTokenType = null;

	protected HtcAccountAdapter accountAdapter;

	protected ServiceClientResource(Context context,
			AbstractDeviceComponent device, String relativeRef) {
		super(context, device, relativeRef);

		this.accountAdapter = HtcAccountAdapter.get(context);
	}

	protected ServiceClientResource(Context context, String relativeRef) {
		this(context, DeviceComponent.get(context), relativeRef);
	}

	private void maybeSetRequestAuthKey(Request request) {
		switch (authRequirement) {
		case NONE:
			break;
		// accountExists is checked first because getAuthToken throws when there is no account, and
		// OPTIONAL must not fail in that case.
		case OPTIONAL:
			if (accountAdapter.accountExists()) {
				String authKey = getAuthToken();
				if (!TextUtils.isEmpty(authKey)) {
					setRequestAuthKey(request, authKey);
				}
			}
			break;
		case REQUIRED:
			if (!accountAdapter.accountExists()) {
				throw new HtcAccountUnavailableException("An account of type [" + accountAdapter.getAccountType() + "] must be available to make the request.");
			}
			
			String authKey = getAuthToken();
			if (TextUtils.isEmpty(authKey)) {
				throw new AuthenticationFailedException("An account of type [" + accountAdapter.getAccountType() + "] is available but has an empty authToken.");
			}
			
			setRequestAuthKey(request, authKey);
			break;
		default:
			throw new IllegalStateException("Unknown AuthRequirement: "+authRequirement);
		}
	}

	/**
	 * The same key is written into two headers, X-HTC-AuthKey and AuthKey; an empty key is
	 * rejected here rather than sent.
	 */
	private void setRequestAuthKey(Request request, String authKey) {
		if (TextUtils.isEmpty(authKey)) {
			throw new IllegalArgumentException("Attempting to use an empty authKey");
		}
		
		ClientResourceUtils.setRequestHeader(request,
				"X-HTC-AuthKey", authKey);
		
		ClientResourceUtils.setRequestHeader(request,
				"AuthKey", authKey);
	}

	// override if you need to specify a particular token type
	protected String getAuthToken() {
		if (!accountAdapter.accountExists()) {
			throw new HtcAccountUnavailableException("An account of type [" + accountAdapter.getAccountType() + "] must be available to make the request.");
		}
		return authTokenType == null ? accountAdapter
				.getAuthTokenImmediately() : accountAdapter
				.getAuthTokenImmediately(authTokenType, null);
	}

	/**
	 * Fetches the current token first so that exactly that token is invalidated;
	 * maybeSetRequestAuthKey then fetches a token again and sets the headers on the current
	 * request.
	 */
	protected void renewAuthKey() {
		LOGGER.info("Renewing authkey");
		String invalidAuthKey = getAuthToken();
		LOGGER.info("Invalidating current authkey");
		accountAdapter.invalidateAuthToken(invalidAuthKey);

		maybeSetRequestAuthKey(getRequest());
	}

	public void setAuthRequirement(AuthRequirement authRequirement) {
		// A null argument is stored as NONE, so authRequirement is never null when
		// maybeSetRequestAuthKey switches on it.
		if (authRequirement == null) {
			authRequirement = AuthRequirement.NONE;
		}

		this.authRequirement = authRequirement;
	}

	public void setAuthTokenType(String authType) {
		this.authTokenType = authType;
	}

	@Override
	protected void setStdRequestHeaders(Request request) {
		super.setStdRequestHeaders(request);
		maybeSetRequestAuthKey(request);
	}
}
