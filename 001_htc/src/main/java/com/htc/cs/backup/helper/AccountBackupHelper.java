package com.htc.cs.backup.helper;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.htc.cs.backup.accounts.AddAccountAdapter;
import com.htc.cs.backup.accounts.BackupAccounts;
import com.htc.cs.backup.data.Account;
import com.htc.cs.backup.data.AccountsDAO;
import com.htc.cs.backup.data.AuthToken;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backs up and restores the accounts of one account type. Each account is one entity, keyed by
 * the account name, holding the account as JSON: name, type, password, user data, auth tokens
 * and sync adapters.
 */
public class AccountBackupHelper implements BackupHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountBackupHelper.class);

    /** The system's sync settings, which hold the sync adapters of each account. */
    private static final String SYNC_ACCOUNTS_XML = "/data/system/sync/accounts.xml";

    private final Context context;
    private final File workingDirectory;
    private final String accountType;

    /** Names of the accounts handled by the last backup or restore, for the new state. */
    private final List<String> handledAccounts = new ArrayList<String>();

    /**
     * @param keyPrefix the account type, e.g. "com.facebook.auth.login"
     */
    public AccountBackupHelper(Context context, File workingDirectory, String keyPrefix) {
        this.context = context;
        this.workingDirectory = workingDirectory;
        this.accountType = keyPrefix;
    }

    private static AddAccountAdapter findAdapter(String accountType) {
        try {
            return AddAccountAdapter.getInstance(accountType);
        } catch (RuntimeException e) {
            LOGGER.warn("No account adapter for {}", accountType);
            return null;
        }
    }

    private static Collection<String> orEmpty(List<String> packages) {
        return (packages != null) ? packages : Collections.<String>emptyList();
    }

    /**
     * @param accountType the account type, with or without its "acc$" prefix
     * @return the packages that must be installed before accounts of this type can be added
     */
    public static Collection<String> getRequiredAPKs(String accountType) {
        AddAccountAdapter adapter = findAdapter(accountType);
        return (adapter == null) ? Collections.<String>emptyList() : orEmpty(adapter.requiredPackages());
    }

    /**
     * @return the packages whose app state is restored along with accounts of this type
     */
    public static Collection<String> getRequiredPackagesForAccount(String accountType) {
        AddAccountAdapter adapter = findAdapter(accountType);
        return (adapter == null) ? Collections.<String>emptyList() : orEmpty(adapter.requiredPackageStates());
    }

    @Override
    public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
        handledAccounts.clear();
        List<Account> accounts = null;
        try {
            AccountsDAO dao = new AccountsDAO(BackupAccounts.getAccountsDBPath(), SYNC_ACCOUNTS_XML);
            accounts = dao.getAccounts(accountType);
        } catch (Exception e) {
            LOGGER.error("Cannot read accounts of type {}: {}", accountType, e.toString());
        }

        if (accounts != null) {
            for (Account account : accounts) {
                try {
                    byte[] bytes = toJson(account).toString().getBytes("UTF-8");
                    data.writeEntityHeader(account.name, bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                    handledAccounts.add(account.name);
                } catch (Exception e) {
                    LOGGER.error("Cannot back up an account of type {}: {}", accountType, e.toString());
                }
            }
        }
        writeNewStateDescription(newState);
    }

    @Override
    public void restoreEntity(BackupDataInputStream data) {
        try {
            byte[] bytes = new byte[data.size()];
            int read = 0;
            while (read < bytes.length) {
                int n = data.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            Account account = fromJson(new JSONObject(new String(bytes, 0, read, "UTF-8")));
            if (BackupAccounts.getInstance(workingDirectory, context).restoreAccount(account)) {
                handledAccounts.add(account.name);
            }
        } catch (IOException e) {
            LOGGER.error("Cannot read account entity {}: {}", data.getKey(), e.toString());
        } catch (JSONException e) {
            LOGGER.error("Bad account entity {}: {}", data.getKey(), e.toString());
        }
    }

    /**
     * Records the names of the accounts handled, one per line.
     */
    @Override
    public void writeNewStateDescription(ParcelFileDescriptor newState) {
        if (newState == null) {
            return;
        }
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(newState.getFileDescriptor()));
            for (String name : handledAccounts) {
                out.writeUTF(name);
            }
            out.flush();
        } catch (IOException e) {
            LOGGER.error("Cannot write account state: {}", e.toString());
        }
    }

    static JSONObject toJson(Account account) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", account.name);
        json.put("type", account.type);
        if (account.getPassword() != null) {
            json.put("password", account.getPassword());
        }

        JSONObject userData = new JSONObject();
        Bundle bundle = account.getUserData();
        for (String key : bundle.keySet()) {
            userData.put(key, bundle.getString(key));
        }
        json.put("userData", userData);

        JSONArray tokens = new JSONArray();
        for (AuthToken token : account.getAuthTokens()) {
            tokens.put(new JSONObject().put("type", token.getType()).put("token", token.getToken()));
        }
        json.put("authTokens", tokens);

        JSONArray adapters = new JSONArray();
        for (SyncAdapterType adapter : account.getSyncAdapters()) {
            adapters.put(new JSONObject()
                    .put("authority", adapter.authority)
                    .put("accountType", adapter.accountType)
                    .put("userVisible", adapter.isUserVisible())
                    .put("supportsUploading", adapter.supportsUploading()));
        }
        json.put("syncAdapters", adapters);
        return json;
    }

    static Account fromJson(JSONObject json) throws JSONException {
        Account account = new Account(json.getString("name"), json.getString("type"),
                json.has("password") ? json.getString("password") : null);

        Bundle userData = new Bundle();
        JSONObject userJson = json.optJSONObject("userData");
        if (userJson != null) {
            JSONArray keys = userJson.names();
            for (int i = 0; keys != null && i < keys.length(); i++) {
                String key = keys.getString(i);
                userData.putString(key, userJson.isNull(key) ? null : userJson.getString(key));
            }
        }
        account.setUserData(userData);

        List<AuthToken> tokens = new ArrayList<AuthToken>();
        JSONArray tokenJson = json.optJSONArray("authTokens");
        for (int i = 0; tokenJson != null && i < tokenJson.length(); i++) {
            JSONObject item = tokenJson.getJSONObject(i);
            AuthToken token = new AuthToken();
            token.setType(item.getString("type"));
            token.setToken(item.getString("token"));
            tokens.add(token);
        }
        account.setAuthTokens(tokens);

        List<SyncAdapterType> adapters = new ArrayList<SyncAdapterType>();
        JSONArray adapterJson = json.optJSONArray("syncAdapters");
        for (int i = 0; adapterJson != null && i < adapterJson.length(); i++) {
            JSONObject item = adapterJson.getJSONObject(i);
            adapters.add(new SyncAdapterType(item.getString("authority"), item.getString("accountType"),
                    item.getBoolean("userVisible"), item.getBoolean("supportsUploading")));
        }
        account.setSyncAdapters(adapters);
        return account;
    }
}
