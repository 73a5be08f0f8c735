/*
 * Wraps Android's AccountManager for the HTC account as a process-wide singleton. The account type
 * comes from getAccountType, and each token request targets the single account that getAccount
 * finds. The Immediately variants block on the returned future through waitForAuthToken, which
 * turns the result bundle into a token string or throws. The plain, background and foreground
 * variants differ only in how the authenticator may reach the user: not at all, through a
 * notification, or through the given activity.
 */
package com.htc.cs.accnt;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.env.HtcWrapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtcAccountAdapter {
	private static final Logger LOGGER = LoggerFactory.getLogger(HtcAccountAdapter.class);
	private static final String HTC_ACCOUNT_TYPE = "com.htc.cs";
	private static final String DEFAULT_AUTHTOKEN_TYPE = "default";
	private static final String HTC_ACCOUNT_TYPE_OVERRIDE_KEY = "cs.accnt.htc_account_type";
	public static final String OPTIONS_KEY_TIMEOUT = "timeout";
	/**
	 * 15 000 ms; used whenever an options bundle has no "timeout" long.
	 */
	public static final Long DEFAULT_TIMEOUT_MS = 1000L * 15;

	/**
	 * Guarded by the class lock in get().
	 */
	private static HtcAccountAdapter sInstance = null;

	protected Context appContext;

	protected AccountManager accountManager;

	/**
	 * Keeps the application context rather than the caller's, so the singleton does not hold on to
	 * an activity.
	 */
	protected HtcAccountAdapter(Context context) {
		appContext = context.getApplicationContext();
		accountManager = AccountManager.get(context);
	}

	public static HtcAccountAdapter get(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context is null");
		// The null check runs outside the lock, and creation happens once under it. Later callers
		// receive that first instance whatever context they pass.
		synchronized (HtcAccountAdapter.class) {
			if (sInstance == null) {
				sInstance = new HtcAccountAdapter(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
		}
		return sInstance;
	}

	public boolean accountExists() {
		return accountExists(getAccountType());
	}

	public boolean accountExists(String accountType) {
		if (TextUtils.isEmpty(accountType))
			throw new IllegalArgumentException("No account type specified.");
		return (accountManager.getAccountsByType(accountType).length > 0);
	}

	public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType) {
		if (TextUtils.isEmpty(accountType))
			throw new IllegalArgumentException("No account name specified.");
		if (TextUtils.isEmpty(authTokenType))
			throw new IllegalArgumentException("No authToken type specified.");
		String accountName = getAccountType();
		Bundle options = new Bundle();
		return accountManager.addAccount(accountName, authTokenType, null, options, null, null, null);
	}

	public Account getAccount() {
		return getAccount(getAccountType());
	}

	public Account getAccount(String accountType) {
		Account[] accounts = getAccounts(accountType);
		// Zero accounts gives null, one gives that account, and two or more throw. Every token
		// request below goes through getAccount(), so each one assumes at most one account.
		if (accounts.length > 1)
			throw new IllegalStateException("More than one account of type [" + accountType + "] found!");

		return (accounts.length == 0 ? null : accounts[0]);
	}

	public String getAccountName() {
		return getAccountName(getAccountType());
	}

	public String getAccountName(String accountType) {
		Account account = getAccount(accountType);
		return (account == null ? null : account.name);
	}

	public String getAccountType() {
		// Passes the override key and "com.htc.cs" as the default to HtcWrapper.getSystemProperty.
		// All no-argument lookups and invalidateAuthToken use the type it returns.
		return HtcWrapper.getSystemProperty(HTC_ACCOUNT_TYPE_OVERRIDE_KEY, HTC_ACCOUNT_TYPE);
	}

	public Account[] getAccounts(String accountType) {
		if (TextUtils.isEmpty(accountType))
			throw new IllegalArgumentException("No account type specified.");
		return accountManager.getAccountsByType(accountType);
	}

	public AccountManagerFuture<Bundle> getAuthToken() {
		return getAuthToken(getDefaultAuthTokenType());
	}

	public AccountManagerFuture<Bundle> getAuthToken(String authTokenType) {
		if (TextUtils.isEmpty(authTokenType))
			throw new IllegalArgumentException("No authToken type specified.");
		AccountManagerFuture<Bundle> future = null;
		Bundle options = new Bundle();
		// notifyAuthFailure is false, so when the user must act, the result carries an
		// authenticator intent instead of a notification being posted.
		future = accountManager.getAuthToken(getAccount(), authTokenType, options, false, null, null);
		return future;
	}

	public String getAuthTokenImmediately() {
		return getAuthTokenImmediately(null, null);
	}

	public String getAuthTokenImmediately(String authTokenType, Bundle options) {
		// A null type falls back to "default", but an empty string reaches getAuthToken and throws
		// IllegalArgumentException.
		if (null == authTokenType)
			authTokenType = getDefaultAuthTokenType();
		if (null == options)
			options = new Bundle();
		AccountManagerFuture<Bundle> future = null;
		future = this.getAuthToken(authTokenType);
		// Example: options holding a timeout of 5000 wait at most 5 s; without the key, the wait
		// is 15 000 ms.
		Long millis = options.getLong(OPTIONS_KEY_TIMEOUT, DEFAULT_TIMEOUT_MS);
		return waitForAuthToken(future, millis);
	}

	public AccountManagerFuture<Bundle> getAuthTokenInBackground(String authTokenType) {
		if (TextUtils.isEmpty(authTokenType))
			throw new IllegalArgumentException("No authToken type specified.");
		AccountManagerFuture<Bundle> future = null;
		Bundle options = new Bundle();
		// notifyAuthFailure is true: when the user must act, AccountManager adds a notification
		// prompting them.
		future = accountManager.getAuthToken(getAccount(), authTokenType, options, true, null, null);

		return future;
	}

	public String getAuthTokenInBackgroundImmediately() {
		return getAuthTokenInBackgroundImmediately(getDefaultAuthTokenType(), null);
	}

	public String getAuthTokenInBackgroundImmediately(String authTokenType, Bundle options) {
		if (TextUtils.isEmpty(authTokenType))
			throw new IllegalArgumentException("Empty authTokenType");
		if (null == options)
			options = new Bundle();
		AccountManagerFuture<Bundle> future = null;
		future = this.getAuthTokenInBackground(authTokenType);
		Long millis = options.getLong(OPTIONS_KEY_TIMEOUT, DEFAULT_TIMEOUT_MS);
		return waitForAuthToken(future, millis);
	}

	public AccountManagerFuture<Bundle> getAuthTokenInForeground(Activity activity, String authTokenType) {
		if (TextUtils.isEmpty(authTokenType))
			throw new IllegalArgumentException("No authToken type specified.");
		AccountManagerFuture<Bundle> future = null;
		Bundle options = new Bundle();
		// With an activity given, AccountManager starts any authenticator screen itself instead of
		// returning its intent.
		future = accountManager.getAuthToken(getAccount(), authTokenType, options, activity, null, null);
		return future;
	}

	public String getDefaultAuthTokenType() {
		return DEFAULT_AUTHTOKEN_TYPE;
	}

	public void invalidateAuthToken(String authToken) {
		accountManager.invalidateAuthToken(getAccountType(), authToken);
	}

	public String waitForAuthToken(AccountManagerFuture<Bundle> future, long millis) {
		try {
			// getResult blocks the calling thread for up to millis and should not be called on the
			// main thread. On timeout it throws OperationCanceledException, which becomes an
			// AuthenticationFailedException below.
			Bundle resultBundle = future.getResult(millis, TimeUnit.MILLISECONDS);
			if (resultBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				return resultBundle.getString(AccountManager.KEY_AUTHTOKEN);
			} else if (resultBundle.containsKey(AccountManager.KEY_INTENT)) {
				Intent intent = (Intent) resultBundle.getParcelable(AccountManager.KEY_INTENT);
				// The authenticator needs user input; hand its activity intent to the caller
				throw new AuthenticatorNeedsUserAttentionException(intent);
			} else {
				// A token wins over an intent when both are present; only a bundle with neither
				// reaches this branch. These exceptions are unchecked, since the method declares
				// no throws.
				throw new AuthenticationFailedException("Neither an authToken or authenticator activity Intent was present in result bundle.");
			}
		} catch (OperationCanceledException | AuthenticatorException | IOException e) {
			throw new AuthenticationFailedException(e);
		}
	}
}
