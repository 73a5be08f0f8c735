/*
 * Keeps the app's one active cloud storage choice and the Storage object built for it, both held
 * in static fields and mirrored to the default shared preferences. activeStorage loads the choice
 * lazily from the "activeStorage" preference, or from legacy credentials when that key is missing,
 * and the many small getters read their values off the resulting enum constant. getStorage builds
 * one Storage per active choice and caches it until writeActiveStorage or removeActiveStorage
 * changes the choice and drops the cache. previousStorageSolution records the choice in force
 * before a switch began, so cancelSwitch can put it back.
 */
package com.htc.cs.backup.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.cs.backup.R;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;

public class StorageFactory {

    static final Logger LOGGER = LoggerFactory.getLogger(StorageFactory.class);

    private static final String CONFIG_VERSION = "configVersion";
    private static final int CONFIG_VERSION_NUMBER = 3;

    private static final String DEFAULT_CLOUD_SA_TYPE = "defaultCloudStorageType";
    static final String ACTIVE_STORAGE = "activeStorage";

    /**
     * Null only until activeStorage first runs; after that it holds a constant and the preferences
     * are not read again in this process.
     */
    static StorageSolution activeStorageSolution = null;
    /**
     * Set by the first write of a switch and cleared by cancelSwitch or
     * clearPreviousStorageSolution.
     */
    static StorageSolution previousStorageSolution = null;

    /**
     * Cached Storage for activeStorageSolution; null means the next getStorage call builds a new
     * one.
     */
    private static Storage storage = null;

    private StorageFactory() {}

