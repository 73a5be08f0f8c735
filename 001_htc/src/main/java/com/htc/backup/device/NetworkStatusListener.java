package com.htc.backup.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.backup.BackupRestoreManager;
import com.htc.backup.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manifest receiver for connectivity changes, enabled while a restore waits for the network. Once
 * a usable network is back it disables itself and sends BackupRestoreManager "networkAvailable".
 */
public class NetworkStatusListener extends BroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkStatusListener.class);

    public static void enable(Context context) {
        CommonUtil.registerReceiver(true, context, NetworkStatusListener.class);
    }

    public static void disable(Context context) {
        CommonUtil.registerReceiver(false, context, NetworkStatusListener.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (new NetworkStatus(context).isNetworkAvailable()) {
            LOGGER.debug("network is available");
            disable(context);
            context.startService(new Intent(BackupRestoreManager.Action.networkAvailable)
                    .setClass(context, BackupRestoreManager.class));
        }
    }
}
