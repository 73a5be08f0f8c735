/*
 * Receives completion of the request that adds a com.htc.cs account, and turns any failure of that
 * request into onAddHTCAccountFailure on the presenter's view.
 */
package com.htc.backup.provisioning;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

class AddHTCAccountCallback implements AccountManagerCallback<Bundle> {

    final HTCAccountProvisioningPresenter presenter;

    AddHTCAccountCallback(HTCAccountProvisioningPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            if (future.isDone()) {
                HTCAccountProvisioningPresenter.LOGGER.debug("addHTCAccountFuture.isDone()");
                // The result is discarded; getResult is called so that a cancelled or failed
                // request throws into the catch below.
                future.getResult();

            }

        } catch (Exception e) {
            this.presenter.htcAccountProvisioningView.onAddHTCAccountFailure();
        }

    }
}
