package com.htc.cn.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.IOException;

/**
 * Wraps AccountManager for one account type, always using the first account of that type and
 * keeping at most one receiver.
 */
public class AccountUtil {
	private String mAccountType;
	private Context mContext;
	private AccountManager mAccountManager = null;
	AcccountBroadcastReceiver mReceiver;

	/*
	 * Public api
	 */
	public AccountUtil(Context context, String accountType) {
		mContext = context;
		mAccountType = accountType;
		mAccountManager = AccountManager.get(mContext);
	}

	/**
	 * Add account. Synchronous
	 * @param activity: Calling activity
	 * @param options: Additional information passed to the authenticator
	 * @return boolean: false if the request was cancelled or failed
	 */
	public boolean addAccount(Activity activity, Bundle options) {
			boolean success;
		try {
			// getResult blocks until the authenticator finishes, so this must be called off the
			// main thread.
			AccountManagerFuture<Bundle> future = mAccountManager.addAccount(mAccountType, null, null, options, activity, null, null);
			@SuppressWarnings("unused")
			Bundle result = future.getResult();
			if(future.isCancelled())
				success = false;
			else
				success = true;
		} catch (OperationCanceledException | AuthenticatorException | IOException e) {
			success = false;
		}
		return success;
	}

	/**
	 * Get current login account
	 * @return String: Account name. (email address, id, etc)
	 */
	public String getAccountName() {
		String account = null;
		Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
		// With several accounts of the type the first returned is used; with none the result is
		// null.
		if (accounts.length > 0)
			account = accounts[0].name;
		return account;
	}
	
	/**
	 * get auth token
	 * @param activity: Calling activity, or null to request without prompting
	 * @param options: Additional information for retrieving auth token
	 * @param authTokenType: Type of auth token that client app is retrieving
	 * @return AuthToken
	 */
	public AuthToken getAuthToken(Activity activity, Bundle options, String authTokenType) {
		AuthToken token;
		try {
			Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
			if (accounts.length == 0) {
				token = null;
			}
			else
			{
				Account account = accounts[0];
				AccountManagerFuture<Bundle> future;
				// With an activity the framework can start the authenticator screen itself;
				// without one, a needed prompt comes back as KEY_INTENT.
				if(activity != null){
					future = mAccountManager.getAuthToken(account, authTokenType, options, activity, null, null);
				} else{
					future = mAccountManager.getAuthToken(account, authTokenType, options, false, null, null);
				}
				Bundle result = future.getResult();
				if(future.isCancelled()){
					token = null;
				} else {
					// Three outcomes: a token with account details, a token holding only an intent
					// the caller must start, or null.
					if (result.containsKey(AccountManager.KEY_AUTHTOKEN)){
						token = new AuthToken();
						token.email = result.getString(AccountConstants.USER_EMAIL);
						token.uid = result.getString(AccountManager.KEY_ACCOUNT_NAME);
						// Missing boolean keys read as false.
						token.isPrimary = result.getBoolean(AccountConstants.IS_PRIMARY);
						token.uidChanged = result.getBoolean(AccountConstants.UID_CHANGED);
						token.token = result.getString(AccountManager.KEY_AUTHTOKEN);
						token.expires = result.getString(AccountConstants.TOKEN_EXPIRES);
					} else if (result.containsKey(AccountManager.KEY_INTENT)) {
						token = new AuthToken();
						token.intent = (Intent) result.getParcelable(AccountManager.KEY_INTENT);
					} else {
						token = null;
					}
				}
			}
		} catch (OperationCanceledException | AuthenticatorException | IOException e) {
			token = null;
		}
		return token;
	}
	
	/**
	 * Retrieve auth token (virtual account)
	 * @param activity: Calling activity
	 * @param accountOptions: (keystring:String, value:Parcelable/Serializable)
	 * @param authTokenType: desired authTokenType
	 * @param sessionId: session id
	 * @return AuthToken
	 */
	public AuthToken getAuthToken(Activity activity, Bundle accountOptions, String authTokenType, String sessionId){
		// virtual authtoken type
		String virtualAuthTokenType = AccountConstants.CN_VIRTUAL_AUTHTOKEN_TYPE+'.'+authTokenType;
		Bundle newAccountOptions = accountOptions;
		// A caller's Bundle is changed in place; a new one is made only when it is null.
		if(sessionId != null){
			if(newAccountOptions == null)
				newAccountOptions = new Bundle();
			newAccountOptions.putString(AccountConstants.OPTION_SESSION_ID,sessionId);
		}
		return getAuthToken(activity,newAccountOptions, virtualAuthTokenType);
	}

	/**
	 * Check whether an account of this type exists. Synchronous
	 * @return boolean
	 */
	public boolean isAccountAdded() {
		boolean accountAdded;
		Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
		if (accounts.length > 0)
			accountAdded = true;
		else
			accountAdded = false;
		return accountAdded;
	}

	/**
	 * Register broadcast receiver. E.g. account added/removed
	 */
	public void registerBroadcastReceiver(String[] actionNames, IAccountBroadcastListener listener){
		IntentFilter intentFilter = new IntentFilter();
		// A null array throws here.
		for(int i=0; i<actionNames.length; i++)
			intentFilter.addAction(actionNames[i]);
		// Only the latest receiver is kept for unregisterBroadcastReceiver.
		mReceiver = new AcccountBroadcastReceiver();
		mReceiver.setListener(listener);
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Unregister broadcast receiver. E.g. account added/removed
	 */
	public void unregisterBroadcastReceiver(){
		if(mReceiver != null){
			// An already unregistered receiver throws IllegalArgumentException; it is ignored so
			// this method can be called repeatedly.
			try{
				mContext.unregisterReceiver(mReceiver);
			} catch(IllegalArgumentException e){
				
			}
			mReceiver = null;
		}
	}
}
