/*
 * Forwards the end of a backup pass to BackupRestoreManager as a "TransportBackupFinish" service
 * request. This happens only when the BACKUP_END broadcast names this app's own transport; ends
 * reported for other transports are dropped.
 */
package com.htc.backup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.backup.BackupRestoreManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupReceiver extends BroadcastReceiver {

    private final static Logger LOGGER = LoggerFactory.getLogger(BackupReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Backup step end
        LOGGER.debug("Received backup end with transport {}", intent.getStringExtra("TRANSPORT"));
        // Calling equals on the constants means a null action or a missing TRANSPORT extra simply
        // fails the test.
        if ("com.htc.backup.BACKUP_END".equals(intent.getAction())
                && "com.htc.backup"
                        .equals(intent.getStringExtra("TRANSPORT"))) {

            final Intent buIntent = new Intent("TransportBackupFinish");
            context.startService(buIntent.setClass(context, BackupRestoreManager.class));
        }
    }

}
