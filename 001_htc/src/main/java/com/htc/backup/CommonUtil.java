/*
 * Static helpers for the backup app that count data for display (social and email accounts, apps,
 * contacts, SMS and MMS), post and cancel notifications, and set alarms. The methods share state
 * through default SharedPreferences keys and fixed notification ids. In the promotion flow,
 * scheduleAutoBackupNotificationTimer sets a repeating alarm aimed at
 * AutoBackupNotificationScheduler. showBackupPromotionNotification then sends Never and Later to
 * that service and Now to BackupSettings, and cancelNotifcationIfNeeded recognizes the Now action.
 * In the delayed opt-in flow, scheduleDelayBackupOptIn sets the "backupDelayTriggerTime" flag,
 * showDelayBackupOptinNowNotification posts only while it is set, and showing the promotion clears
 * it.
 */
package com.htc.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.RawContacts;

import com.htc.backup.oobe.BackupSettings;
import com.htc.backup.oobe.EnableHTCBackup;
import com.htc.backup.provider.SettingsModel;
import com.htc.backup.state.BackupStatus;
import com.htc.cs.backup.Utility.AccountTypes;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.util.BIHelper;
import com.htc.lib1.cc.util.HtcCommonUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtil {
    private static final String ANTI_MALWARE_CONSENT = "accepted-anti-malware-consent";
    /**
     * Id shared by showBackupPromotionNotification, cancelAutoBackupNotification and
     * cancelNotifcationIfNeeded, so each cancels the promotion that the first one posts.
     */
    public static final int AUTOBACKUP_PROMOTION_NOTIFICATION_ID = 100;
    /**
     * Id that lets clearDelayBackupOptInNotification remove what
     * showDelayBackupOptinNowNotification posts.
     */
    private static final int DELAYED_BACKUP_OPTIN_NOTIFICATION_ID = 250;
    private static final String FINSKY_XML = "apps/com.android.vending/sp/finsky.xml";
    /**
     * The action is part of the Intent that builds the alarm PendingIntent, so scheduling and
     * cancelling both have to use this same action to match.
     */
    private static final String INTENT_ACTION_SCHEDULE_AUTOBACKUP_NOTIFICATION = "com.htc.backup.scheduleAutoBackupNotification";
    private static final String INTENT_ACTION_USER_CLICKED_LATER = "com.htc.backup.laterShowAutoBackupNotification";
    private static final String INTENT_ACTION_USER_CLICKED_NEVER = "com.htc.backup.neverShowAutoBackupNotification";
    public static final String INTENT_ACTION_USER_CLICKED_NOW = "com.htc.backup.nowShowAutoBackupNotification";
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtil.class);
    /**
     * Used only to format millisecond timestamps in log messages.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss.SSS z");
    /**
     * Account types counted as social in getAccountsCount; a type is matched by exact string
     * equality.
     */
    private static final ArrayList<String> SUPPORTED_SOCIAL_ACCOUNTS = new ArrayList<String>(Arrays.asList(new String[] {
            "com.facebook.auth.login", "com.htc.socialnetwork.instagram", "com.htc.linkedin",
            "com.twitter.android.auth.login", "com.htc.socialnetwork.plurk", "com.htc.socialnetwork.flickr"}));
    /**
     * Account types counted as email in getAccountsCount; they are checked only for accounts that
     * did not already match the social list.
     */
    private static final ArrayList<String> SUPPORTED_EMAIL_ACCOUNTS = new ArrayList<String>(Arrays.asList(new String[] {
            "com.htc.android.mail", "com.htc.android.mail.eas" }));

    /**
     * Cancel a previously-displayed auto-backup notification
     */
    public static void cancelAutoBackupNotification(final Context context) {
        final NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not currently shown has no effect, so this is safe to call
        // unconditionally.
        mNM.cancel(AUTOBACKUP_PROMOTION_NOTIFICATION_ID);
    }

    /**
     * Cancel any scheduled auto-backup notification
     */
    public static void cancelAutoBackupNotificationAlarm(final Context context) {
        LOGGER.debug("Canceling periodic auto-backup promotion notification alarm");
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The rebuilt PendingIntent matches the scheduled one (same component, action and request
        // code 0), so the repeating alarm set by setPeriodicAutoBackupNotificationAlarm is
        // removed.
        alarmManager.cancel(getAutoBackupNotificationPendingIntent(context));
    }

    public static void cancelDelayBackupOptIn(final Context context) {
        LOGGER.debug("Canceling periodic delay backup notification");
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The key holds a boolean flag, not a time; false makes isProvisioningDelayed return false
        // and makes showDelayBackupOptinNowNotification skip posting.
        settings.edit().putBoolean("backupDelayTriggerTime", false).commit();
    }

    public static void cancelNotifcationIfNeeded(final Context context, final Intent intent) {
        // The BI click event is logged on every call, before the intent or its action is checked.
        BIHelper.logEvent(context, BIHelper.Event.autobackup_promotion_notification.toString(), Boolean.TRUE.toString(), "user_clicked_NOW");
        if (intent != null) {
            // Only an intent whose action matches INTENT_ACTION_USER_CLICKED_NOW, ignoring case,
            // clears the promotion and its "promoNotificationIsOn" flag; a null intent or any
            // other action leaves both as they are.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(INTENT_ACTION_USER_CLICKED_NOW)) {
                final NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNM.cancel(AUTOBACKUP_PROMOTION_NOTIFICATION_ID);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("promoNotificationIsOn", false).commit();
            }

        }
    }

    public static void clearDelayBackupOptInNotification(final Context context) {
        final NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(DELAYED_BACKUP_OPTIN_NOTIFICATION_ID);
    }

    /**
     * Reads the whole file as text in 4096-char chunks until read returns -1, using FileReader's
     * default charset. The reader is closed in finally even when a read throws, and the
     * IOException still reaches the caller.
     */
    private static String fileToString(final File file) throws IOException {
        FileReader fileInputStream = null;
        try {
            fileInputStream = new FileReader(file);
            final int BUFFER_SIZE = 1024 * 4;
            final char[] buffer = new char[BUFFER_SIZE];
            final StringBuilder out = new StringBuilder();
            for (;;) {
                final int rsz = fileInputStream.read(buffer);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
            return out.toString();
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    /**
     * Returns a two-element array {social, email}. For example, two accounts of a social type, one
     * of an email type and one of any other type give {2, 1}; the unlisted type is ignored.
     */
    public static int[] getAccountsCount(final Context context) {
        int totalSocialAccounts = 0;
        int totalEmailAccounts = 0;
        final AccountManager mAccountManager = AccountManager.get(context);
        final Account[] accounts = mAccountManager.getAccounts();
        for (final Account account : accounts) {
            if (SUPPORTED_SOCIAL_ACCOUNTS.contains(account.type)) {
                totalSocialAccounts++;
                // continue stops an account that matched the social list from also being checked
                // against the email list.
                continue;
            }
            if (SUPPORTED_EMAIL_ACCOUNTS.contains(account.type)) {
                totalEmailAccounts++;
            }
        }
        final int[] acountsCounts;
        if (com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("total social acounts" + String.valueOf(totalSocialAccounts));
            LOGGER.debug("total email acounts" + String.valueOf(totalEmailAccounts));
        }
        acountsCounts = new int[] {
                totalSocialAccounts, totalEmailAccounts,
        };
        return acountsCounts;
    }

    /**
     * Retrieve the number of APKs by parsing the manifest
     */
    public static int getApkCountFromManifest(final Context context, final String restoreSetName) {
        // A null restoreSetName falls back to the "RestoreSetName" preference. If that is missing
        // or empty the method returns 0 without touching the file system.
        String restoreName = restoreSetName;
        int apkCountFromManifest = 0;
        if (restoreName == null) {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            restoreName = sharedPref.getString("RestoreSetName", "");
        }

        if (restoreName.length() == 0) {
            LOGGER.debug("couldn't get RestoreSetName from prefs");
        } else {
            // Manifest path is <app files dir>/<restore name>.json, so for the name "set1" it
            // reads files/set1.json.
            final File manifestFile = new File(context.getFilesDir().getAbsolutePath() + "/" + restoreName + ".json");
            if (manifestFile.exists() && manifestFile.isFile()) {
                try {
                    final JSONObject jsonObject = new JSONObject(fileToString(manifestFile));
                    // A manifest without an "apks" array throws JSONException, which is logged
                    // below, and the count stays 0. A missing file also yields 0.
                    final JSONArray apkList = jsonObject.getJSONArray("apks");
                    apkCountFromManifest = apkList.length();
                    if (com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        LOGGER.debug("total apks in manifest: {}", apkCountFromManifest);
                    }
                } catch (final JSONException e) {
                    LOGGER.debug("exception reading jsonObject from manifest {}", e);
                } catch (final IOException e) {
                    LOGGER.debug("something went wrong while reading manifest for apkCount {}", e);
                }
            }
        }
        return apkCountFromManifest;
    }

    public static int getAppsCount(final Context context) {
        int totalApps = 0;
        // Defaults to true, so a RemoteException from SettingsModel makes the method count
        // installed apps rather than reading the manifest.
        boolean isRestoreFeatureAvailable = true;
        try {
            isRestoreFeatureAvailable = new SettingsModel(context).restoreFeatureAvailable();

        } catch (final RemoteException e) {
            LOGGER.error("Exception while checking if restore_feature_available"); //$NON-NLS-1$
        }
        // Installed apps are counted when restore is available or a backup already ran from this
        // phone. Otherwise the count comes from the last restore set's manifest.
        if (isRestoreFeatureAvailable || BackupStatus.getInstance(context).didBackupRanFromThisPhone()) {
            // Flags 0 asks for the default ApplicationInfo set of all installed packages, which is
            // then filtered by flags below.
            final List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
            final List<ApplicationInfo> packagesToDisplay = new ArrayList<ApplicationInfo>();
            for (final ApplicationInfo applicationInfo : packages) {
                if((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 1 && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
                    packagesToDisplay.add(applicationInfo);
                }
            }
            totalApps = packagesToDisplay.size();
            if (com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("total apps installed" + String.valueOf(totalApps));
            }
        } else {
            LOGGER.debug("display apk count from manifest for total apps installed");
            // Passing null makes getApkCountFromManifest read the restore set name from
            // preferences.
            totalApps = getApkCountFromManifest(context, null);
        }
        return totalApps;
    }

    private static PendingIntent getAutoBackupNotificationPendingIntent(final Context context) {
        final Intent intent = new Intent(context, AutoBackupNotificationScheduler.class);
        intent.setAction(INTENT_ACTION_SCHEDULE_AUTOBACKUP_NOTIFICATION);
        // Request code 0 plus FLAG_UPDATE_CURRENT means repeated calls return the same
        // PendingIntent identity, which cancelAutoBackupNotificationAlarm relies on.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static int getCategoryColor(final Context context) {
        return HtcCommonUtil.getCommonThemeColor(context, 8);
    }

    public static int getContactsCount(final Context context) {
        int totalContacts = 0;
        // Counts rows in RawContacts whose account type equals "com.htc.android.pcsc"; raw
        // contacts of other account types are not included.
        final Cursor contactCursor = context.getContentResolver().query(RawContacts.CONTENT_URI, null,
                RawContacts.ACCOUNT_TYPE + "=\"com.htc.android.pcsc\"", null, null); //$NON-NLS-1$
        // A null cursor from the resolver leaves the count at 0.
        if (contactCursor != null) {
            totalContacts = contactCursor.getCount();
            if (com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("total contacts" + String.valueOf(totalContacts));
            }
            contactCursor.close();
        }
        return totalContacts;
    }

    /**
     * Returns the number of SMS rows plus the number of MMS rows. For example, 40 SMS and 5 MMS
     * give 45, and a provider that returns a null cursor adds nothing.
     */
    public static int getConversationsCount(final Context context) {
        int totalconversationsCount = 0;
        // The application context is used so the queries do not depend on the lifetime of the
        // caller's context.
        final Cursor smsCursor = context.getApplicationContext().getContentResolver()
                .query(Uri.parse("content://sms"), null, null, null, null); //$NON-NLS-1$
        final Cursor mmsCursor = context.getApplicationContext().getContentResolver()
                .query(Uri.parse("content://mms"), null, null, null, null); //$NON-NLS-1$
        if (smsCursor != null) {
            totalconversationsCount = smsCursor.getCount();
            if (com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("total sms" + String.valueOf(totalconversationsCount));
            }
            smsCursor.close();
        }
        if (mmsCursor != null) {
            final int mmsCount = mmsCursor.getCount();
            if (com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("total mms" + String.valueOf(mmsCount));
            }
            totalconversationsCount += mmsCount;
            mmsCursor.close();
        }
        if (com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("total conversations" + String.valueOf(totalconversationsCount));
        }
        return totalconversationsCount;
    }

    public static boolean getCurrentValueForBackupEnableCheckBox(final AppModel model, final Context context) {
        final SharedPreferences signInSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean result;
        // The check is only whether the key exists, not its value. Once any value has been stored,
        // the user's scheduled and backup flags decide the result; before that the DM config's
        // opt-in default does.
        if (signInSharedPrefs.contains("isBackupScheduledUserEnabled")) {
            result = model.isBackupScheduledUserEnabled() && model.isBackupUserEnabled();
        } else {
            result = DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig().isOptInBackupDefault();
        }
        return result;
    }

    /**
     * Scans the identity provider's key/value rows for the first "autoBackup" key and returns its
     * parsed value. Boolean.parseBoolean gives true only for "true" in any case, so other text or
     * a missing row yields false.
     */
    public static boolean isCareAccountSignedIn(final Context context) {
        boolean CareAccountSignedIn = false;
        final String URL = "content://com.htc.cs.identity.provider.userdata/userdata";
        final Uri identity_uri = Uri.parse(URL);
        final String[] projection = new String[]{"key", "value"};
        final Cursor cursor = context.getContentResolver().query(identity_uri, projection, null, null, null);
        try {
            // The null check sits in the loop condition, so an unavailable provider skips the loop
            // and returns false.
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("key")).equals("autoBackup")) {
                    CareAccountSignedIn = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                    if (com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        LOGGER.debug("CareAccountSignedIn:  " + CareAccountSignedIn);
                    }
                    break;
                }
            }
        } catch (final Exception e) {
            LOGGER.debug("Something went wrong while reading care account userData from account content provider");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return CareAccountSignedIn;
    }

    /**
     * Returns true only when both gaps strictly exceed the DM-configured interval. With a 7-day
     * interval, now at day 10, last success at day 2 (gap 8) and last failure notification at day
     * 5 (gap 5), the result is false.
     */
    public static boolean isLastBackupSuccessPassedInterval(final Context context, final long currentTimestamp, final long mostRecentBackupSuccessTimestamp, final long mostRecentBackupFailNotificationTimestamp) {
        final long triggerBackupUnsuccessfuNotificationInterval = DMConfigModelDataBinding.getAppDMConfigModel(context.getApplicationContext()).getConfig().getBackupUnsuccessfulNotificationInterval();
        return currentTimestamp - mostRecentBackupFailNotificationTimestamp > triggerBackupUnsuccessfuNotificationInterval && currentTimestamp - mostRecentBackupSuccessTimestamp > triggerBackupUnsuccessfuNotificationInterval;
    }

    public static boolean isProvisioningDelayed(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the flag set by scheduleDelayBackupOptIn and cleared by cancelDelayBackupOptIn; it
        // defaults to false when never written.
        return settings.getBoolean("backupDelayTriggerTime", false);
    }

    public static boolean isStorageAccountMatchingCare(final Context context) {
        boolean isStorageAccountMatchingCare = false;
        // The accounts are compared only when the active storage is Google Drive, and a null
        // active storage yields false.
        if (StorageFactory.activeStorage(context) != null && StorageFactory.activeStorage(context).name.equalsIgnoreCase(StorageFactory.StorageSolution.GDRIVE.name)) {
            final AccountManager accountManager = AccountManager.get(context);
            final Account[] account = accountManager.getAccountsByType(AccountTypes.htc.getAccountType());
            if (account != null && account.length > 0) {
                // Only the first account of the HTC account type is compared, using case-sensitive
                // equality with the storage's cloud account name.
                if (account[0].name.equals(StorageFactory.getStorage(context, false).getCloudAccount())) {
                    isStorageAccountMatchingCare = true;
                }
            }
        }
        return isStorageAccountMatchingCare;
    }

    /**
     * Splits the text into 4000-char debug lines by recursing on the remainder. A 9000-char string
     * logs 4000, then 4000, then 1000 characters, and a null argument throws NullPointerException.
     */
    public static void longLogger(final String str) {
        if (str.length() > 4000) {
            LOGGER.debug(str.substring(0, 4000));
            longLogger(str.substring(4000));
        } else
            LOGGER.debug(str);
    }

    /**
     * Enables or disables the component in the package manager rather than registering at runtime.
     * The setting persists until changed, and DONT_KILL_APP keeps the app's process running.
     */
    public static void registerReceiver(final boolean shouldRegister, final Context context, final Class<?> classToRegister) {
        LOGGER.debug("going to register {} to be {}", classToRegister, shouldRegister);
        if (shouldRegister) {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, classToRegister),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {

            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, classToRegister),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public static void scheduleAutoBackupNotificationTimer(final Context context, final long intervalStartTime) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the interval start so the schedule's start time is kept in preferences; it is
        // written before the alarm is replaced.
        settings.edit().putLong("promoNotificationTriggerTime", intervalStartTime).commit();

        // Cancel any previously-scheduled alarms
        CommonUtil.cancelAutoBackupNotificationAlarm(context);

        final long autoBackupPromoNotificationInterval = DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig().getBackupPromotionNotificationInterval();
        // The first alarm fires one interval after the start and then repeats every interval. A
        // start of T with a 3-day interval fires at T+3d, T+6d and so on.
        final long intervalEndTime = intervalStartTime + autoBackupPromoNotificationInterval;
        LOGGER.info("Scheduling Auto-Backup Promotion Notification: interval start=[{}] interval end=[{}]",
                DATE_FORMATTER.format(intervalStartTime), DATE_FORMATTER.format(intervalEndTime));

        setPeriodicAutoBackupNotificationAlarm(intervalEndTime, autoBackupPromoNotificationInterval, context);
    }

    /**
     * Schedules the contextual reminder to start again at triggerTime (wall clock, ms): an alarm
     * sends ContextualReminderTimeUp "contextual_reminder_time_up", which restarts
     * ContextualReminderService. Any earlier contextual alarm is replaced.
     */
    public static void scheduleContextualTimer(final Context context, final long triggerTime) {
        // ContextualReminderService replays the start after a restart while this flag is set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("contextual_reminder_on", true).commit();

        final Intent intent = new Intent(context, com.htc.backup.observer.ContextualReminderTimeUp.class);
        intent.setAction("contextual_reminder_time_up");
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, so
        // the cancel below matches any alarm set by an earlier call.
        final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LOGGER.info("Scheduling contextual reminder: time up at [{}]", DATE_FORMATTER.format(triggerTime));

        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // RTC_WAKEUP takes a wall-clock time and wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    public static void scheduleDelayBackupOptIn(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Sets the delay flag that showDelayBackupOptinNowNotification requires before it posts
        // anything.
        settings.edit().putBoolean("backupDelayTriggerTime", true).commit();
    }

    private static void setPeriodicAutoBackupNotificationAlarm(final long triggerAtMillis, final long interval, final Context context) {
        LOGGER.debug("Scheduling periodic auto-backup promotion notification alarm: triggerTime={} ({} ms); interval={} ms",
                DATE_FORMATTER.format(triggerAtMillis), triggerAtMillis, interval);
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Uses RTC_WAKEUP with an absolute wall-clock trigger time and a fixed repeat interval in
        // milliseconds.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, interval,
                getAutoBackupNotificationPendingIntent(context));
    }

    /**
     * Posts the promotion with three actions. Now opens BackupSettings with the NOW action and
     * "default_backup_on" set to true. Never and Later start AutoBackupNotificationScheduler with
     * their own actions, and swiping the notification away is treated as Later.
     */
    public static void showBackupPromotionNotification(final Context context) {
        LOGGER.debug("Start showing Autobackup promotion notification");
        final Intent targetActivityIntent = new Intent(context, BackupSettings.class);
        targetActivityIntent.setAction(INTENT_ACTION_USER_CLICKED_NOW);
        targetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetActivityIntent.putExtra("default_backup_on", true);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(targetActivityIntent);
        final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent neverBackupIntent = new Intent(context, AutoBackupNotificationScheduler.class);
        neverBackupIntent.setAction(INTENT_ACTION_USER_CLICKED_NEVER);
        // Never and Later share request code 0 but have different actions, so Intent matching
        // keeps them as two separate PendingIntents.
        final PendingIntent pendingNeverBackupIntent = PendingIntent.getService(context, 0, neverBackupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent laterBackupIntent = new Intent(context, AutoBackupNotificationScheduler.class);
        laterBackupIntent.setAction(INTENT_ACTION_USER_CLICKED_LATER);
        final PendingIntent pendingLaterBackupIntent = PendingIntent.getService(context, 0, laterBackupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification.Builder mBuilder = new Notification.Builder(context);
        mBuilder.setSmallIcon(R.drawable.stat_sys_backuprestore_on)
                .setOngoing(false)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.auto_backup_promotion_notification_backup_msg))
                .setContentIntent(resultPendingIntent)
                .addAction(R.drawable.notification_check_normal, context.getString(R.string.auto_backup_promotion_notification_cancel), pendingNeverBackupIntent)
                .addAction(R.drawable.notification_alertclock_normal, context.getString(R.string.auto_backup_promotion_notification_later), pendingLaterBackupIntent)
                .addAction(R.drawable.notification_now_normal, context.getString(R.string.auto_backup_promotion_notification_now), resultPendingIntent)
                .setWhen(new Date().getTime())
                .setDeleteIntent(pendingLaterBackupIntent);
        final NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        notification.bigContentView.setViewPadding(android.R.id.title, 0, 0, 0, 0);
        notification.bigContentView.setOnClickPendingIntent(R.drawable.notification_check_normal, pendingNeverBackupIntent);
        notification.bigContentView.setOnClickPendingIntent(R.drawable.notification_alertclock_normal, pendingLaterBackupIntent);
        notification.bigContentView.setOnClickPendingIntent(R.drawable.notification_now_normal, resultPendingIntent);
        // FLAG_AUTO_CANCEL removes the notification when its content is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNM.notify(AUTOBACKUP_PROMOTION_NOTIFICATION_ID, notification);

        // Clears the delayed opt-in flag after the promotion is shown, so a later
        // showDelayBackupOptinNowNotification does nothing until the flag is set again.
        CommonUtil.cancelDelayBackupOptIn(context);
    }

    @TargetApi(16)
    public static void showBackupUnsuccessfulNotification(final Context context, final BackupStatus backupStatus) {
        final AppModel model = AppModel.get(context);
        final long triggerBackupUnsuccessfuNotificationInterval = DMConfigModelDataBinding.getAppDMConfigModel(context.getApplicationContext()).getConfig().getBackupUnsuccessfulNotificationInterval();
        final long lastSuccessTimestamp = backupStatus.getMostRecentSuccess();
        final long currentTimestamp = System.currentTimeMillis();
        // Records the current time as the failure-notification timestamp only if none is stored.
        // The stored value is then read back for the interval check below.
        backupStatus.updateBackupFailureNotificationTimestampIfUnset(currentTimestamp);
        // The reminder appears only when the user has backup enabled and both the last success and
        // the last reminder are older than the DM-configured interval.
        final boolean toShowBackupUnsuccessfuNotification = model.isBackupUserEnabled()
                && isLastBackupSuccessPassedInterval(context, currentTimestamp, lastSuccessTimestamp, backupStatus.getBackupFailureNotificationTimeStamp());
        if (toShowBackupUnsuccessfuNotification) {
        	LOGGER.debug("Showing 'long time since successful backup' notification");

            final Intent intent = new Intent();
            // Tapping the reminder opens an activity in another package, named here by its package
            // and class strings.
            intent.setComponent(new ComponentName("com.htc.backupreset", "com.htc.backupreset.ui.BackupResetActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification.Builder builder = new Notification.Builder(context);
            final PendingIntent pedingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            final String text = context.getApplicationContext().getString(R.string.backup_message_backup_reminder_content)
            		.replace("nn", String.valueOf(Math.round(triggerBackupUnsuccessfuNotificationInterval/86400000L)));
            builder.setSmallIcon(R.drawable.stat_sys_backuprestore_on)
                   .setAutoCancel(true)
                   .setContentTitle(text)
                   .setContentText(context.getApplicationContext().getString(R.string.backup_message_backup_reminder_title))
                   .setContentIntent(pedingIntent);

            // Posted with id 0, so a later reminder replaces an earlier one still on screen.
            mNM.notify(0, builder.build());
            // Moves the timestamp to now, so the next reminder needs another full interval to
            // pass.
            backupStatus.updateBackupFailureNotificationTimestamp(currentTimestamp);
        }
    }

    public static void showDelayBackupOptinNowNotification(final Context context) {
        LOGGER.info("Start showing delayed backup opt in notification");
        // Posts only while the delay flag from scheduleDelayBackupOptIn is set; otherwise it logs
        // and returns.
        if (!isProvisioningDelayed(context)) {
            LOGGER.info("user has not chosen to opt in, quit");
        } else {
            final Intent targetActivityIntent = new Intent(context, EnableHTCBackup.class);
            targetActivityIntent.setAction("com.htc.backup.delayBackupOptIn");
            targetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The "IntentSource" extra set to "backupDelayed" tells EnableHTCBackup that it was
            // opened from this delayed opt-in notification.
            targetActivityIntent.putExtra("IntentSource", "backupDelayed");
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(targetActivityIntent);
            final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            final Notification.Builder mBuilder = new Notification.Builder(context);
            mBuilder.setSmallIcon(R.drawable.stat_sys_backuprestore_on)
                    .setOngoing(false)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.auto_backup_promotion_notification_backup_msg))
                    .setContentIntent(resultPendingIntent)
                    .setWhen(new Date().getTime())
                    .setAutoCancel(true);
            final NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses DELAYED_BACKUP_OPTIN_NOTIFICATION_ID so clearDelayBackupOptInNotification can
            // remove it. Posting again with this id replaces the previous one.
            mNM.notify(DELAYED_BACKUP_OPTIN_NOTIFICATION_ID, mBuilder.build());
        }
    }
}
