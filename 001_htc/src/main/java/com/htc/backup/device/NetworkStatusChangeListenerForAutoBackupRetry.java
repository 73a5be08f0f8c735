package com.htc.backup.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.htc.backup.BackupScheduler;
import com.htc.backup.CommonUtil;

/**
 * Manifest receiver for connectivity changes, enabled while a scheduled backup waits for the
 * network. When a network is connected it sends BackupScheduler
 * ACTION_RETRY_BACKUP_NETWORK_CHANGE; the scheduler checks the network and disables this
 * receiver once the backup can start.
 */
public class NetworkStatusChangeListenerForAutoBackupRetry extends BroadcastReceiver {

    public static void enable(Context context) {
        CommonUtil.registerReceiver(true, context, NetworkStatusChangeListenerForAutoBackupRetry.class);
    }

    public static void disable(Context context) {
        CommonUtil.registerReceiver(false, context, NetworkStatusChangeListenerForAutoBackupRetry.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            context.startService(new Intent(BackupScheduler.ACTION_RETRY_BACKUP_NETWORK_CHANGE)
                    .setClass(context, BackupScheduler.class));
        }
    }
}
