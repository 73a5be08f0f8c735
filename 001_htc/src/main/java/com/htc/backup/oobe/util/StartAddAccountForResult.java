/*
 * Turns an AccountManager result into a started account-creation screen. The blocking getResult
 * call runs off the UI thread in doInBackground, which returns either the Intent or the caught
 * exception. onPostExecute then runs on the UI thread and either launches the Intent with the
 * caller's request code or hands the exception to the activity. The activity gets error reports
 * only if it implements the nested ErrorCallback interface.
 */
package com.htc.backup.oobe.util;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Retrieves the intent of an account creation screen from AccountManager and starts it
 * with startActivityForResult.
 */
public class StartAddAccountForResult extends AsyncTask<AccountManagerFuture<?>, Void, Object> {

    private Activity activity;
    private int requestCode;
    private ErrorCallback errorCallback;

    /**
     * The callback is taken from the activity itself; an activity that doesn't implement
     * ErrorCallback leaves it null.
     */
    public StartAddAccountForResult(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        if (activity instanceof StartAddAccountForResult.ErrorCallback) {
            errorCallback = (ErrorCallback) activity;
        }
    }

    @Override
    protected Object doInBackground(AccountManagerFuture<?>... futures) {
        Object result = null;
        // With no futures the result stays null, and onPostExecute then does nothing.
        if (futures != null && futures.length != 0) {
            try {
                result = ((Bundle) futures[0].getResult()).getParcelable(AccountManager.KEY_INTENT);
            } catch (Exception e) {
                result = e;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // for UI changes
        if (result != null) {
            if (result instanceof Exception && errorCallback != null) {
                errorCallback.onAddAccountError((Exception) result);
            } else {
                activity.startActivityForResult((Intent) result, requestCode);
            }
        }
    }

    public interface ErrorCallback {
        public void onAddAccountError(Exception error);
    }
}
