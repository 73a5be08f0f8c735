/*
 * Reacts to boot and setup-wizard broadcasts in two independent stages inside onReceive. First, on
 * BOOT_COMPLETED it asks AppModel whether the user enabled both backup and scheduled backup, and
 * if so starts BackupScheduler with the schedule action. Second, when Utility.isAndroidM holds and
 * the showViewMoreNotification preference is false, it decides whether to post the view-more
 * notification through showViewMoreNtf. After boot that needs OOBE to be completed; after the
 * setup wizard it happens only once, recorded in the oobeCompleted preference.
 */
package com.htc.backup.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.htc.backup.BackupScheduler;
import com.htc.backup.R;
import com.htc.backup.oobe.Launcher;
import com.htc.backup.oobe.OobeUtilities;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.service.model.AppModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleBackupReceiver extends BroadcastReceiver {

  private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleBackupReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent) {
      LOGGER.debug("onReceive: intent= {}", intent);
      String action = intent.getAction();
      LOGGER.info("action={}", new Object[] { action });
      // Any action other than boot is logged as unknown here, yet still falls through to the
      // notification stage below, which is how SETUP_WIZARD_FINISHED reaches it.
      if ("android.intent.action.BOOT_COMPLETED".equals(action))
      {
        AppModel appModel = AppModel.get(context);
        // Both flags must be true; if either is off, no scheduling service is started after the
        // reboot.
        if ((appModel.isBackupScheduledUserEnabled()) &&
          (appModel.isBackupUserEnabled()))
        {
          LOGGER.debug("device rebooted, and user had enabled backup option. Schedule backup alarm");
          Intent schedulerIntent = new Intent(context, BackupScheduler.class);
          schedulerIntent.setAction("com.htc.backup.scheduleBackupAction");
          context.startService(schedulerIntent);
        }
      } else {
        LOGGER.error("invoked with unknown action: {}", action);
      }
     
      if (Utility.isAndroidM()) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showViewMoreNotification", false)) {
              if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
                LOGGER.info("isOobeCompleted={}", Boolean.valueOf(OobeUtilities.isOobeCompleted(context)));
                if (OobeUtilities.isOobeCompleted(context)) {
                  showViewMoreNtf(context);
                }
              } else if (action.equals("com.htc.intent.action.SETUP_WIZARD_FINISHED")) {
                boolean oobeCompleted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("oobeCompleted", false);
                LOGGER.info("oobeCompleted={}", Boolean.valueOf(oobeCompleted));
                // The oobeCompleted preference is a one-shot guard: the first
                // SETUP_WIZARD_FINISHED sets it and posts the notification, and later ones find it
                // true and do nothing.
                if (!oobeCompleted) {
                  PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("oobeCompleted", true).apply();
                  showViewMoreNtf(context);
                }
              }
           }
      }
   }
  
   /**
    * Builds a notification whose tap opens Launcher; CLEAR_TOP with SINGLE_TOP reuses an instance
    * already on the stack instead of stacking a new one.
    */
   public void showViewMoreNtf(Context appContext)
   {
     LOGGER.debug("Show notification when Android version > L");
     Intent launchAppIntent = new Intent(appContext, Launcher.class);
     launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  
     int launcherRq = 102;
     // With request code 102 and FLAG_UPDATE_CURRENT, a repeat call updates the existing
     // PendingIntent instead of creating a second one.
     PendingIntent notifyContIntent = PendingIntent.getActivity(appContext, launcherRq, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
     NotificationManager notifier = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
     Resources resources = appContext.getResources();
     String contentTitle = resources.getString(R.string.oobe_success_dailog_title);
     String msg = resources.getString(R.string.ntf_view_message);
     Notification.Builder builder = new Notification.Builder(appContext).setContentTitle(contentTitle).setContentText(msg).setTicker(msg).setContentIntent(notifyContIntent).setSmallIcon(R.drawable.ic_gps_backup);
     Notification notification = builder.build();
     notification.defaults |= Notification.DEFAULT_SOUND;
     // FLAG_NO_CLEAR keeps the notification from being removed by clear-all; because the id is
     // again 102, posting twice replaces it rather than adding another.
     notification.flags |= Notification.FLAG_NO_CLEAR;
     notifier.notify(102, notification);
   }
}
