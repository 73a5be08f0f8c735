/*
 * Clears backup state when the HTC account or the linked Weibo social account is removed. Both
 * paths remove the stored account id. If a backup storage is selected, they also disable scheduled
 * backups and return "currentState" in "brm" to "ready", stopping the foreground task service when
 * a job was running. They then clear backup status and tell the storage the account changed. The
 * HTC-account path runs later on a Handler and also clears key-rotation data. The social path runs
 * inline, turns backup off in the settings model and notifies settings observers. A
 * RemoteException is logged and ends the cleanup at the failing call.
 */
package com.htc.backup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;

import com.htc.backup.provider.Settings;
import com.htc.backup.provider.SettingsModel;
import com.htc.backup.state.BackupStatus;
import com.htc.backup.task.ForegroundTaskService;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.util.CSBIHelper;
import com.htc.cs.backup.util.KeyRotationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityReceiver extends BroadcastReceiver {

    final static String ACTION_ACCOUNT_REMOVED = "com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED";

    final static String ACTION_SOCIAL_ACCOUNT_REMOVED = "com.htc.cn.social.weibo.ACCOUNT_REMOVED";

    final static Logger LOGGER = LoggerFactory.getLogger(IdentityReceiver.class);

    /**
     * The Handler is bound to the looper of the thread that creates the receiver. The HTC-account
     * cleanup therefore runs as a later message, after onReceive has returned.
     */
    private final Handler accountRemovalHandler = new Handler();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        LOGGER.debug("onReceive: intent={}", intent);

        if (intent == null) {
            return;
        }

        if (ACTION_ACCOUNT_REMOVED.equals(intent.getAction())) {
            accountRemovalHandler.post(new Runnable() {
                @Override
                public void run() {
                    // In this path the model is used only for logging. Its enabled() call can
                    // throw the RemoteException caught below.
                    final SettingsModel model = new SettingsModel(context);
                    try {

                        // 1. disable auto sync task
                        // 2. cancel tasks in progress
                        // 3. clear backup foot print
                        // clear provisioning state
                        LOGGER.debug("model.enabled()={}", model.enabled());
                        LOGGER.debug("StorageFactory.storageSelected={}", StorageFactory.storageSelected(context));
                        // The account id is removed even when no storage is selected.
                        CSBIHelper.removeAccountId();
                        if (StorageFactory.storageSelected(context)) {

                            // 1. disable auto sync task
                            LOGGER.debug("Identity ACCOUNT_REMOVED, about to remove all backup status of the current HTC account.");
                            SettingsModel.setScheduledEnabled(context, false);

                            // 2. cancel tasks in progress
                            SharedPreferences prefsForBrm = context
                                    .getApplicationContext()
                                    .getSharedPreferences("brm", Context.MODE_PRIVATE);

                            // clear schedule on step task
                            String currently = prefsForBrm.getString("currentState", "ready");
                            // Any state other than "ready" means a job is in progress. commit
                            // writes the reset synchronously before the foreground service is
                            // stopped.
                            if (!currently.equals("ready")) {
                                prefsForBrm.edit().putString("currentState", "ready").commit();

                                // stop foreground service
                                ForegroundTaskService.stop(context.getApplicationContext());
                            }

                            // 3. clear backup foot print
                            BackupStatus.getInstance(context).clearBackupStatus();
                            // The storage is told about the account change only after the backup
                            // status has been cleared.
                            StorageFactory.getStorage(context,true).htcAccountChange();
                            // clear provisioning state
                            new KeyRotationController(context).clearLocalData();
                        }

                    } catch (RemoteException e) {
                        LOGGER.error(e.getMessage());
                    }
                }
            });
        } else if (ACTION_SOCIAL_ACCOUNT_REMOVED.equals(intent.getAction())) {
            final SettingsModel model = new SettingsModel(context);
            try {

                // 1. disable auto sync task
                // 2. cancel tasks in progress
                // 3. clear backup foot print
                LOGGER.debug("model.enabled()={}", model.enabled());
                LOGGER.debug("StorageFactory.storageSelected={}", StorageFactory.storageSelected(context));
                // As in the HTC-account path, the account id is removed before the storage check.
                CSBIHelper.removeAccountId();
                if (StorageFactory.storageSelected(context)) {

                    // 1. disable auto sync task
                    LOGGER.debug("Secondary  identity ACCOUNT_REMOVED, about to remove all backup status of the current HTC account.");
                    SettingsModel.setScheduledEnabled(context, false);

                    // Unlike the HTC-account path, this also turns backup off in the settings
                    // model.
                    model.setEnabled(false);

                    // 2. cancel tasks in progress
                    SharedPreferences prefsForBrm = context
                            .getApplicationContext()
                            .getSharedPreferences("brm", Context.MODE_PRIVATE);

                    // clear schedule on step task
                    String currently = prefsForBrm.getString("currentState", "ready");
                    if (!currently.equals("ready")) {
                        prefsForBrm.edit().putString("currentState", "ready").commit();

                        // stop foreground service
                        ForegroundTaskService.stop(context.getApplicationContext());
                    }

                    // 3. clear backup foot print
                    BackupStatus.getInstance(context).clearBackupStatus();
                    // After the storage is told of the change, Settings.notifyUpdate lets
                    // observers see that backup is now disabled.
                    StorageFactory.getStorage(context,true).htcAccountChange();
                    // notify settings update
                    Settings.notifyUpdate(context);

                }

            } catch (RemoteException e) {
                LOGGER.error(e.getMessage());
            }

        } else {
            // Other actions are only logged.
            LOGGER.info("ignore {}", intent.getAction());
        }

        return;
    }
}
