/*
 * Starts the com.htc.cs account flows for the backup setup views: adding the account, reading its
 * social name, and getting a one-time account for legacy restore. Each flow is handed to a task or
 * callback that reports back through the shared htcAccountProvisioningView field.
 */
package com.htc.backup.provisioning;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.htc.cs.backup.util.CSBIHelper;
import com.htc.cs.backup.util.CSBIHelper.BACKUP_SWITCH_FROM_Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTCAccountProvisioningPresenter {

    private static final String TAG = HTCAccountProvisioningPresenter.class
            .getCanonicalName();
    final static Logger LOGGER = LoggerFactory.getLogger(TAG);

    private Context context;
    IHTCAccountProvisioningView htcAccountProvisioningView;

    public HTCAccountProvisioningPresenter(Context context,
            IHTCAccountProvisioningView htcAccountProvisioningView) {

        this.context = context;
        this.htcAccountProvisioningView = htcAccountProvisioningView;
    }

    protected void addHTCAccount(Activity callingActivity) {

        AccountManager accountManager = AccountManager.get(context);
        Bundle options = new Bundle();

        // Progress-bar positions from the launching intent are forwarded only when the backup
        // switch came from oobe or wizard; missing extras default to 0.
        if (callingActivity.getIntent() != null
                && (CSBIHelper.getBackupSwitchFromValue() == BACKUP_SWITCH_FROM_Value.oobe
                        || CSBIHelper.getBackupSwitchFromValue() == BACKUP_SWITCH_FROM_Value.wizard)) {
            options.putInt("ProgressBarNumber",
                    callingActivity.getIntent().getIntExtra("ProgressBarNumber", 0));
            options.putInt("ProgressBarMaxNumber",
                    callingActivity.getIntent().getIntExtra("ProgressBarMaxNumber", 0));
        }

        AddHTCAccountCallback callback = new AddHTCAccountCallback(this);

        StartAddHTCAccountTask startAddHTCAccountTask = new StartAddHTCAccountTask(this, callingActivity);

        // No activity is passed, so the future yields an intent rather than opening the sign-in
        // screen. AddHTCAccountCallback handles failures, while StartAddHTCAccountTask waits off
        // the main thread and launches the intent.
        AccountManagerFuture<Bundle> addHTCAccountFuture = accountManager.addAccount(
                "com.htc.cs", "default",
                null, options, null, callback, null);

        startAddHTCAccountTask.execute(addHTCAccountFuture);

    }

    protected void getHTCAccountName(Activity callingActivity) {
        (new GetHTCAccountNameTask(this, callingActivity)).execute();
    }

    protected void provisionHTCAccountForLegacyRestore(Activity callingActivity){
        (new TempTokenTask(this, context, callingActivity)).execute();
    }
}
