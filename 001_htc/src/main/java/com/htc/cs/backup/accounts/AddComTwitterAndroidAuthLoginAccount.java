/*
 * Adapter that inserts the account without a password, then restores its saved auth tokens; it
 * requires one package and allows one account.
 */
package com.htc.cs.backup.accounts;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.htc.cs.backup.data.Account;
import com.htc.cs.backup.data.AuthToken;

import java.util.Arrays;
import java.util.List;

public class AddComTwitterAndroidAuthLoginAccount extends AddAccountAdapter {

    @Override
    public AccountManagerFuture<Bundle> add(AccountManager am, Account account, String auth_token) {
        account.setAccountTypeName("Twitter");
        // Tokens are stored only when addAccountExplicitly returns true, which means the account
        // was newly added. The auth_token parameter is unused, and the type name is set before the
        // insert.
        if (am.addAccountExplicitly(account, null, account.getUserData())) {
            for (AuthToken at : account.getAuthTokens()) {
                am.setAuthToken(account, at.getType(), at.getToken());
            }
        }
        return null;
    }

    @Override
    public List<String> requiredPackages() {
        return Arrays.asList("com.twitter.android");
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
