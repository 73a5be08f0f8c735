/*
 * Passes a per-package "restore data applied" broadcast on to BackupRestoreManager as an
 * "HtcRestoreDataApplied" service request. The request carries the package name and the "success"
 * flag.
 */
package com.htc.backup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.backup.BackupRestoreManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreDataApplied extends BroadcastReceiver {

    private final static Logger LOGGER = LoggerFactory.getLogger(RestoreDataApplied.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        LOGGER.debug("Hello, hello, my Ace Man, my Mellow {}", intent);

        // The package name is the scheme-specific part of the data URI: "package:com.example.app"
        // gives "com.example.app". The data URI and extras must be present.
        LOGGER.debug("package name from intent: {}", intent.getData().getSchemeSpecificPart());
        LOGGER.debug("was restore data applied successfully: {}", intent.getExtras().getBoolean("success"));

        final Intent fgIntent = new Intent();
        fgIntent.setClass(context, BackupRestoreManager.class);
        fgIntent.setAction("HtcRestoreDataApplied");
        fgIntent.putExtra("package", intent.getData().getSchemeSpecificPart());
        // Without a "success" extra, getBoolean yields false.
        fgIntent.putExtra("success", intent.getExtras().getBoolean("success"));
        context.startService(fgIntent);

    }
}
