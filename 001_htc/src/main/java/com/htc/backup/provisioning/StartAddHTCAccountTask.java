/*
 * Waits off the main thread for the add-account future and launches the sign-in intent it returns,
 * with results coming back under ADD_HTC_ACCOUNT_REQ. Only the first future passed is used, and
 * passing none does nothing.
 */
package com.htc.backup.provisioning;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import com.htc.backup.oobe.OobeConstants;

public class StartAddHTCAccountTask extends AsyncTask<AccountManagerFuture<?>, Void, Void> {

    final HTCAccountProvisioningPresenter presenter;

    public StartAddHTCAccountTask(HTCAccountProvisioningPresenter presenter,
            Activity callingActivity) {
        this.presenter = presenter;
        this.callingActivity = callingActivity;
    }

    private Activity callingActivity;

    @Override
    protected Void doInBackground(AccountManagerFuture<?>... accountManagerFutures) {

        if (accountManagerFutures == null || accountManagerFutures.length == 0) {
            return null;
        }
        try {
            // getResult blocks until the authenticator replies; on any exception the intent is not
            // started, and only a warning is logged here.
            Bundle bundle = (Bundle) accountManagerFutures[0].getResult();
            Intent intent = (Intent) bundle.getParcelable("intent");
            callingActivity.startActivityForResult(intent, OobeConstants.ADD_HTC_ACCOUNT_REQ);
        } catch (Exception e) {
            // A cancelled or failed future is reported to the view by AddHTCAccountCallback.
            HTCAccountProvisioningPresenter.LOGGER.warn("HTC account sign-in not started", e);
        }

        return null;
    }

}
