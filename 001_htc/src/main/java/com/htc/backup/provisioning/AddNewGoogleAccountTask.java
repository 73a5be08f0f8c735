/*
 * Runs the Google add-account request on a background thread. It asks AccountManager to add an
 * account of the Google Drive storage type, waits for the returned bundle, and launches the
 * sign-up intent it holds. The outcome returns to the calling activity under
 * ADD_GOOGLE_ACCOUNT_REQ, and any failure is logged and reported through the presenter's view.
 */
package com.htc.backup.provisioning;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.htc.backup.oobe.OobeConstants;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;

public class AddNewGoogleAccountTask extends AsyncTask<Void, Void, Void>{

    final GoogleAccountProvisioningPresenter presenter;

    public AddNewGoogleAccountTask(GoogleAccountProvisioningPresenter presenter,
            Activity callingActivity) {
        this.presenter = presenter;
        this.activity = callingActivity;
    }

    protected Activity activity;

    @Override
    protected Void doInBackground(Void... params) {


        AccountManager accountManager = AccountManager.get(presenter.context);

        Bundle options = null;
        try {
            AddNewGoogleAccountCallback callback = new AddNewGoogleAccountCallback(this);
            AccountManagerFuture<Bundle> addNewGoogleAccountFuture = accountManager.addAccount(
                    StorageSolution.GDRIVE.account, "default",
                    null, options, null, callback, null);
            // getResult blocks until the authenticator answers, which is why this runs in
            // doInBackground. Because no activity is passed to addAccount, the bundle carries an
            // intent instead of opening the screen itself.
            Bundle bundle = addNewGoogleAccountFuture.getResult();
            Intent intent = (Intent) bundle.getParcelable("intent");
            activity.startActivityForResult(intent, OobeConstants.ADD_GOOGLE_ACCOUNT_REQ);
        } catch (Exception e) {
            GoogleAccountProvisioningPresenter.LOGGER.error("Error on Adding Google Account");
            this.presenter.googleAccountProvisioningView.onAddGoogleAccountFailure();

        }

        return null;
    }

}
