/*
 * Adapter that inserts the account directly with auth_token as its password, allows one account
 * and lists two required packages.
 */
package com.htc.cs.backup.accounts;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.htc.cs.backup.data.Account;

import java.util.Arrays;
import java.util.List;

public class AddComHtcAndroidWindowsliveAccount extends AddAccountAdapter {

    @Override
    public AccountManagerFuture<Bundle> add(AccountManager am, Account account, String auth_token) {
        // The boolean from addAccountExplicitly is dropped and null returned, so a failed insert
        // is not reported.
        am.addAccountExplicitly(account, auth_token, account.getUserData());
        return null;
    }

    @Override
    public List<String> requiredPackages() {
        return Arrays.asList("com.android.providers.calendar", "com.htc.android.mail");
    }

    @Override
    public boolean supportsMultipleAccounts() {
        return false;
    }

    @Override
    public List<String> requiredPackageStates() {
        return requiredPackages();
    }

}
