package com.htc.backup.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.backup.BackupScheduler;
import com.htc.backup.CommonUtil;

/**
 * Manifest receiver for power connected and battery okay, enabled while a scheduled backup waits
 * for enough battery. It sends BackupScheduler ACTION_RETRY_BACKUP_POWERLEVEL_CHANGE; the
 * scheduler checks the level and disables this receiver once the backup can start.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    public static void enable(Context context) {
        CommonUtil.registerReceiver(true, context, PowerConnectionReceiver.class);
    }

    public static void disable(Context context) {
        CommonUtil.registerReceiver(false, context, PowerConnectionReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(BackupScheduler.ACTION_RETRY_BACKUP_POWERLEVEL_CHANGE)
                .setClass(context, BackupScheduler.class));
    }
}
