/*
 * Adapter that inserts the account directly with auth_token as its password and needs no package.
 * Of the adapters shown, it is the only one allowing several accounts.
 */
package com.htc.cs.backup.accounts;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.htc.cs.backup.data.Account;

import java.util.List;

public class AddComGoogleAccount extends AddAccountAdapter {

    @Override
    public AccountManagerFuture<Bundle> add(AccountManager am, Account account, String auth_token) {
        am.addAccountExplicitly(account, auth_token, account.getUserData());
        return null;
    }

    @Override
    public List<String> requiredPackages() {
        // requiredPackages and requiredPackageStates both return null, not an empty list.
        return null;
    }

    @Override
    public boolean supportsMultipleAccounts() {
        return true;
    }

    @Override
    public List<String> requiredPackageStates() {
        return requiredPackages();
    }
}
