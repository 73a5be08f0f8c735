/*
 * Adapter that hands the account to its authenticator's own add flow instead of inserting it
 * directly; it requires one installed package and allows a single account.
 */
package com.htc.cs.backup.accounts;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.htc.cs.backup.data.Account;

import java.util.Arrays;
import java.util.List;

public class AddComFacebookAuthLoginAccount extends AddAccountAdapter {

    @Override
    public AccountManagerFuture<Bundle> add(AccountManager am, Account account, String auth_token) {
        account.setAccountTypeName("Facebook");
        // With no activity and no callback, the returned future's result may carry the
        // authenticator's Intent instead of starting it. auth_token is unused.
        AccountManagerFuture<Bundle> future = am.addAccount(
                account.type, null, null,
                account.getUserData(), null, null, null
                );
        return future;
    }

    @Override
    public List<String> requiredPackages() {
        return Arrays.asList("com.facebook.katana");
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
