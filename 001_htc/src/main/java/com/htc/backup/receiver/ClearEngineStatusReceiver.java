/*
 * Accepts only full-boot, quick-boot (HTC and platform spellings) and
 * restore-notification-dismissed broadcasts. It passes the original action to RebootIntentService,
 * which reconciles backup and restore state.
 */
package com.htc.backup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearEngineStatusReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ClearEngineStatusReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LOGGER.debug("onReceive: intent= {}", intent);

        String action = intent.getAction();
        if (!(Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.RESTORE_NOTIFICATION_DISMISSED".equals(action))) {
            LOGGER.debug("{} is not one of quick boot, return", intent);
            return;
        }

        // "brm" is the preferences file that RebootIntentService and IdentityReceiver use for
        // "currentState" and "provisioned".
        SharedPreferences prefsForBrm = context.getSharedPreferences("brm", 0);

        if (prefsForBrm == null) {
            LOGGER.debug("engine state is null, returning");
            return;
        }

        Intent i = new Intent(RebootIntentService.INTENT_ACTION_REBOOT_TIGGER);
        i.setClass(context, RebootIntentService.class);
        // originAction tells the service which event happened. Only quick boot takes its resume
        // path; any other origin, including a full boot, ends with state reset to "ready".
        i.putExtra("originAction", action);
        context.startService(i);
    }

}
