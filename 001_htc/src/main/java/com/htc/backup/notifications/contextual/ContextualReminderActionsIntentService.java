/*
 * Acts as the entry point for contextual backup reminder actions, run on the IntentService worker
 * thread. Each intent passes three gates: device owner, active backup service, and an available DM
 * configuration. Observer and notification actions are forwarded unchanged, with their trigger
 * extra, to ContextualReminderControlService. UPDATE_NOTIFICATION rebuilds reminder state from
 * shared preferences. SCHEDULE_FIRST_TIME delegates the first alarm to
 * ContextualReminderScheduler.
 */
package com.htc.backup.notifications.contextual;

import android.content.Intent;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.htc.backup.DMConfiguredIntentService;
import com.htc.backup.oobe.OobeUtilities;
import com.htc.backup.provider.SettingsModel;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextualReminderActionsIntentService extends DMConfiguredIntentService {

    /**
     * Action that restores the reminder's saved state, such as the observer flag, notification
     * flag and pending alarm time.
     */
    public static final String UPDATE_NOTIFICATION = "contextual_reminder_notification_UPDATE";
    /**
     * Action that schedules the first reminder alarm one contextual interval from now.
     */
    public static final String SCHEDULE_FIRST_TIME = "contextual_reminder_scheduler_FIRST_TIME";

    private static final Logger LOGGER = LoggerFactory.getLogger(ContextualReminderActionsIntentService.class);

    /**
     * Per-instance cache of the fetchConfig result, so the config is fetched only until one call
     * succeeds.
     */
    private boolean isDmConfigAvailable = false;

    public ContextualReminderActionsIntentService() {
        super("ContextualReminderActionsIntentService");
    }

    /**
     * Rebuilds reminder state from the preferences written by ContextualReminderControlService and
     * ContextualReminderScheduler. It runs only after OOBE is complete, the DM config is available
     * and backup is not yet enabled.
     */
    private void updateContextualReminderNotification() {
        try {
            LOGGER.debug("updateContextualReminderNotification");
            if (OobeUtilities.isOobeCompleted(getApplicationContext())
                    && DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext()).isAvailable()
                    && !new SettingsModel(getApplicationContext()).enabled()) {

                LOGGER.debug("updateContextualReminderNotification for previous states");
                // The restored actions are sent to this service itself, so they pass the owner,
                // backup and config gates again before being forwarded.
                Intent controlApp = new Intent(getApplicationContext(), ContextualReminderActionsIntentService.class);
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                        getBoolean("contextualReminderNotificationIsOn", false)) {
                    controlApp.setAction(ContextualReminderControlService.CONTEXTUAL_REMINDER_NOTIFICATION_SHOW);
                    getApplicationContext().startService(controlApp);
                }

                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                        getBoolean("contextualReminderObserverIsOn"
                                , false)) {
                    controlApp.setAction(
                            ContextualReminderControlService.CONTEXTUAL_REMINDER_OBSERVER_START);
                    getApplicationContext().startService(controlApp);
                }

                // The alarm is restored only while contextualTime exists, and
                // stopContextualReminderAlarm removes that key, so a stopped reminder stays
                // stopped.
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                        contains("contextualTime")) {
                    // A saved time still in the future is reused as is. For example, a saved 10:00
                    // checked at 09:00 fires at 10:00.
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                            getLong("contextualTime", 0)
                            > Calendar.getInstance().getTimeInMillis()) {
                        LOGGER.debug("set contetual reminder effective again with the last time");
                        ContextualReminderScheduler.scheduleContextualReminderAlarmAt(getApplicationContext()
                                , PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong(
                                "contextualTime", 0));
                    } else {
                        LOGGER.debug("set contetual reminder effective again with new time as current time");
                        // A saved time already in the past is replaced by now plus the contextual
                        // interval. For example, a saved 10:00 checked at 11:00 fires at 11:00
                        // plus that interval, rather than at once.
                        ContextualReminderScheduler.scheduleContextualReminderAlarmAt(getApplicationContext(),
                                Calendar.getInstance().getTimeInMillis() + DMConfigModelDataBinding.
                                        getAppDMConfigModel(getApplicationContext()).getConfig().getContextualInterval());
                    }
                }
            }
        } catch (RemoteException e) {
            LOGGER.error("scheduleContextualReminder : " + e.getMessage());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents from non-owner users are dropped without any work.
        if (!Utility.isOwner(getApplicationContext())) {
            LOGGER.debug("not in owner mode.");
            return;
        }

        if (!Utility.isBackupServiceActive(getApplicationContext())) {
            LOGGER.debug("backup service is not active");
            return;
        }

        if (intent != null) {
            LOGGER.debug("ContextualReminderActionsIntentService get action {}", intent.getAction());
            // While the config is still unavailable, each new intent retries fetchConfig.
            if(!isDmConfigAvailable){
                isDmConfigAvailable = fetchConfig();
            }
            if (isDmConfigAvailable) {
                // An intent with a null action passes the gates but does nothing.
                if(intent.getAction() != null) {
                    // The four control actions are compared case-insensitively, but
                    // UPDATE_NOTIFICATION and SCHEDULE_FIRST_TIME below must match exactly.
                    if (intent.getAction().equalsIgnoreCase(
                            ContextualReminderControlService.CONTEXTUAL_REMINDER_OBSERVER_START)
                            || intent.getAction().equalsIgnoreCase(
                            ContextualReminderControlService.CONTEXTUAL_REMINDER_NOTIFICATION_SHOW)
                            || intent.getAction().equalsIgnoreCase(
                            ContextualReminderControlService.CONTEXTUAL_REMINDER_NOTOFICATION_DISMISS)
                            || intent.getAction().equalsIgnoreCase(
                            ContextualReminderControlService.CONTEXTUAL_REMINDER_OBSERVER_STOP)) {
                        Intent controlApp = new Intent(getApplicationContext(), ContextualReminderControlService.class);
                        controlApp.setAction(intent.getAction());
                        // The trigger extra is copied only when present, so alarm-driven START
                        // intents reach the control service without one.
                        if (intent.hasExtra(ContextualReminderControlService.CONTEXTUAL_REMINDER_TIGGER)) {
                            controlApp.putExtra(ContextualReminderControlService.CONTEXTUAL_REMINDER_TIGGER, intent.
                                    getStringExtra(ContextualReminderControlService.CONTEXTUAL_REMINDER_TIGGER));
                        }
                        getApplicationContext().startService(controlApp);
                    } else if (intent.getAction().equals(UPDATE_NOTIFICATION)) {
                        updateContextualReminderNotification();
                    } else if (intent.getAction().equals(SCHEDULE_FIRST_TIME)) {
                        ContextualReminderScheduler.scheduleFirstContextualReminder(getApplicationContext());
                    }
                }
            }else {
                LOGGER.debug("ContextualReminderActionsIntentService DmConfig is not available");
            }
        }
    }
}
