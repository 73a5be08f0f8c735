package com.htc.cs.backup.data;

import android.content.SyncAdapterType;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * An account as read from the accounts database, with what is needed to add it again: password,
 * user data, auth tokens and sync adapters. It is an android.accounts.Account, so it can be
 * passed to AccountManager directly.
 */
public class Account extends android.accounts.Account {

    private final String password;
    private String accountTypeName;
    private Bundle userData = new Bundle();
    private List<AuthToken> authTokens = new ArrayList<AuthToken>();
    private List<SyncAdapterType> syncAdapters = new ArrayList<SyncAdapterType>();

    /**
     * @param password the stored password, or null
     */
    public Account(String name, String type, String password) {
        super(name, type);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The display name of the account type, e.g. "Facebook".
     */
    public String getAccountTypeName() {
        return accountTypeName;
    }

    public void setAccountTypeName(String accountTypeName) {
        this.accountTypeName = accountTypeName;
    }

    public Bundle getUserData() {
        return userData;
    }

    public void setUserData(Bundle userData) {
        this.userData = (userData != null) ? userData : new Bundle();
    }

    public List<AuthToken> getAuthTokens() {
        return authTokens;
    }

    public void setAuthTokens(List<AuthToken> authTokens) {
        this.authTokens = (authTokens != null) ? authTokens : new ArrayList<AuthToken>();
    }

    public List<SyncAdapterType> getSyncAdapters() {
        return syncAdapters;
    }

    public void setSyncAdapters(List<SyncAdapterType> syncAdapters) {
        this.syncAdapters = (syncAdapters != null) ? syncAdapters : new ArrayList<SyncAdapterType>();
    }
}