    public static StorageSolution activeStorage(Context context) {
        if (activeStorageSolution == null) {
            String active = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    ACTIVE_STORAGE, null);
            if (active == null) {
                activeStorageSolution = checkForOldPrefs(context);
            } else {
                try {
                    // The preference holds the enum constant name written by writeActiveStorage
                    // (for example "DROPBOX"), so valueOf is used here and not byName, which
                    // matches the lowercase name field.
                    activeStorageSolution = StorageSolution.valueOf(active);
                } catch (IllegalArgumentException e) {
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        LOGGER.warn("Unknown value for active: {}", active);
                    }
                    activeStorageSolution = StorageSolution.UNKNOWN;
                    storage = null;
                }
            }
        }
        LOGGER.debug("activeStorage={}", activeStorageSolution);
        return activeStorageSolution;
    }

    public static void cancelSwitch(Context context) {
        if (previousStorageSolution != null) {
            // writeActiveStorage leaves previousStorageSolution alone because it is non-null here,
            // so it has to be cleared afterwards.
            writeActiveStorage(context, previousStorageSolution);
            previousStorageSolution = null;
        }
    }

    /**
     * Migrates legacy credentials: if no config version has been written, the "prefs" file is
     * checked and a match is persisted, which also writes the config version so the check is not
     * repeated.
     */
    private static StorageSolution checkForOldPrefs(Context context) {
        StorageSolution ret = StorageSolution.UNKNOWN;

        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (defaultSharedPreferences.contains(CONFIG_VERSION)) {
            // active is not set but a config version has already been written,
            // so this is not an old install: stay UNKNOWN
        } else {
            // see if there are Dropbox or vDisk credentials in the old prefs file
            // if there are, use that as active
            SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
            // ACCESS_KEY with ACCESS_SECRET means DROPBOX, ACCESS_KEY with cloudAccount means
            // VDISK; ACCESS_KEY alone, or no ACCESS_KEY, leaves UNKNOWN and writes nothing.
            if (prefs.contains("ACCESS_KEY")) {
                if (prefs.contains("ACCESS_SECRET")) {
                    LOGGER.debug("found an old version of pref files that has Dropbox keys");
                    writeActiveStorage(context, StorageSolution.DROPBOX);
                    ret = StorageSolution.DROPBOX;
                } else if (prefs.contains("cloudAccount")) {
                    LOGGER.debug("found an old version of pref files that has vDisk keys");
                    writeActiveStorage(context, StorageSolution.VDISK);
                    ret = StorageSolution.VDISK;
                }
            }
        }
        return ret;
    }

    public static void clearPreviousStorageSolution() {
        previousStorageSolution = null;
    }

    /**
     * Returns the account type of the active solution, not a user's account name.
     */
    public static String cloudAccount(Context context) {
        return activeStorage(context).account;
    }

    public static String cloudAccountType(Context context) {
        return activeStorage(context).name;
    }

    public static String cloudApp(Context context) {
        return activeStorage(context).appPackageName;
    }

    /**
     * Chooses a lowercase solution name: the stored preference is used, or a regional default, but
     * htcAccountInt overrides it. In China a value above 0 forces "dropbox"; outside China exactly
     * 0 forces "vdisk". For example, outside China with htcAccountInt 2 the stored value, or
     * "dropbox" if none, is returned.
     */
    public static String defaultCloudSAType(Context context, int htcAccountInt) {
        String defaultCloud;
        if (isChina(context)) {
            defaultCloud = StorageSolution.VDISK.name;
        } else {
            defaultCloud = StorageSolution.DROPBOX.name;
        }

        String storageType = PreferenceManager.getDefaultSharedPreferences(context).getString(
                DEFAULT_CLOUD_SA_TYPE, defaultCloud);

        if (isChina(context) && htcAccountInt > 0) {
            storageType = StorageSolution.DROPBOX.name;
        }

        if (!isChina(context) && htcAccountInt == 0) {
            storageType = StorageSolution.VDISK.name;
        }

        return storageType;
    }

    /**
     * Chooses, in order, the device-management config choice, then VDISK in China, then GDRIVE;
     * with write set the result also becomes the persisted active storage.
     */
    public static StorageSolution determineStorageNoninteractive(Context context, boolean write) {
        LOGGER.debug("determineStorageNoninteractive");
        StorageSolution system = lookupDMChoice(context);
        // lookupDMChoice actually returns UNKNOWN for an unavailable or unknown solution
        if (system != StorageSolution.UNKNOWN) {
            if (write) {
                StorageFactory.writeActiveStorage(context, system);
            }
        } else if (StorageFactory.isChina(context)) {
            system = StorageSolution.VDISK;
            if (write) {
                StorageFactory.writeActiveStorage(context, system);
            }
        }
        else {
            system = StorageSolution.GDRIVE;
            if (write) {
                StorageFactory.writeActiveStorage(context, system);
            }
        }
        return system;
    }

    public static String getDisplayName(Context context) {
        return activeStorage(context).displayName(context);
    }

    /**
     * Only the call that builds the instance uses skipInitialize; later calls return the cached
     * object unchanged. The instance is built with the application context because it is held
     * statically past any single caller.
     */
    public static Storage getStorage(Context context, boolean skipInitialize) {
        LOGGER.debug("getStorage {}", skipInitialize);
        if (storage == null) {
            final Context applicationContext = context.getApplicationContext();
            StorageSolution activeStorage = activeStorage(applicationContext);
            if (activeStorage == StorageSolution.DROPBOX) {
                storage = new DropboxStorage(applicationContext, skipInitialize, activeStorage);
            } else if (activeStorage == StorageSolution.VDISK) {
                storage = new VDiskStorage(applicationContext, skipInitialize, activeStorage);
            }  else if (activeStorage == StorageSolution.GDRIVE) {
                storage = new GDriveStorage(applicationContext, skipInitialize, activeStorage);
            } else {
                storage = new UnknownStorage();
            }
            LOGGER.debug("Constructed new Storage instance {}", storage.getClass().getSimpleName());
        }
        return storage;
    }

    /**
     * Unlike getStorage, an existing instance is re-initialized with forcedSwitch false; when none
     * exists, a new one is built with initialization not skipped.
     */
    public static Storage getWithForcedReinit(Context context) {
        LOGGER.debug("getStorage getWithForcedReinit");
        if (storage == null) {
            getStorage(context, false);
        } else {
            storage.initialize(context.getApplicationContext(), false);
        }
        return storage;
    }

    public static Boolean isApkBackupEnabled(Context context) {
        Boolean apkBackupEnabled = activeStorage(context).apkBackupEnabled;
        return apkBackupEnabled;
    }

    /**
     * True only when the config choice is UNKNOWN or VDISK and the customization "region" integer
     * is 3; a DROPBOX or GDRIVE choice always gives false, and an unread region defaults to 0,
     * which gives false.
     */
    public static boolean isChina(Context context) {
        StorageSolution system = lookupDMChoice(context);

        if (system == StorageSolution.UNKNOWN || system == StorageSolution.VDISK) {
            int region = new HtcWrapCustomizationManager()
                    .getCustomizationReader("System", 1, false).readInteger("region", 0);
            return region == 3;
        }
        return false;
    }

    /**
     * Maps the device-management cloud storage setting to a constant; an unavailable config, a
     * null value or an unrecognised name all become UNKNOWN.
     */
    private static StorageSolution lookupDMChoice(Context context) {
        String system = null;
        if (DMConfigModelDataBinding.getAppDMConfigModel(context).isAvailable()) {
            system = DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig()
                    .getCloudStorageSolution();
        }
        if (system == null) {
            system = StorageSolution.UNKNOWN.name;  // byName returns UNKNOWN for any value it doesn't know
        }
        return StorageSolution.byName(system);
    }

    /**
     * Unlike writeActiveStorage, this always overwrites previousStorageSolution, so cancelSwitch
     * restores whatever was active just before the removal.
     */
    static void removeActiveStorage(Context context) {
        previousStorageSolution = activeStorageSolution;
        activeStorageSolution = StorageSolution.UNKNOWN;
        storage = null;
        SharedPreferences.Editor defaultSharedPreferencesEditor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        defaultSharedPreferencesEditor.remove(ACTIVE_STORAGE);
        defaultSharedPreferencesEditor.apply();
    }

    public static String requestTypeBackup(Context context) {
        return activeStorage(context).requestTypeBackup;
    }

    public static String requestTypeRestore(Context context) {
        return activeStorage(context).requestTypeRestore;
    }

    /**
     * Stores the storage solution chosen by the user; a <code>null</code> choice clears the
     * active storage.
     */
    public static void setUserSelectedStorage(Context context, StorageSolution choice) {
        LOGGER.info("setting user selected cloud storage to {}", choice);
        if (choice != null) {
            StorageFactory.writeActiveStorage(context, choice);
        } else {
            StorageFactory.removeActiveStorage(context);
        }
    }

    /**
     * True for DROPBOX, VDISK or GDRIVE; UNKNOWN counts as nothing selected.
     */
    public static boolean storageSelected(Context context) {
        StorageSolution activeStorage = activeStorage(context);
        return activeStorage != null && activeStorage != StorageSolution.UNKNOWN;
    }

    public static boolean useDropbox(Context context) {
        return activeStorage(context) == StorageSolution.DROPBOX;
    }

    public static boolean useGDrive(Context context) {
        return activeStorage(context) == StorageSolution.GDRIVE;
    }

    public static boolean useVdisk(Context context) {
        return activeStorage(context) == StorageSolution.VDISK;
    }

    /**
     * Tests whether or not the user can select the cloud storage solution.
     */
    public static boolean userSelectionAllowed(Context context) {
        boolean disallowSelection = StorageFactory.isChina(context);
        return !disallowSelection;
    }

    /**
     * Example: with DROPBOX active, writing GDRIVE saves DROPBOX as previous and drops the cached
     * Storage; writing VDISK next keeps DROPBOX as previous, so cancelSwitch returns to DROPBOX.
     */
    static void writeActiveStorage(Context context, StorageSolution active) {
        if (activeStorageSolution != active) {
            // Dropping the cache makes the next getStorage build the Storage class for the new
            // choice.
            storage = null;
        }
        if (previousStorageSolution == null) {
            previousStorageSolution = activeStorageSolution;
        }
        activeStorageSolution = active;
        SharedPreferences.Editor defaultSharedPreferencesEditor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        defaultSharedPreferencesEditor.putString(ACTIVE_STORAGE, active.toString());
        // Writing the config version marks this install as migrated, so checkForOldPrefs returns
        // UNKNOWN instead of reading the legacy file.
        defaultSharedPreferencesEditor.putInt(CONFIG_VERSION, CONFIG_VERSION_NUMBER);
        defaultSharedPreferencesEditor.apply();
    }

    /**
     * Each constant bundles its lowercase name, display string resource, account type, app
     * package, backup and restore request types, and whether APK backup is enabled.
     */
    public enum StorageSolution {

        DROPBOX("dropbox", R.string.storageSolutionDropbox, "com.dropbox.android.account", "com.dropbox.android", "signInSignUp",
                "signInExt", true),
        VDISK("vdisk", R.string.storageSolutionVdisk, "com.htc.friendstream.sinaweiboplugin", "com.sina.VDisk", "signInSina",
                "signInExt", false), GDRIVE("googledrive", R.string.storageSolutionGoogledrive,
                        "com.google", "com.google.android.apps.docs",
                        "signInSignUp", "signInExt", true), UNKNOWN("unknown",
                                R.string.storageSolutionUnknown, "unknown", "", "signInSignUp",
                                "signInExt", false);

        public final String account;
        public final String appPackageName;
        public final String name;
        final String requestTypeBackup;
        final String requestTypeRestore;
        final Boolean apkBackupEnabled;
        final int displayNameId;

        private StorageSolution(String name, int displayNameId, String accountType, String appPackageName, String requestTypeBackup,
                String requestTypeRestore, Boolean apkBackupEnabled) {
            this.name = name;
            this.displayNameId = displayNameId;
            this.account = accountType;
            this.appPackageName = appPackageName;
            this.requestTypeBackup = requestTypeBackup;
            this.requestTypeRestore = requestTypeRestore;
            this.apkBackupEnabled = apkBackupEnabled;
        }

        /**
         * Matching is case-insensitive: "GoogleDrive" lowercases to "googledrive" and gives
         * GDRIVE. Locale.ENGLISH keeps lowercasing independent of the device locale, and a null
         * name or an unmatched one returns UNKNOWN.
         */
        public static StorageSolution byName(String name) {
            if (name != null) {
                name = name.toLowerCase(Locale.ENGLISH);
            }
            for (StorageSolution solution : StorageSolution.values()) {
                if (solution.name.equals(name)) {
                    return solution;
                }
            }
            LOGGER.debug("Don't know storage solution {} so saying UNKNOWN", name);
            return UNKNOWN;
        }

        public String displayName(Context context) {
            return context.getString(displayNameId);
        }
    }

}
