/*
 * Drives the contextual backup reminder as a started service, switching between two phases. In the
 * observer phase, content observers watch raw contacts and the SMS outbox. In the notification
 * phase, a reminder notification is shown. Which phase is active, and how often the user has
 * dismissed the reminder, is kept in default shared preferences, where
 * ContextualReminderActionsIntentService reads it back to restore state. Each command requires
 * backup to be available, the DM config to be available, and an authorization code of 0. Once the
 * dismiss count reaches the configured maximum, everything is torn down and no alarm is left
 * pending.
 */
package com.htc.backup.notifications.contextual;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.htc.backup.observer.ContactObserver;
import com.htc.backup.observer.SMSObserver;
import com.htc.backup.oobe.BackupSettings;
import com.htc.backup.provider.SettingsModel;
import com.htc.cs.backup.service.model.DMConfigModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextualReminderControlService extends Service {

    public static final String CONTEXTUAL_REMINDER_NOTIFICATION_SHOW = "contextual_reminder_notification_SHOW";

    public static final String CONTEXTUAL_REMINDER_NOTOFICATION_DISMISS = "contextual_reminder_notification_DISMISS";

    public static final String CONTEXTUAL_REMINDER_OBSERVER_START = "contextual_reminder_observer_START";

    public static final String CONTEXTUAL_REMINDER_OBSERVER_STOP = "contextual_reminder_observer_STOP";

    /**
     * Extra key naming what triggered the reminder; its value is used only in the log line when
     * the notification is shown.
     */
    public static final String CONTEXTUAL_REMINDER_TIGGER = "contextual_reminder_trigger";

    public static final String CONTEXTUAL_TIGGER_SMS_SENT = "sms_sent";

    public static final String CONTEXTUAL_TIGGER_CONTACT_ADDED = "contact_added";

    /**
     * Preference key for the number of times the user swiped the reminder away, compared against
     * the configured max retries.
     */
    public static final String CONTEXTUAL_REMINDER_NOTIFICATION_DISMISS_COUNT = "contextual_reminder_notification_dismiss_count";

    /**
     * Action and boolean extra set on the BackupSettings intent, so the opened activity can tell
     * it was launched from the reminder.
     */
    public static final String CONTEXTUAL_REMINDER_BACKUP_SIGNUP = "contextual_reminder_backup_signup";

    private static final Logger LOGGER = LoggerFactory.getLogger(ContextualReminderControlService.class);
    private Uri uriSms = Uri.parse("content://sms/outbox");

    /**
     * The observers are static, so a new service instance can still unregister observers that an
     * earlier instance registered.
     */
    private static ContactObserver contactObserver;
    private static SMSObserver smsObserver;

    private SettingsModel settings;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new SettingsModel(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                LOGGER.debug("ContextualReminderBackgroundService : " + intent.getAction());
                // All actions are ignored unless backup is available and the DM config is
                // available with authorization code 0.
                if (settings.backupFeatureAvailable() &&
                        DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext()).isAvailable()
                        && DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext()).getAuthorizationCode() == 0) {
                    if (CONTEXTUAL_REMINDER_OBSERVER_START.equalsIgnoreCase(intent.getAction())) {
                        // Starting observers after the dismiss limit is reached turns into a full
                        // stop, which clears the alarm so the reminder does not come back.
                        if (!isContextualReminderDismissCountReached(ContextualReminderControlService.this)
                                ) {
                            PreferenceManager.getDefaultSharedPreferences(ContextualReminderControlService.this).
                                    edit().putBoolean("contextualReminderObserverIsOn", true).commit();
                            registerAllObservers();
                        }else{
                            stopContextualReminderNotifications(ContextualReminderControlService.this);
                            LOGGER.debug("Contextual Reminder Notification Count Reached. Not starting the observers.");
                        }
                    } else if (CONTEXTUAL_REMINDER_OBSERVER_STOP.equalsIgnoreCase(intent.getAction())) {
                        stopContextualReminderNotifications(ContextualReminderControlService.this);
                    } else if (CONTEXTUAL_REMINDER_NOTIFICATION_SHOW.equalsIgnoreCase(intent.getAction())) {
                        // Showing the notification ends the observer phase first, so contact or
                        // SMS changes cannot fire a second SHOW while the notification is up.
                        PreferenceManager.getDefaultSharedPreferences(ContextualReminderControlService.this).
                                edit().putBoolean("contextualReminderObserverIsOn", false).commit();
                        unregisterAllObservers();
                        // If backup was enabled in the meantime, or the dismiss limit was reached,
                        // no notification is shown and the reminder is stopped for good.
                        if (!settings.enabled() && !isContextualReminderDismissCountReached(ContextualReminderControlService.this)) {
                            PreferenceManager.getDefaultSharedPreferences(ContextualReminderControlService.this).
                                    edit().putBoolean("contextualReminderNotificationIsOn", true).commit();
                            showContextualReminderNotification(ContextualReminderControlService.this,
                                    intent.getStringExtra(ContextualReminderControlService.CONTEXTUAL_REMINDER_TIGGER));
                        } else {
                            stopContextualReminderNotifications(ContextualReminderControlService.this);
                        }
                    } else if (CONTEXTUAL_REMINDER_NOTOFICATION_DISMISS.equalsIgnoreCase(intent.getAction())) {
                        PreferenceManager.getDefaultSharedPreferences(ContextualReminderControlService.this).
                                edit().putBoolean("contextualReminderNotificationIsOn", false).commit();
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                                ContextualReminderControlService.this);
                        // The count goes up by one per dismissal. With a max of 3, the third swipe
                        // makes the next START or SHOW stop the reminder.
                        int dismissCount = sharedPreferences.getInt(CONTEXTUAL_REMINDER_NOTIFICATION_DISMISS_COUNT, 0);
                        sharedPreferences.edit().putInt(CONTEXTUAL_REMINDER_NOTIFICATION_DISMISS_COUNT, dismissCount + 1).commit();
                        // A dismissal schedules the next alarm after the waiting interval, which
                        // later restarts the observer phase.
                        ContextualReminderScheduler.scheduleNextContextualReminder(ContextualReminderControlService.this);
                    }
                }else{
                    LOGGER.debug("ContextualReminderBackgroundService : BackupFeature is not available or DMconfig is not authorized");
                }
            }
        } catch(RemoteException e){
            LOGGER.error(e.getMessage());
        }
        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // call with a null intent does nothing.
        return START_STICKY;
    }

    /**
     * Each observer reference is nulled after unregistering, so calling this twice is harmless.
     */
    private void unregisterAllObservers(){
        LOGGER.debug("unregister all");
        if (contactObserver != null) {
            getContentResolver().unregisterContentObserver(contactObserver);
            contactObserver = null;
        }
        if (smsObserver != null) {
            getContentResolver().unregisterContentObserver(smsObserver);
            smsObserver = null;
        }
    }

    private void registerAllObservers(){
        // Clearing first keeps repeated START commands from stacking duplicate observers on the
        // same URIs.
        unregisterAllObservers();
        LOGGER.debug("register observers");
        contactObserver = new ContactObserver(new Handler(), getApplicationContext());
        // The true argument makes the observer also fire for changes under descendant URIs of raw
        // contacts.
        getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true,
                contactObserver);
        smsObserver = new SMSObserver(new Handler(), getApplicationContext());
        getContentResolver().registerContentObserver(uriSms, true, smsObserver);
    }

    /**
     * Uses the same notification id, 100, that showContextualReminderNotification posts under.
     */
    private void clearContexualReminderNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(100);
    }

    /**
     * Full teardown: both phase flags are cleared, the alarm and its saved time are removed, the
     * notification is cancelled and the observers are unregistered. The service then stops itself.
     * The dismiss count is left untouched.
     */
    private void stopContextualReminderNotifications(Context context) {
        LOGGER.debug("Stop Contexual Reminder Notifications");
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putBoolean("contextualReminderObserverIsOn", false).commit();
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putBoolean("contextualReminderNotificationIsOn", false).commit();
        ContextualReminderScheduler.stopContextualReminderAlarm(context);
        clearContexualReminderNotification(context);
        unregisterAllObservers();
        stopSelf();
    }

    /**
     * Compares the stored dismiss count with the config's max retries when the DM config is
     * available, and otherwise with the DMConfigModel singleton's value. With no stored count, 0
     * is used, so the limit counts as reached at once only when that maximum is 0 or less.
     */
    private boolean isContextualReminderDismissCountReached(Context context) {

        int dismissCount = PreferenceManager.getDefaultSharedPreferences(
                context).getInt(CONTEXTUAL_REMINDER_NOTIFICATION_DISMISS_COUNT, 0);
        int defautlReminderCount = DMConfigModel.getInstance().getContextualNotificationMaxRetries();

        return dismissCount >= (DMConfigModelDataBinding.getAppDMConfigModel(
                context).isAvailable() ? DMConfigModelDataBinding
                .getAppDMConfigModel(context.getApplicationContext()).getConfig()
                .getContextualNotificationMaxRetries() : defautlReminderCount);

    }

    private void showContextualReminderNotification(Context context, String trigger) {
        LOGGER.debug("Creating contextual reminder notification from {}", trigger);
        // The next alarm is scheduled before the notification is posted, so the reminder cycle
        // continues even if the user ignores it.
        ContextualReminderScheduler.scheduleNextContextualReminder(context);
        Intent openApp = new Intent(context, BackupSettings.class);
        openApp.setAction(CONTEXTUAL_REMINDER_BACKUP_SIGNUP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                putExtra(CONTEXTUAL_REMINDER_BACKUP_SIGNUP, true).putExtra("default_backup_on", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(openApp);
        // Tapping the notification opens BackupSettings as a new task with backup signup and
        // default-on extras. FLAG_UPDATE_CURRENT refreshes the extras on any existing
        // PendingIntent for request code 0.
        PendingIntent pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent deleteContextualIntent = new Intent(context, ContextualReminderControlService.class);
        deleteContextualIntent.setAction(CONTEXTUAL_REMINDER_NOTOFICATION_DISMISS);
        // Swiping the notification away sends DISMISS straight to this service, bypassing the
        // owner and config gates in ContextualReminderActionsIntentService.
        PendingIntent deleteContextualPi = PendingIntent.getService(context, 0, deleteContextualIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder mBuilder = new Notification.Builder(context)
                .setSmallIcon(com.htc.backup.R.drawable.ic_stat_notify_backup_sync)
                .setOngoing(false)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentTitle(
                        context.getString(com.htc.backup.R.string.backup_reminder_notification_title))
                .setContentText(
                        context.getString(com.htc.backup.R.string.backup_reminder_notification_text))
                .setContentIntent(pi)
                .setWhen(System.currentTimeMillis())
                .setDeleteIntent(deleteContextualPi)
                .setStyle(
                        new Notification.BigTextStyle().bigText(
                                context.getString(com.htc.backup.R.string.backup_reminder_notification_text)));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // Auto-cancel removes the notification on tap; only a swipe fires the delete intent, so
        // only a swipe adds to the dismiss count.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(100, notification);
    }
}
