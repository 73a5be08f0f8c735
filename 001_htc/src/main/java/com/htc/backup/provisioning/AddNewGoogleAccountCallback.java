/*
 * Completion callback for the Google add-account request started by AddNewGoogleAccountTask. It
 * logs once the request is done and reports any exception to the task's presenter view as an add
 * failure.
 */
package com.htc.backup.provisioning;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

class AddNewGoogleAccountCallback implements AccountManagerCallback<Bundle> {

    final AddNewGoogleAccountTask task ;
    AddNewGoogleAccountCallback(AddNewGoogleAccountTask task) {
        this.task = task;
    }

     @Override
     public void run(AccountManagerFuture<Bundle> future) {
         try {
             if (future.isDone()) {
                 GoogleAccountProvisioningPresenter.LOGGER.debug(
                         "Added Google Account");
             }

         } catch (Exception e) {
            task.presenter.googleAccountProvisioningView.onAddGoogleAccountFailure();
         }

     }
}
