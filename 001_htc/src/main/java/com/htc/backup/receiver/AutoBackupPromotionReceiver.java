/*
 * When the setup wizard finishes, starts AutoBackupNotificationScheduler with the timer action.
 * This begins the countdown for the auto-backup promotion notification. Every other broadcast is
 * ignored.
 */
package com.htc.backup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.backup.AutoBackupNotificationScheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoBackupPromotionReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoBackupPromotionReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LOGGER.trace("on handle intent");

        // The null check skips intents with no action before comparing it.
        if(intent.getAction() != null && intent.getAction().equals("com.htc.intent.action.SETUP_WIZARD_FINISHED")) {

            LOGGER.debug("Received SETUP_WIZARD_FINISHED intent");

            //Start Timer for autoBackup Promotion Notification
            context.startService(new Intent("com.htc.backup.autoBackupNotificationTimer")
                                                .setClass(context, AutoBackupNotificationScheduler.class));
        }
    }
}
