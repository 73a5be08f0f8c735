/*
 * Looks up the social name of the com.htc.cs account. In the background it requests an auth token
 * for the first such account and reads socialAccountName from the result bundle. On the main
 * thread it then reports success with that name, or failure, to the presenter's view. No account,
 * a cancelled request, an authenticator error, an I/O error or a bundle without the name all end
 * as null, and so as failure.
 */
package com.htc.backup.provisioning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;

class GetHTCAccountNameTask extends AsyncTask<Void, Void, String>{

    final HTCAccountProvisioningPresenter presenter;

    public GetHTCAccountNameTask(
            HTCAccountProvisioningPresenter presenter,
            Activity callingActivity) {
        this.presenter = presenter;
        this.activity = callingActivity;

    }

    private Activity activity;

    @Override
    protected String doInBackground(Void... params) {
        String socialAccountName = null;

        HTCAccountProvisioningPresenter.LOGGER.debug("Doing GetHTCAccountNameTask in Background");

        AccountManager mAccountManager = AccountManager.get(activity);
        Account[] accounts = mAccountManager
                .getAccountsByType("com.htc.cs");

        // Only the first account is used; with several accounts of this type, the others are
        // ignored.
        if (accounts != null && accounts.length > 0) {
            AccountManagerFuture<Bundle> accountManagerFuture = mAccountManager
                    .getAuthToken(accounts[0], "default", null, activity,
                            null, null);
            try {
                Bundle authTokenBundle = accountManagerFuture.getResult();
                socialAccountName = authTokenBundle.getString("socialAccountName");
                HTCAccountProvisioningPresenter.LOGGER.debug("HTC Account Social Name : " + socialAccountName);
            } catch (OperationCanceledException oce) {
                HTCAccountProvisioningPresenter.LOGGER.error("OperationCanceledException {} ", oce.getMessage());
            } catch (AuthenticatorException ae) {
                HTCAccountProvisioningPresenter.LOGGER.error("AuthenticatorException {} ", ae.getMessage());
            } catch (IOException ioe) {
                HTCAccountProvisioningPresenter.LOGGER.error("IOException {} ", ioe.getMessage());

            }
        }

        return socialAccountName;

    }

    @Override
    final protected void onPostExecute(String id) {
        // onPostExecute runs on the main thread, so the view callbacks may update the UI.
        if (id != null) {
            presenter.htcAccountProvisioningView.onGetHTCAccountNameSuccess(id);
        } else {
            presenter.htcAccountProvisioningView.onGetHTCAccountNameFailure();
        }
    }

}
