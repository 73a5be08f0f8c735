/*
 * Gets a Google OAuth token for the chosen account in the background and hands it to the presenter
 * to set up Drive backup storage. It first checks that the account is still on the device and
 * reports onSelectedGoogleAccountNotInDevice if it is not. With forceReauth set, the first token
 * is invalidated and a fresh one fetched. A user-recoverable error launches the consent intent
 * under GDRIVE_ACCESS_REQ, and every other failure goes to onAddGoogleAccountFailure.
 */
package com.htc.backup.provisioning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.htc.backup.oobe.OobeConstants;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.IOException;

class AuthorizeGoogleAccountForHTCBackupStorageTask extends
        AsyncTask<Void, Void, Void> {

    final GoogleAccountProvisioningPresenter presenter;


    private Activity activity;
    private String accountName;
    /**
     * When true, the token from the first getToken call is dropped and a second call issues a new
     * one; GoogleAccountProvisioningPresenter passes true.
     */
    private boolean forceReauth;



    public AuthorizeGoogleAccountForHTCBackupStorageTask(
            GoogleAccountProvisioningPresenter presenter, Activity callingActivity,
            String accountName, boolean forceReauth) {
        this.presenter = presenter;
        this.activity = callingActivity;
        this.accountName = accountName;
        this.forceReauth = forceReauth;

    }

    @Override
    protected Void doInBackground(Void... params) {
        // Getting a Token for Drive API usage for the Account selected in the previous step
        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            GoogleAccountProvisioningPresenter.LOGGER.debug("Getting GDrive Auth Token for Account : {}", accountName);
        }
        // Let's check to see whether if the Account Name is in the Internal Account list
        // If the account is somehow deleted meanwhile, we need to warn the users again
        AccountManager accountManager = AccountManager.get(activity);
        // The account list is read again because the name came from an earlier step, and the
        // account may have been removed since then.
        Account[] googleAccounts = accountManager.getAccountsByType(GoogleAccountProvisioningPresenter.ACCOUNT_TYPE_GOOGLE);
        // A null list, or a name not found in it, takes the else branch without ever calling
        // getToken.
        if (googleAccounts != null && ProvisioningUtil.inAccount(googleAccounts, accountName)){
            try {

                // getToken blocks on the network and may throw UserRecoverableAuthException when
                // the user has not yet granted the scopes listed in HTC_PLUS_PRIVILEGES.
                String authToken = GoogleAuthUtil.getToken(activity.getApplicationContext(), accountName,
                        GoogleAccountProvisioningPresenter.HTC_PLUS_PRIVILEGES);
                if (forceReauth) {
                    // Drop the cached token so that a new one is issued.
                    GoogleAuthUtil.invalidateToken(activity.getApplicationContext(), authToken);
                    authToken = GoogleAuthUtil.getToken(activity.getApplicationContext(), accountName,
                            GoogleAccountProvisioningPresenter.HTC_PLUS_PRIVILEGES);
                }
                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    GoogleAccountProvisioningPresenter.LOGGER.debug("Got the token");
                }

                // The presenter stores the token and account name as the Drive keys, tests the
                // connection with the token, and then notifies the view.
                presenter.saveGoogleAccountTokenForHTCBackupStorage(accountName, authToken, true);


            } catch (UserRecoverableAuthException userRecoverableException) {
                GoogleAccountProvisioningPresenter.LOGGER.info("Recoverable error  {}", userRecoverableException.getMessage());

                try {

                    // No failure is reported on this path; the outcome of the consent screen
                    // arrives as an activity result under GDRIVE_ACCESS_REQ.
                    activity.startActivityForResult(userRecoverableException.getIntent(), OobeConstants.GDRIVE_ACCESS_REQ);

                } catch (ActivityNotFoundException anfe) {
                    GoogleAccountProvisioningPresenter.LOGGER.error("Can not start activity {} ", userRecoverableException.getIntent());
                    presenter.googleAccountProvisioningView.onAddGoogleAccountFailure();
                }

            } catch (GoogleAuthException e) {
                GoogleAccountProvisioningPresenter.LOGGER.error("GoogleAuthException  {}", e.getMessage());
                presenter.googleAccountProvisioningView.onAddGoogleAccountFailure();

            } catch (IOException e) {
                GoogleAccountProvisioningPresenter.LOGGER.error("IOException  {}", e);
                presenter.googleAccountProvisioningView.onAddGoogleAccountFailure();

            } catch (Exception e) {
                GoogleAccountProvisioningPresenter.LOGGER.error("Exception  {}", e);
                presenter.googleAccountProvisioningView.onAddGoogleAccountFailure();
            }
        } else {
            presenter.googleAccountProvisioningView.onSelectedGoogleAccountNotInDevice();
        }
        return null;
    }

}
