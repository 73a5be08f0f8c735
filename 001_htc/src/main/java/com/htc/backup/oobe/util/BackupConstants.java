/*
 * Holds shared keys, labels and status codes for the backup and restore screens, so that senders
 * and receivers of intents, broadcasts and preferences use matching strings. All members are
 * compile-time constants; the class has no state or behaviour.
 */
package com.htc.backup.oobe.util;

public class BackupConstants {
    // receiver id
    public static final String INTENT_EXTRA_RECEIVER = "receiver";
    // receiver saved instance
    public static final String RECEIVER_SAVED_INSTANCE = "saved_instance";

    /**
     * Three distinct status codes: finished is 1, running is 0 and error is -1, so a sign check
     * separates an error from the other two.
     */
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_ERROR = -1;

    // Literals for backup package
    public static final String BACKUP_RESTORE_MANAGER_SERVICE_PKG_NAME = "com.htc.backup";
    // action
    public static final String BACKUP_RESTORE_MANAGER_SERVICE = "com.htc.backup.BackupRestoreManager";

    // Literals for restore components
    public static final String RESTORE_INIT = "init";
    /**
     * Each restore label is a plain display-style string. Code comparing against it must use the
     * exact same text, including spacing and case.
     */
    public static final String RESTORE_CONTACTS = "Contacts/Call logs ";
    public static final String RESTORE_SMS_MESSAGE = "SMS";
    public static final String RESTORE_BOOKMARKS = "Bookmarks";
    public static final String RESTORE_PHONE_SETTINGS = "Phone Settings";
    public static final String RESTORE_WIFI_NETWORKS = "Wi-Fi Networks";
    public static final String RESTORE_ACCOUNTS = "Accounts";
    public static final String RESTORE_PERSONAL_DICTIONARY = "Personal Dictionary";
    public static final String RESTORE_DOWNLOAD = "Download";
    public static final String RESTORE_DONE = "done";

    /**
     * Seven of the component labels in a fixed progress order: Contacts at index 0, then SMS,
     * Personal Dictionary, Phone Settings, Accounts, Bookmarks and Wi-Fi at index 6. The list
     * differs from the declaration order and leaves out init, Download and done, so code that
     * indexes it must follow this order.
     */
    public static final String[] RESTORE_PROGRESS_STRINGS = {
        RESTORE_CONTACTS,
        RESTORE_SMS_MESSAGE,
        RESTORE_PERSONAL_DICTIONARY,
        RESTORE_PHONE_SETTINGS,
        RESTORE_ACCOUNTS,
        RESTORE_BOOKMARKS,
        RESTORE_WIFI_NETWORKS,
    };

    // Restore Broadcast Intent Action
    public static final String RESTORE_PROGRESS_BROADCAST_INTENT_FILTER = "com.htc.backup.oobe.RestoreProgress.UpdateProgress";
    /**
     * The extra key under which a progress broadcast carries its update, and the key used for the
     * status value inside that update.
     */
    public static final String RESTORE_PROGRESS_BROADCAST_INTENT_KEY = "restore_progress_update_key";
    public static final String RESTORE_PROGRESS_BROADCAST_INTENT_VALUE = "restore_progress_update_key_status";

    // Restore progress state preference
    public static final String RESTORE_PROGRESS_STATE_PREF_FILE_NAME = "restore_progress_preference";
    /**
     * Preference key stored in the restore progress preference file named just above.
     */
    public static final String RESTORE_PROGRESS_FOOTER_ENABLED = "Next_Enabled";

    public static final String RESTORE_STARTING_STEP = "starting_step";

    public static final String RESTORE_FROM_FILE_NAME = "storage_restore_filename";
    
    /**
     * Action and extra keys for download progress broadcasts. Each extra carries one figure:
     * completion percentage, time remaining with its unit, and the progress bar value with its
     * maximum.
     */
    public static final String RESTORE_DOWNLOAD_PROGRESS_BROADCAST_INTENT_FILTER = "com.htc.backup.oobe.RestoreProgress.DownloadProgress";
    public static final String RESTORE_DOWNLOAD_PROGRESS_BROADCAST_INTENT_COMPLETE_PERCENTAGE = "complete_percentage";
    public static final String RESTORE_DOWNLOAD_PROGRESS_BROADCAST_INTENT_TIME_REMAINING = "time_remaining";
    public static final String RESTORE_DOWNLOAD_PROGRESS_BROADCAST_INTENT_TIME_REMAINING_UNIT = "time_remaining_unit";
    public static final String RESTORE_DOWNLOAD_PROGRESS_BROADCAST_INTENT_PROGRESSBAR = "progressbar";
    public static final String RESTORE_DOWNLOAD_PROGRESS_BROADCAST_INTENT_PROGRESSBAR_MAX = "progressbar_max";
   
    /**
     * These hold the same strings as the broadcast extra keys above, so a value read under one
     * name can be looked up under the other.
     */
    public static final String RESTORE_DOWNLOAD_PROGRESS_COMPLETE_PERCENTAGE = "complete_percentage";
    public static final String RESTORE_DOWNLOAD_PROGRESS_TIME_REMAINING = "time_remaining";
    public static final String RESTORE_DOWNLOAD_PROGRESS_TIME_REMAINING_UNIT = "time_remaining_unit";
    public static final String RESTORE_DOWNLOAD_PROGRESS_PROGRESSBAR = "progressbar";
    public static final String RESTORE_DOWNLOAD_PROGRESS_PROGRESSBAR_MAX = "progressbar_max";
    
    public static final String RESTORE_SETTING_RESPONSE_EVENT_KEY = "APP_NAME";
}
