/*
 * Looks up the device's Weibo account and compares it with the name cached in the default shared
 * preferences, reporting the outcome as an AccountStatus.
 */
package com.htc.backup.oobe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.cs.backup.Utility.AccountTypes;
import com.htc.cs.backup.util.AccountStatus;

public class OobeSystemInterface {

	private SharedPreferences prefs;
	private Activity activity;

	public OobeSystemInterface(Activity activity) {
		super();
		this.activity = activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/**
	 * Only the first account of the type is used. The first name seen is cached, and a match gives
	 * a single-name status. A mismatch gives a status built from the current and cached names
	 * without updating the cache; for example, current b with cached a yields AccountStatus(b, a).
	 */
	private AccountStatus hasAccount(String accountType, String cachedAccountType){
		AccountManager am = AccountManager.get(this.activity);
		Account[] accounts = am.getAccountsByType(accountType);
		AccountStatus result;
		String name;
		if (accounts == null) {
			result = AccountStatus.NONE;
		} else if (accounts.length == 0) {
			result = AccountStatus.NONE;
		} else {
			name = accounts[0].name;
			String s =  prefs.getString(cachedAccountType, "");
			
			if (s.isEmpty()) {
				prefs.edit().putString(cachedAccountType, name).commit();
				result = new AccountStatus(name);
			} else if (s.equals(name)) {
				result = new AccountStatus(name);
			} else {
				result = new AccountStatus(name, s);
			}
		}

		return result;
	}

	public AccountStatus cloudAccount() {
		// weibo, so need weibo account
		return hasAccount(AccountTypes.weibo.getAccountType(), AccountTypes.cachedWeibo.getAccountType());
	}
}
