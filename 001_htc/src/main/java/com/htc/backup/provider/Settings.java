/*
 * Exposes backup settings as a read-mostly content provider. onCreate maps each setting name under
 * settings/ to an id and starts an asynchronous DM config fetch. query waits for that fetch if
 * needed, then builds key/value rows from SettingsModel, either for one setting or for the whole
 * settings/ root. A separate manifest/packages path returns package, status and url rows filtered
 * by a simple package selection. update changes only enabled and scheduled_enabled and notifies
 * observers of the setting's URI. Static helpers let app code read a setting or send change
 * notifications through the same URIs.
 */
package com.htc.backup.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.htc.backup.BackupScheduler;
import com.htc.backup.oobe.OobeBase.EntryUI;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.util.CSBIHelper;
import com.htc.cs.util.model.Model;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backup settings exposed by a content provider.
 */
public class Settings extends ContentProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

    public static final String authority = "com.htc.backup.provider";
    public static final String settingsPath = "settings/";
    public static final String manifestPath = "manifest/packages";

    /**
     * Each name is both the last path segment of a setting URI and the value of the key column in
     * the rows query returns.
     */
    public static final class settingsNames {
        public static final String backup_error = "backup_error";
        public static final String backup_error_selectable = "backup_error_selectable";
        public static final String backup_feature_available = "backup_feature_available";
        public static final String backup_over_mobile = "backup_over_mobile";
        public static final String backup_screen_body_text = "backup_screen_body_text";
        public static final String backup_screen_heading_text = "backup_screen_heading_text";
        public static final String current_state = "current_state";
        public static final String enabled = "enabled";
        public static final String help_intent = "help_intent";
        public static final String last_backup_time = "last_backup_time";
        public static final String last_failure_time = "last_failure_time";
        public static final String last_restore_status = "last_restore_status";
        public static final String restore_feature_available = "restore_feature_available";
        public static final String scheduled_enabled = "scheduled_enabled";
        public static final String storage_type = "storage_type";
        public static final String storage_type_localized = "storage_type_localized";
        public static final String storage_account = "storage_account";
        public static final String restore_data_available = "restore_data_available";
    }

    /**
     * Codes registered with the UriMatcher in onCreate. They must stay distinct; 14 is unused, and
     * -1 is the matcher's no-match code, which selects no row in query.
     */
    private static class MatcherId {
        static final int all = 0;
        static final int backup_error = 1;
        static final int backup_error_selectable = 2;
        static final int backup_feature_available = 3;
        static final int backup_screen_body_text = 4;
        static final int backup_screen_heading_text = 5;
        static final int current_state = 6;
        static final int enabled = 7;
        static final int help_intent = 8;
        static final int last_backup_time = 9;
        static final int last_failure_time = 10;
        static final int last_restore_status = 11;
        static final int restore_feature_available = 12;
        static final int scheduled_enabled = 13;
        static final int storage_type = 16;
        static final int storage_type_localized = 17;
        static final int storage_account = 18;
        static final int backup_over_mobile = 19;
        static final int restore_data_available = 20;
        static final int manifest_packages = 15;
    }

    private UriMatcher uriMatcher;

    private SettingsModel settingsModel;

    SharedPreferences.OnSharedPreferenceChangeListener listener;

    private DMConfigModelDataBinding dmConfig;

    /**
     * Set once in onCreate; query blocks on it until the DM config is available.
     */
    private Future<Model> dmModelFetchFuture;

    // Queries a single setting from the settings content provider
    static Cursor getCursor(Context context, String name) {
        Uri uri = Uri.parse("content://" + Settings.authority + "/" + Settings.settingsPath + "/" + name);

        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                return cursor;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            LOGGER.error("getCursor", e);
        }

        return null;
    }

    /**
     * Reads the value column of the single matching row and closes the cursor. Returns null when
     * getCursor finds no row.
     */
    static String getString(Context context, String name) {
        String result = null;

        Cursor cursor = getCursor(context, name);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex("value");
            result = cursor.getString(columnIndex);
            cursor.close();
        }

        return result;
    }

    /**
     * Notifies the settings root URI rather than a single setting, for observers registered on the
     * whole settings tree.
     */
    public static void notifyUpdate(Context context) {
        Uri uri = Uri.parse("content://" + Settings.authority + "/" + Settings.settingsPath);

        context.getContentResolver().notifyChange(uri, null);
    }

    public static void notifyUpdate(Context context, String key) {
        Uri uri = Uri.parse("content://" + Settings.authority + "/" + Settings.settingsPath + key);

        context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Extracts a package name from the manifest selection. For example, "package = ?" with args
     * ["com.a"] yields "com.a", and "package='com.a'" yields "com.a". Anything else, or "?" with
     * no args, yields null.
     */
    private String parseManifestSelection(String selection, String selectionArgs[]) {
        String selectionStr = selection.trim();
        // We support either a single package=?, or a single package='package-name' clause.
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("manifest query '{}' {}", selectionStr, Arrays.toString(selectionArgs));
        }
        // matches() must consume the whole trimmed string, so any extra clause such as an AND
        // makes the selection unreadable. A quoted name cannot itself contain a single quote.
        Pattern pattern = Pattern.compile("package\\s*=\\s*(\\?|\'[^']*\')");
        Matcher matcher = pattern.matcher(selectionStr);
        if (matcher.matches()) {
            String name = matcher.group(1);
            if ("?".equals(name)) {
                if ((selectionArgs != null) && (selectionArgs.length > 0)) {
                    return selectionArgs[0];
                }
            } else if (!name.isEmpty()
                    && (name.charAt(0) == '\'') && (name.charAt(name.length() - 1) == '\'')) {
                // Strips the surrounding quotes and keeps only the text between them.
                return name.substring(1, name.length() - 1);
            }
        }
        LOGGER.warn("manifest query couldn't interpret selection args");
        return null;
    }

    /**
     * The only rows the manifest query can return. Each row lists package, status and url in the
     * cursor's column order.
     */
    private static final String[][] dummyData = {
        {"not.implemented", "DONT_RESTORE", ""},
    };

    /**
     * A null selection returns every row. A selection that can't be parsed returns an empty cursor
     * rather than all rows. Otherwise only rows whose package equals the parsed name exactly are
     * returned.
     */
    private Cursor queryManifest(String selection, String selectionArgs[]) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"package", "status", "url"});

        String packageName = null;
        if (selection != null) {
            packageName = parseManifestSelection(selection, selectionArgs);
            if (packageName == null) {
                return cursor;
            }
        }

        for (String[] row:dummyData) {
            if ((packageName == null) || (packageName.equals(row[0]))) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }
    /**
     * Only query and update are supported; delete, getType and insert all throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // Unmatched URIs return -1, which matches no MatcherId, so query returns an empty
        // key/value cursor for them.
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI(authority, settingsPath, MatcherId.all);
        uriMatcher.addURI(authority, settingsPath + settingsNames.backup_error, MatcherId.backup_error);
        uriMatcher.addURI(authority, settingsPath + settingsNames.backup_error_selectable, MatcherId.backup_error_selectable);
        uriMatcher.addURI(authority, settingsPath + settingsNames.backup_feature_available, MatcherId.backup_feature_available);
        uriMatcher.addURI(authority, settingsPath + settingsNames.backup_screen_body_text, MatcherId.backup_screen_body_text);
        uriMatcher.addURI(authority, settingsPath + settingsNames.backup_screen_heading_text, MatcherId.backup_screen_heading_text);

        uriMatcher.addURI(authority, settingsPath + settingsNames.backup_over_mobile, MatcherId.backup_over_mobile);

        uriMatcher.addURI(authority, settingsPath + settingsNames.current_state, MatcherId.current_state);
        uriMatcher.addURI(authority, settingsPath + settingsNames.enabled, MatcherId.enabled);
        uriMatcher.addURI(authority, settingsPath + settingsNames.help_intent, MatcherId.help_intent);
        uriMatcher.addURI(authority, settingsPath + settingsNames.last_backup_time, MatcherId.last_backup_time);
        uriMatcher.addURI(authority, settingsPath + settingsNames.last_failure_time, MatcherId.last_failure_time);
        uriMatcher.addURI(authority, settingsPath + settingsNames.last_restore_status, MatcherId.last_restore_status);
        uriMatcher.addURI(authority, settingsPath + settingsNames.restore_feature_available, MatcherId.restore_feature_available);
        uriMatcher.addURI(authority, settingsPath + settingsNames.scheduled_enabled, MatcherId.scheduled_enabled);
        uriMatcher.addURI(authority, settingsPath + settingsNames.storage_type, MatcherId.storage_type);
        uriMatcher.addURI(authority, settingsPath + settingsNames.storage_type_localized, MatcherId.storage_type_localized);
        uriMatcher.addURI(authority, settingsPath + settingsNames.storage_account, MatcherId.storage_account);
        uriMatcher.addURI(authority, settingsPath + settingsNames.restore_data_available, MatcherId.restore_data_available);
        uriMatcher.addURI(authority, manifestPath, MatcherId.manifest_packages);
        
        dmConfig = DMConfigModelDataBinding.getAppDMConfigModel(getContext());
        // start fetching the DM config early; query() waits for this result if needed
        dmModelFetchFuture=dmConfig.fetch(Bundle.EMPTY, null);

        settingsModel = new SettingsModel(getContext());

        return true;
    }

    // consider adding support for richer filters
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // cursor to return point to settings result or manifest query
        Cursor cursor;
        boolean all = false;

        // initialize dmConfig if needed
        if(!dmConfig.isAvailable()) {
            // wait for the fetch started in onCreate
            try {
                 dmModelFetchFuture.get();
            } catch (Exception e) {
                LOGGER.error("Can not initialize DM config", e);
            }

            if(!dmConfig.isAvailable()) {
                LOGGER.error("App model has not been initialized");
            }
        }

        int uriId = uriMatcher.match(uri);
        LOGGER.info("uri={}, uriId={}", uri, uriId);

        if (uriId == MatcherId.manifest_packages) {
            cursor = queryManifest(selection, selectionArgs);
        } else {
            // The settings root returns every setting except restore_data_available.
            if (uriId == MatcherId.all) {
                all = true;
            }
            // Every value is stored as a string: booleans become "true" or "false" and times
            // become decimal longs.
            MatrixCursor result = new MatrixCursor(new String[] {"key", "value"});
            cursor = result;
            // Don't fail caller if any of the settings caused an exception.
            try {
                if ((uriId == MatcherId.backup_error) || all) {
                    result.addRow(new String[]{Settings.settingsNames.backup_error, settingsModel.backupError()});
                }
    
                if ((uriId == MatcherId.backup_error_selectable) || all) {
                    result.addRow(new String[]{Settings.settingsNames.backup_error_selectable, Boolean.toString(settingsModel.backupErrorSelectable())});
                }
    
                // Reading this setting also records how setup was entered and then clears the
                // launcher flag. A later query therefore reports SetupUI unless the flag has been
                // set again in the meantime. This also happens on every all query.
                if ((uriId == MatcherId.backup_feature_available) || all) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    boolean comeFromLauncher = pref.getBoolean("comeFromLauncher", false);
                    LOGGER.info("comeFromLauncher={}", comeFromLauncher);
                    if (comeFromLauncher) {
                        CSBIHelper.setEntry(EntryUI.AppIcon);
                    } else {
                        CSBIHelper.setEntry(EntryUI.SetupUI);
                    }
                    // apply() writes the reset asynchronously; the in-memory preference is already
                    // false for the next read.
                    pref.edit().putBoolean("comeFromLauncher", false).apply();
    
                    result.addRow(new String[]{Settings.settingsNames.backup_feature_available, Boolean.toString(settingsModel.backupFeatureAvailable())});
                }

                if ((uriId == MatcherId.backup_over_mobile) || all) {
                    result.addRow(new String[]{Settings.settingsNames.backup_over_mobile, Boolean.toString(settingsModel.backupOverMobile())});
                }

                if ((uriId == MatcherId.restore_feature_available) || all) {
                    result.addRow(new String[]{Settings.settingsNames.restore_feature_available, Boolean.toString(settingsModel.restoreFeatureAvailable())});
                }

                if ((uriId == MatcherId.backup_screen_body_text) || all) {
                    result.addRow(new String[]{Settings.settingsNames.backup_screen_body_text, settingsModel.backupScreenBodyText()});
                }
    
                if ((uriId == MatcherId.backup_screen_heading_text) || all) {
                    result.addRow(new String[]{Settings.settingsNames.backup_screen_heading_text, settingsModel.backupScreenHeadingText()});
                }
    
                if ((uriId == MatcherId.current_state) || all) {
                    result.addRow(new String[]{Settings.settingsNames.current_state, settingsModel.currentState()});
                }
    
                if ((uriId == MatcherId.enabled) || all) {
                    result.addRow(new String[]{Settings.settingsNames.enabled, Boolean.toString(settingsModel.enabled())});
                }
    
                if ((uriId == MatcherId.help_intent) || all) {
                    result.addRow(new String[]{Settings.settingsNames.help_intent, settingsModel.helpIntent()});
                }
    
                if ((uriId == MatcherId.last_backup_time) || all) {
                    result.addRow(new String[]{Settings.settingsNames.last_backup_time, Long.toString(settingsModel.lastBackupTime())});
                }
    
                if ((uriId == MatcherId.last_failure_time) || all) {
                    result.addRow(new String[]{Settings.settingsNames.last_failure_time, Long.toString(settingsModel.lastFailureTime())});
                }
    
                if ((uriId == MatcherId.last_restore_status) || all) {
                    result.addRow(new String[]{Settings.settingsNames.last_restore_status, settingsModel.lastRestoreStatus()});
                }
    
                if ((uriId == MatcherId.scheduled_enabled) || all) {
                    result.addRow(new String[]{Settings.settingsNames.scheduled_enabled, Boolean.toString(settingsModel.scheduledEnabled())});
                }
    
                if ((uriId == MatcherId.storage_type) || all) {
                    result.addRow(new String[]{Settings.settingsNames.storage_type, settingsModel.storageType()});
                }
    
                if ((uriId == MatcherId.storage_type_localized) || all) {
                    result.addRow(new String[]{Settings.settingsNames.storage_type_localized, settingsModel.storageTypeLocalized()});
                }

                if ((uriId == MatcherId.storage_account) || all) {
                    result.addRow(new String[]{Settings.settingsNames.storage_account, settingsModel.storageAccount()});
                }

                // only returned when queried on its own
                if (uriId == MatcherId.restore_data_available) {
                    result.addRow(new String[]{Settings.settingsNames.restore_data_available, Boolean.toString(settingsModel.restoreDataAvailable())});
                }

            } catch (RemoteException e) {
                LOGGER.error("Exception while trying to read settings: {}", e);
                settingsModel = null;
            }
        }

        return cursor;
    }

    // consider adding support for richer filters
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriId;
        boolean updated = false;

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("Settings update: {} {}", uri.toString(), values.toString());
        }
        uriId = uriMatcher.match(uri);
        LOGGER.info("match={}", uriId);

        if (uriId == MatcherId.enabled) {
            // The value must be stored under the setting's own name. An absent or unconvertible
            // entry gives null, and the method then returns 0 without touching the model.
            Boolean newValue = values.getAsBoolean(settingsNames.enabled);

            if (newValue == null) {
                // only boolean values are supported
                return 0;
            } else {
                // Observers of the enabled URI are notified only when the model reports that the
                // value changed.
                if (settingsModel.setEnabled(newValue)) {
                    getContext().getContentResolver().notifyChange(Uri.parse("content://" + Settings.authority + "/" + Settings.settingsPath + settingsNames.enabled), null);
                    updated = true;
                }
            }
        }

        if (uriId == MatcherId.scheduled_enabled) {
            Boolean newValue = values.getAsBoolean(settingsNames.scheduled_enabled);

            LOGGER.debug("Updating scheduled enabled to {}", newValue);
            if (newValue == null) {
                // only boolean values are supported
                return 0;
            } else {
                if (settingsModel.setScheduledEnabled(newValue)) {
                    getContext().getContentResolver().notifyChange(Uri.parse("content://" + Settings.authority + "/" + Settings.settingsPath + settingsNames.scheduled_enabled), null);
                    updated = true;
                }
            }

            // The reschedule request goes to BackupScheduler whenever the new value is true, even
            // if setScheduledEnabled reported no change.
            if (newValue) {
                Intent i = new Intent("com.htc.backup.rescheduleBackupAction");
                i.setClass(getContext(), BackupScheduler.class);
                getContext().startService(i);
            }
        }

        // backup_over_mobile can't be updated through this provider
        if ((uriId == MatcherId.enabled) && (values.getAsBoolean(settingsNames.backup_over_mobile) != null)) {
            LOGGER.warn("This setting is not exposed to be updateable via our content provider. Please check back");
        }

        return updated ? 1 : 0;
    }
}
