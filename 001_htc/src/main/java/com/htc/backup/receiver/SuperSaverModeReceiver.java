/*
 * When the power saver broadcasts its OFF action, sends BackupRestoreManager a resume request
 * flagged with ExtremePowerSaving; any other or null action is only logged.
 */
package com.htc.backup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.backup.BackupRestoreManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuperSaverModeReceiver extends BroadcastReceiver {
  private static final Logger LOGGER = LoggerFactory.getLogger(SuperSaverModeReceiver.class);
  @Override
  public void onReceive(Context context, Intent intent) {
    LOGGER.info("on receiving action {}", intent.getAction());
    if (intent.getAction() != null && intent.getAction().equals("com.htc.server.htcpowersaver.action.OFF")){
        LOGGER.info("going to send resume event");
        Intent i = new Intent();
        i.setClass(context, BackupRestoreManager.class);
        i.setAction("resume");
        // This extra marks the resume as triggered by leaving the power saver mode.
        i.putExtra("ExtremePowerSaving", true);
        context.startService(i);
    }else{  
        LOGGER.info("let's rest");
    } 
  }

}
