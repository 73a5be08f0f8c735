/*
 * Gets a one-time com.htc.cs account for restoring legacy backups. In the background it asks
 * AccountManager to add an account with options marking it one-time and external sign-in, passing
 * the activity so the authenticator can show its screens, then waits for the result. If the bundle
 * carries an authkey, the key is saved with ManifestManager as the temporary restore account and a
 * TempLegacyHTCAccount is returned. On the main thread the view then gets success with that
 * account, or failure for a null result.
 */
package com.htc.backup.provisioning;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.htc.cs.backup.util.ManifestManager;

import java.io.IOException;

public class TempTokenTask extends AsyncTask<Void, Void, TempLegacyHTCAccount> {

    final HTCAccountProvisioningPresenter presenter;

    public TempTokenTask(HTCAccountProvisioningPresenter presenter,
            Context context, Activity callingActivity) {
        this.presenter = presenter;
        this.context = context;
        this.activity = callingActivity;
    }

    /**
     * Read on the background thread for AccountManager and ManifestManager.
     */
    private volatile Context context;
    private Activity activity;

    /**
     * Builds the addAccount options: a oneTime lifetime, the signInExt request type, the app's
     * package name, and progress-bar positions from the launching intent when it exists, with
     * missing extras defaulting to 0.
     */
    private Bundle getLegacyHTCAccountOptions() {
        Bundle options = new Bundle();

        options.putString("accountLifeTime", "oneTime");
        options.putString("requestType", "signInExt");
        options.putString("app", context.getPackageName());

        if (activity.getIntent() != null) {
            options.putInt("ProgressBarNumber",
                    activity.getIntent().getIntExtra("ProgressBarNumber", 0));
            options.putInt("ProgressBarMaxNumber",
                    activity.getIntent().getIntExtra("ProgressBarMaxNumber", 0));
        }
        return options;
    }

    @Override
    protected TempLegacyHTCAccount doInBackground(Void... params) {

        TempLegacyHTCAccount htcAccount = null;

        HTCAccountProvisioningPresenter.LOGGER.debug("Doing tmpToken in Background");

        AccountManagerFuture<Bundle> accountManagerFuture = AccountManager
                .get(context)
                .addAccount(
                        "com.htc.cs",
                        "default",
                        null,
                        getLegacyHTCAccountOptions(),
                        activity, null, null);

        try {

            // Blocks until the authenticator finishes, including any sign-in screens the activity
            // lets it show.
            Bundle authTokenBundle = accountManagerFuture.getResult();
            HTCAccountProvisioningPresenter.LOGGER.debug("got temp authtoken {}",
                    authTokenBundle.containsKey("authkey"));
            // The presence of authkey alone decides success; the name and subtype are copied even
            // when absent, as null.
            if (authTokenBundle.get("authkey") != null) {
                htcAccount = new TempLegacyHTCAccount(presenter, authTokenBundle.getString("socialAccountName"),
                        authTokenBundle.getString("accountSubType"),
                        authTokenBundle.getString("authkey"));
            } else {
                HTCAccountProvisioningPresenter.LOGGER.warn("No token, so sad.");
            }

        } catch (OperationCanceledException oce) {
            HTCAccountProvisioningPresenter.LOGGER.error("OperationCanceledException {} ", oce.getMessage());
        } catch (AuthenticatorException ae) {
            HTCAccountProvisioningPresenter.LOGGER.error("AuthenticatorException {} ", ae.getMessage());
        } catch (IOException ioe) {
            HTCAccountProvisioningPresenter.LOGGER.error("IOException {} ", ioe.getMessage());

        }
        HTCAccountProvisioningPresenter.LOGGER.debug("We out of here");
        // The token is persisted only on success; a null account skips this step and leads to
        // onAddHTCAccountFailure.
        if (htcAccount != null) {
            ManifestManager.getManifestManager(context)
                    .setTemporaryAccountForRestore(
                            htcAccount.getAccountTempToken());
        }
        return htcAccount;
    }

    @Override
    final protected void onPostExecute(TempLegacyHTCAccount account) {
        if (account != null) {
            presenter.htcAccountProvisioningView.onAddLegacyHTCAccountSuccess(account);
        } else {
            presenter.htcAccountProvisioningView.onAddHTCAccountFailure();
        }
    }

}
