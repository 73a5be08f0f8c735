/*
 * Coordinates choosing a Google account as backup storage. Views call it to pick, add or reuse an
 * account. Picking opens the account chooser, while adding and authorizing run in AsyncTasks that
 * call back into saveGoogleAccountTokenForHTCBackupStorage. That method selects Google Drive as
 * the user's storage, stores the token and account name as its keys, initializes it, tests the
 * connection and tells the view. The context and view fields are shared with those tasks, which
 * read them directly.
 */
package com.htc.backup.provisioning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.htc.backup.oobe.OobeConstants;
import com.htc.cs.backup.connect.GDriveStorage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleAccountProvisioningPresenter {

    private static final String TAG = GoogleAccountProvisioningPresenter.class
            .getCanonicalName();
    /**
     * Package-visible so that the task and callback classes in this package log under this class's
     * name.
     */
    final static Logger LOGGER = LoggerFactory.getLogger(TAG);

    Context context;

    /**
     * Read directly by AddNewGoogleAccountTask, AddNewGoogleAccountCallback and
     * AuthorizeGoogleAccountForHTCBackupStorageTask to report their outcomes.
     */
    IGoogleAccountProvisioningView googleAccountProvisioningView;



    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    /**
     * Scope string for GoogleAuthUtil.getToken: the oauth2: prefix followed by space-separated
     * scope URLs, including Drive app data.
     */
    public static final String HTC_PLUS_PRIVILEGES = "oauth2: "
            + "https://www.googleapis.com/auth/plus.me "
            + "https://www.googleapis.com/auth/plus.stream.read "
            + "https://www.googleapis.com/auth/plus.stream.write "
            + "https://www.googleapis.com/auth/plus.circles.read "
            + "https://www.googleapis.com/auth/userinfo.profile "
            + "https://www.googleapis.com/auth/userinfo.email "
            + "https://www.googleapis.com/auth/drive.appdata";


    public GoogleAccountProvisioningPresenter(Context context,
            IGoogleAccountProvisioningView googleAccountProvisioningView) {

        this.context = context;
        this.googleAccountProvisioningView = googleAccountProvisioningView;

    }

    /**
     * Returns the names of all Google accounts in the order AccountManager gives them, or an empty
     * array when there are none.
     */
    protected static String[] allGoogleAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager
                .getAccountsByType(GoogleAccountProvisioningPresenter.ACCOUNT_TYPE_GOOGLE);
        String[] allAccounts = new String[accounts.length];
        int i = 0;
        for (Account account : accounts) {
            allAccounts[i++] = account.name;
        }
        return allAccounts;
    }

    public static int getExistingGoogleAccountCount(Context context) {
        String[] existingAccounts = allGoogleAccounts(context);
        // Both branches yield the array length, since a length is never negative.
        return existingAccounts.length > 0 ? existingAccounts.length : 0;
    }

    public static boolean isGoogleAccountExists(Context context) {
        int existingGoogleAccountCount = GoogleAccountProvisioningPresenter.getExistingGoogleAccountCount(context);
        if (existingGoogleAccountCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Opens the Google account chooser limited to com.google accounts; the true flag shows the
     * picker even when only one account exists, and the choice returns under
     * ADD_GOOGLE_ACCOUNT_REQ.
     */
    public void addGoogleAccount(Activity callingActivity) {
        String account_types[] = {
                ACCOUNT_TYPE_GOOGLE
        };
        Intent intent = AccountPicker.newChooseAccountIntent(
                null, null, account_types, true, null, null, null,
                null);

        callingActivity.startActivityForResult(intent, OobeConstants.ADD_GOOGLE_ACCOUNT_REQ);
    }

    public void addNewGoogleAccount(Activity callingActivity) {
        (new AddNewGoogleAccountTask(this, callingActivity)).execute();
    }

    public void authorizeGoogleAccountForHTCBackupStorage(Activity callingActivity,
            String accountName){
        (new AuthorizeGoogleAccountForHTCBackupStorageTask(this, callingActivity, accountName,
                true)).execute();
    }

    /**
     * Saves the given account name. When the name is null, it works out the new account by passing
     * the current names and the names seen before adding to ProvisioningUtil.minus. If that yields
     * nothing, it logs a warning and returns without notifying the view.
     */
    protected void saveGoogleAccountNameForHTCBackupStorage(String firstGivenGoogleAccount,
            String[] existingAccountsBeforeAddingANewAccount) {

        String newAddedAccount;
        if (firstGivenGoogleAccount != null) {
            newAddedAccount = firstGivenGoogleAccount;
        } else {
            // If no account is given, we want to deduce it by comparing
            // the allGoogleAccounts with the existingAccountsBeforeAddingANewAccount

            String[] allGoogleAccounts = allGoogleAccounts(context);

            newAddedAccount = ProvisioningUtil.minus(allGoogleAccounts, existingAccountsBeforeAddingANewAccount);

            if (newAddedAccount == null) {
                LOGGER.warn("can't determine which google account is new!");
                return;
            } else {
                LOGGER.debug("found new google account");
            }
        }
        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("saving account {} to storage", newAddedAccount);
        }
        // No token is passed here, so the connection test in the next method is skipped.
        saveGoogleAccountTokenForHTCBackupStorage(newAddedAccount, null, true);
    }

    /**
     * The order matters: Drive is selected as the user's storage before getStorage fetches it, and
     * the old keys are deleted before the new ones are stored and the storage initialized.
     * initialize receives the negation of reinizializeStorage. A 401 from the test invalidates the
     * token so that a later getToken issues a new one; other I/O errors are only logged. The view
     * is notified after either outcome.
     */
    protected void saveGoogleAccountTokenForHTCBackupStorage(String googleAccountName,
            String authenticationToken, boolean reinizializeStorage) {

        try {
            StorageFactory.setUserSelectedStorage(context, StorageSolution.GDRIVE);
            // The cast relies on the factory returning GDriveStorage once GDRIVE has been selected
            // just above.
            GDriveStorage gdriveStorage = (GDriveStorage) StorageFactory.getStorage(context, true);
            gdriveStorage.deleteKeys();
            // Keys are stored as the token first and then the account name; the token may be null.
            gdriveStorage.storeKeys(new String[]{authenticationToken, googleAccountName});
            gdriveStorage.initialize(context, !reinizializeStorage);

            LOGGER.debug("testing account");
            if (authenticationToken != null) {
                gdriveStorage.testConnection();
            }

        } catch (GoogleJsonResponseException gjre) {
            LOGGER.warn("error during test   {} ", gjre.getMessage());
            if (gjre.getStatusCode() == 401) {

                GoogleAuthUtil.invalidateToken(context, authenticationToken);
            }
        } catch (IOException e) {
            LOGGER.warn("unacounted for exception during test {} ", e.getMessage());

        }

        googleAccountProvisioningView.onAddingGoogleAccountForHTCBackupStorage();

    }

    public void useExistingGoogleAccountForHTCBackupStorage(Activity callingActivity) {
        if (GoogleAccountProvisioningPresenter.isGoogleAccountExists(context)) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager
                    .getAccountsByType(ACCOUNT_TYPE_GOOGLE);
            // Uses the first Google account; an empty name skips authorization without notifying
            // the view.
            String accountName = accounts[0].name;
            if (!accountName.isEmpty()) {
                authorizeGoogleAccountForHTCBackupStorage(callingActivity, accountName);
            }
        } else { // There is no account in the device, invoke handler
            googleAccountProvisioningView.onSelectedGoogleAccountNotInDevice();
        }
    }

    public void useLastAddedGoogleAccountForHTCBackupStorage(Activity callingActivity) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager
                .getAccountsByType(ACCOUNT_TYPE_GOOGLE);
        // Authorizes the last account in AccountManager's array and expects at least one Google
        // account to be on the device.
        String accountName = accounts[accounts.length -1].name;
        if (!accountName.isEmpty()) {
            authorizeGoogleAccountForHTCBackupStorage(callingActivity, accountName);
        }
    }

}
