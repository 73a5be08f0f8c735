/*
 * Adapter that inserts the account directly with auth_token as its password, allows one account
 * and requires one package.
 */
package com.htc.cs.backup.accounts;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.htc.cs.backup.data.Account;

import java.util.Arrays;
import java.util.List;

public class AddComHtcSocialnetworkPlurkAccount extends AddAccountAdapter {

    @Override
    public AccountManagerFuture<Bundle> add(AccountManager am, Account account, String auth_token) {
        am.addAccountExplicitly(account, auth_token, account.getUserData());
        return null;
    }

    @Override
    public List<String> requiredPackages() {
        return Arrays.asList("com.htc.socialnetwork.plurk");
    }

    @Override
    public boolean supportsMultipleAccounts() {
        // false here means the adapter allows a single account of this type.
        return false;
    }

    @Override
    public List<String> requiredPackageStates() {
        return requiredPackages();
    }

}
