/*
 * Provides static helpers that schedule and cancel the reminder alarm. Each helper is tied to
 * ContextualReminderActionsIntentService and ContextualReminderControlService through intent
 * actions. Every alarm fires an OBSERVER_START intent at the actions service. The chosen trigger
 * time is also saved under the contextualTime preference, so it can be restored later. The first
 * alarm uses the config's contextual interval, and later alarms use its waiting interval. Both are
 * measured from the current time.
 */
package com.htc.backup.notifications.contextual;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.htc.backup.oobe.OobeUtilities;
import com.htc.backup.provider.SettingsModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextualReminderScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContextualReminderScheduler.class);
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss.SSS z");

    /**
     * Sends OBSERVER_STOP directly to the control service, which performs the full teardown if its
     * feature and config checks pass.
     */
    public static void clearContextualReminderNotification(Context context) {
        LOGGER.debug("clearContextualReminderNotification");
        Intent controlBackgrooundService = new Intent(context, ContextualReminderControlService.class);
        controlBackgrooundService.setAction(ContextualReminderControlService.CONTEXTUAL_REMINDER_OBSERVER_STOP);
        context.startService(controlBackgrooundService);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
     * scheduling again replaces the pending alarm instead of adding one.
     */
    public static void scheduleContextualReminderAlarmAt(Context context, long triggerTime) {
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putLong("contextualTime", triggerTime).commit();
        LOGGER.debug("Scheduling contextual reminder service up alarm: triggerTime={}",
                DATE_FORMATTER.format(triggerTime));
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putLong("contextualTime", triggerTime).commit();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent actions = new Intent(context, ContextualReminderActionsIntentService.class);
        actions.setAction(ContextualReminderControlService.CONTEXTUAL_REMINDER_OBSERVER_START);
        PendingIntent pi = PendingIntent.getService(context, 0, actions, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP uses wall-clock milliseconds and wakes the device. For example, now plus an
        // interval of 3,600,000 fires one hour later.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pi);
    }

    public static void scheduleFirstContextualReminder(Context context) {
        try {
            // The first alarm is set only when the config is available, OOBE is complete and
            // backup is still off. A RemoteException from the config lookup schedules nothing.
            if (DMConfigModelDataBinding.getAppDMConfigModel(context).isAvailable() &&
                    OobeUtilities.isOobeCompleted(context) &&
                    !(new SettingsModel(context)).enabled()) {
                LOGGER.debug("schedulingFirstContextualReminder");
                ContextualReminderScheduler.scheduleContextualReminderAlarmAt(context,
                        Calendar.getInstance().getTimeInMillis() + DMConfigModelDataBinding.getAppDMConfigModel(
                                context).getConfig()
                                .getContextualInterval());
            }
        } catch(RemoteException e){
            LOGGER.error("scheduleNextContextualReminder : " + e.getMessage());
        }
    }

    /**
     * Called after a notification is shown or dismissed, under the same conditions as the first
     * alarm but with the waiting interval.
     */
    public static void scheduleNextContextualReminder(Context context) {
        try {
            if (OobeUtilities.isOobeCompleted(context) &&
                    !(new SettingsModel(context)).enabled() &&
                    DMConfigModelDataBinding.getAppDMConfigModel(context).isAvailable()) {
                LOGGER.debug("schedulingNextContextualReminder");
                scheduleContextualReminderAlarmAt(context,
                        Calendar.getInstance().getTimeInMillis() + DMConfigModelDataBinding.getAppDMConfigModel(
                                context).getConfig()
                                .getContextualIntervalWaiting());
            }
        } catch(RemoteException e){
            LOGGER.error("scheduleNextContextualReminder : " + e.getMessage());
        }
    }

    /**
     * Removing contextualTime also stops ContextualReminderActionsIntentService from rescheduling
     * the alarm when it restores state.
     */
    public static void stopContextualReminderAlarm(Context context) {
        LOGGER.debug("stopContextualReminderAlarm");
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().remove("contextualTime").commit();
        // Must match the PendingIntent built in scheduleContextualReminderAlarmAt, or the alarm is not cancelled
        Intent mIntent = new Intent(context, ContextualReminderActionsIntentService.class);
        mIntent.setAction(ContextualReminderControlService.CONTEXTUAL_REMINDER_OBSERVER_START);
        PendingIntent pi = PendingIntent.getService(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }

}
