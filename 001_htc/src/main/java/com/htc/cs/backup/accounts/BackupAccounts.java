package com.htc.cs.backup.accounts;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;

import com.htc.backup.oobe.ui.RestoreAccountWithPromptActivity;
import com.htc.cs.backup.data.Account;
import com.htc.cs.backup.data.AccountsDAO;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores backed-up accounts on the device: adds each through its AddAccountAdapter, and when
 * the authenticator needs the user to sign in, hands its login screen to
 * RestoreAccountWithPromptActivity, which restores the sync adapters afterwards.
 */
public class BackupAccounts {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupAccounts.class);

    /** The system's accounts database. */
    private static final String ACCOUNTS_DB_PATH = "/data/system/accounts.db";

    /** How long to wait for an authenticator to answer an add request. */
    private static final long ADD_ACCOUNT_TIMEOUT_SECONDS = 30;

    private final Context context;

    private BackupAccounts(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BackupAccounts getInstance(Activity activity) {
        return new BackupAccounts(activity);
    }

    /**
     * @param workingDirectory the dispatcher's scratch directory; accounts are restored through
     *            the account manager and need none of it
     */
    public static BackupAccounts getInstance(File workingDirectory, Context context) {
        return new BackupAccounts(context);
    }

    public static String getAccountsDBPath() {
        return ACCOUNTS_DB_PATH;
    }

    /**
     * Reads the accounts of the system accounts database and sync settings.
     *
     * @throws FileNotFoundException if either file cannot be read
     */
    static AccountsDAO openAccountsDAO(String accountsDbPath, File syncXml) throws FileNotFoundException {
        if (!new File(accountsDbPath).canRead()) {
            throw new FileNotFoundException(accountsDbPath);
        }
        if (!syncXml.canRead()) {
            throw new FileNotFoundException(syncXml.getPath());
        }
        try {
            return new AccountsDAO(accountsDbPath, syncXml.getPath());
        } catch (Exception e) {
            throw new FileNotFoundException("Cannot read accounts: " + e.getMessage());
        }
    }

    /**
     * Tells whether an account of the given type already exists. The accounts database is used
     * when it can be read; otherwise the account manager answers.
     */
    public boolean isAccountActiveOnDevice(String accountsDbPath, File syncXml, String accountType)
            throws FileNotFoundException {
        if (new File(accountsDbPath).canRead() && syncXml.canRead()) {
            List<Account> accounts = openAccountsDAO(accountsDbPath, syncXml).getAccounts(accountType);
            if (accounts != null) {
                return !accounts.isEmpty();
            }
        }
        return AccountManager.get(context).getAccountsByType(accountType).length > 0;
    }

    /**
     * Adds the account through the adapter for its type.
     *
     * @return true if the account was added, or its sign-in screen was handed to the user
     */
    public boolean restoreAccount(Account account) {
        AddAccountAdapter adapter;
        try {
            adapter = AddAccountAdapter.getInstance(account.type);
        } catch (RuntimeException e) {
            LOGGER.error("No adapter to restore accounts of type {}", account.type);
            return false;
        }

        AccountManager am = AccountManager.get(context);
        if (!adapter.supportsMultipleAccounts() && am.getAccountsByType(account.type).length > 0) {
            LOGGER.debug("An account of type {} already exists", account.type);
            return true;
        }

        AccountManagerFuture<Bundle> future = adapter.add(am, account, account.getPassword());
        if (future == null) {
            // Added at once.
            restoreSyncAdapters(account);
            return true;
        }

        Bundle result;
        try {
            result = future.getResult(ADD_ACCOUNT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("Adding account of type {} failed: {}", account.type, e.toString());
            return false;
        }

        Intent loginIntent = result.getParcelable(AccountManager.KEY_INTENT);
        if (loginIntent != null) {
            // The authenticator needs the user: show its login screen.
            Intent prompt = new Intent(context, RestoreAccountWithPromptActivity.class);
            prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            prompt.putExtra("com.htc.cs.backup.loginIntent", loginIntent);
            prompt.putExtra("com.htc.cs.backup.accountType", new android.accounts.Account(account.name, account.type));
            prompt.putParcelableArrayListExtra("com.htc.cs.backup.syncAdapters",
                    new ArrayList<SyncAdapterType>(account.getSyncAdapters()));
            prompt.putExtra("com.htc.cs.backup.userData", account.getUserData());
            context.startActivity(prompt);
            return true;
        }

        if (result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
            restoreSyncAdapters(account);
            return true;
        }
        return false;
    }

    /**
     * Sets the account syncable for each of its sync adapters, with automatic sync as it was
     * enabled.
     */
    public void restoreSyncAdapters(Account account) {
        android.accounts.Account platformAccount = new android.accounts.Account(account.name, account.type);
        for (SyncAdapterType adapter : account.getSyncAdapters()) {
            LOGGER.debug("Restoring sync adapter {}", adapter.authority);
            ContentResolver.setIsSyncable(platformAccount, adapter.authority, 1);
            ContentResolver.setSyncAutomatically(platformAccount, adapter.authority, adapter.isUserVisible());
        }
    }
}
