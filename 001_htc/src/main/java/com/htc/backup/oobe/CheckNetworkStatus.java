package com.htc.backup.oobe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.htc.backup.BackupRestoreManager;
import com.htc.backup.oobe.util.OobeCommonUtil;
import com.htc.backup.state.BackupStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shown by OobeUtilities.launchNetworkStatusCheckIfNeeded when a user-requested backup finds no
 * usable network. Without any connection it shows NoNetworkDialog; on mobile data that is not
 * allowed it shows CheckForWifiDialog, whose "mobile" answer starts the backup again. Every other
 * way out cancels the backup. The extra "ResetPhone" is passed on to the restarted backup.
 */
public class CheckNetworkStatus extends Activity implements DialogFragmentResponseCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckNetworkStatus.class);

    /**
     * Records that the user-requested backup did not run for want of a suitable network, and
     * clears the request so later scheduled backups are not taken as user-requested.
     */
    public static void cancelBackup(Activity activity) {
        Context context = activity.getApplicationContext();
        BackupStatus status = BackupStatus.getInstance(context);
        if (status.isBackupUserRequested()) {
            LOGGER.debug("cancelling the user-requested backup");
            status.backupFailed(BackupStatus.Error.NO_WIFI, CheckNetworkStatus.class.getSimpleName());
            status.setBackupUserRequested(false);
            com.htc.backup.provider.Settings.notifyUpdate(context);
        }
    }

    private void cancelAndFinish() {
        cancelBackup(this);
        startService(new Intent(BackupRestoreManager.Action.cancelPrepare).setClass(this, BackupRestoreManager.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager brings the dialog back by itself.
        if (savedInstanceState == null) {
            if (!OobeCommonUtil.isDataConnectionAvailable(this)) {
                NoNetworkDialog.getInstance(true, true).show(getFragmentManager(), "DIALOG_NO_NETWORK");
            } else {
                new CheckForWifiDialog().show(getFragmentManager(), "DIALOG_CONNECT_TO_WIFI");
            }
        }
    }

    @Override
    public void onBackPressed() {
        cancelBackup(this);
        super.onBackPressed();
    }

    @Override
    public String returnCallingActivityIntension() {
        return IS_CALLED_FOR_BACKUP;
    }

    @Override
    public void onDialogDismiss(String dialogName) {
        if (DIALOG_RESPONSE_WIFI.equals(dialogName)) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            cancelAndFinish();
        } else if (DIALOG_RESPONSE_MOBILE.equals(dialogName)) {
            // Mobile data is now allowed: request the backup again.
            startService(new Intent(BackupRestoreManager.Action.backup)
                    .setClass(this, BackupRestoreManager.class)
                    .putExtra(BackupRestoreManager.EXTRA_USER_REQUESTED, true)
                    .putExtra(BackupRestoreManager.EXTRA_RESET_PHONE,
                            getIntent().getBooleanExtra(BackupRestoreManager.EXTRA_RESET_PHONE, false)));
            finish();
        } else {
            cancelAndFinish();
        }
    }

    @Override
    public void onDialogCancel(String dialogName) {
        cancelAndFinish();
    }
}
