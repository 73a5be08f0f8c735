/*
 * Holds the backup manifest in memory and keeps it in step with backupManifest.json and the
 * service copy. initializeManifest loads it lazily, preferring the local file and fetching
 * remotely only when none exists; readOutManifest then fills packages, file-name-to-GUID mappings,
 * device id, hashed cloud account, cloud type and settings size. During a backup callers add
 * packages and GUIDs, then writeOutAndPutManifest serialises and uploads everything. A null
 * manifestPackages means not loaded, which clear() restores; one shared instance comes from
 * getManifestManager(Context), and the restore token is static and mirrored in the restore_state
 * preferences.
 */
package com.htc.cs.backup.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.htc.backup.BackupRestoreManager;
import com.htc.backup.CommonUtil;
import com.htc.backup.oobe.ClearTempTokenCleanup;
import com.htc.backup.provider.SettingsModel;
import com.htc.backup.state.BackupErrorInteraction;
import com.htc.backup.state.BackupStatus;
import com.htc.cs.accnt.AuthenticatorNeedsUserAttentionException;
import com.htc.cs.accnt.HtcAccountUnavailableException;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageException;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppAuthenticatorNeedsUserAttentionException;
import com.htc.cs.backup.service.model.AppException;
import com.htc.cs.backup.service.model.AppNetworkUnavailableException;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.exception.VersionException;
import com.htc.cs.backup.service.rest.resource.BSPackageInfo;
import com.htc.cs.backup.service.rest.resource.InitManager;
import com.htc.cs.backup.service.rest.resource.ManifestClientResourceProxy;
import com.htc.cs.backup.service.rest.resource.ManifestMetaPayload;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Singleton class used for accessing and managing the manifest.
 * 
 */
public class ManifestManager {

    /**
     * Package-private so ManifestManager$SettingsSizeManager logs through the same logger.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(ManifestManager.class);
    public static final String TAG = "htcbackup manifestManager";

    /**
     * The same character forms the ".bak#" separator that getPackageEntities and
     * returnPackageWithBakExtension cut file names at.
     */
    public static final char entityDelimiter = '#';
    /**
     * Keys of each package object in the manifest's "apks" array.
     */
    private static final String VERSIONCODE = "versionCode";
    private static final String PACKAGE = "package";
    private static final String HASH = "md5Hash";
    private static final String BACKED_UP = "backedup";

    /**
     * Keys of each {name, guid} object in the manifest's "files" array.
     */
    private static final String FILENAME = "name";
    private static final String FILEGUID = "guid";

    private static final String APKS = "apks";
    private static final String FILEMAP = "files";

    /**
     * These are the constants that correspond to items in the backup manifest.
     */
    public static final String SETTINGSIZE = "settingsSize";
    /**
     * Local manifest file in the app's files directory: written by writeOutAndPutManifest, read by
     * initializeManifest, deleted by deleteManifestRemotelyAndLocally.
     */
    public static final String BACKUP_CONFIG = "backupManifest.json";
    public static final String DEVICE_ID = "deviceId";
    public static final String MANIFESTVERSION = "manifestVersion";
    /**
     * File name to GUID. Filled by readOutManifest, getOrCreateGUIDForFileName and
     * setIDForFileName, and written out as the "files" array; readOutManifest merges into it
     * without clearing, so clear() or deleteManifestRemotelyAndLocally empties it first.
     */
    HashMap<String, String> filesHashMap;
    /**
     * Package name to its manifest JSON object; null means not yet loaded, which is what the lazy
     * loaders test.
     */
    private HashMap<String, JSONObject> manifestPackages = null;
    /**
     * Device id with a trailing "/", set by readOutManifest and reset to null by clear().
     */
    private String deviceIdWithPath;

    /**
     * Hex hash of the cloud account stored under "cloudSA"; null when absent or stored as the text
     * "null", and "INVALID" after a failed getManifestByDeviceSN.
     */
    private String hashedCloudAccountInManifest;
    /**
     * Stored "cloudSAType", or the StorageFactory default when missing; clear() leaves it as it
     * is.
     */
    private String cloudTypeFromManifest;
    /**
     * Last "settingsSize" read from a manifest; a failed parse keeps the previous value.
     */
    private int settingsSize = 0;
    /**
     * Whether getting the manifest remotely has already been tried and failed.
     * Reset by clear().
     */
    private boolean triedRemoteAlready;

    private ManifestClientResourceProxy manifestProxy;
    /**
     * Recreated at the end of every initializeManifest, which drops sizes not yet written to
     * settingsSize.json.
     */
    private ManifestManager$SettingsSizeManager ssMgr;
    private SettingsModel settingsModel;

    /**
     * Application context in both constructors, unless setContext replaces it.
     */
    Context context;

    final static String HASHACCOUNT_ALGORITHM = "MD5";
    final static String HASHACCOUNT_STRING_ENCODING = "UTF-8";

    private static ManifestManager manifestManager = null;

    static final String TEMP_TOKEN = "temp_account";

    /*
     * Members for restore use.
     */
    private static String temporaryAuth = null;

    /**
     * Serial used to fetch the remote manifest in initializeManifest; getManifestsForAcccount
     * resets it to Build.SERIAL.
     */
    private String serialNumberForRestore = Build.SERIAL;

    /**
     * Takes its collaborators ready-made, so unlike the other constructor it fetches no DM config
     * and creates no proxy itself.
     */
    ManifestManager(Context context, ManifestClientResourceProxy manifestProxy,
            ManifestManager$SettingsSizeManager ssMgr, SettingsModel model) {
        triedRemoteAlready = false;
        filesHashMap = new HashMap<String, String>(20);
        // Holding the application context keeps the long-lived singleton from pinning an activity.
        this.context = context.getApplicationContext();
        this.manifestProxy = manifestProxy;
        this.ssMgr = ssMgr;
        this.settingsModel = model;

        // Restores a token saved by setTemporaryAccountForRestore, so a restore survives the
        // process being killed.
        SharedPreferences prefs = context.getSharedPreferences("restore_state", Context.MODE_PRIVATE);
        temporaryAuth = prefs.getString(TEMP_TOKEN, null);
    }

    protected ManifestManager(Context context) {
        triedRemoteAlready = false;
        filesHashMap = new HashMap<String, String>(20);
        this.context = context.getApplicationContext();

        // If the DM config is not yet available, it is fetched and get() blocks until that
        // finishes; any failure is only logged.
        DMConfigModelDataBinding config = DMConfigModelDataBinding.getAppDMConfigModel(context);

        try {
            if (!config.isAvailable()) {
                config.fetch(Bundle.EMPTY, null).get();
            }

        } catch (Exception ce) {
            LOGGER.error("Exception creating model : {} ", ce.getMessage());
        }
        LOGGER.debug("Manifest manager constructed");

        try {
            // A failure leaves manifestProxy null; getMyManifestProxy tries creating it again on
            // first use.
            this.manifestProxy = ManifestClientResourceProxy.create(context);
        } catch (Exception ce) {
            LOGGER.error("Exception creating model : {} ", ce.getMessage());
        }
        // Must follow the assignment of this.context, since the settings size manager reads
        // owner.context to find its file.
        ssMgr = new ManifestManager$SettingsSizeManager(this);

        settingsModel = new SettingsModel(context);

        SharedPreferences prefs = context.getSharedPreferences("restore_state", Context.MODE_PRIVATE);
        temporaryAuth = prefs.getString(TEMP_TOKEN, null);

        LOGGER.debug("Using a temp token ? {}", temporaryAuth != null);
    }

    /**
     * Adds a "files" array of {name, guid} objects built from filesHashMap; with a null map it
     * adds nothing and still reports success.
     */
    private boolean addTheFileMappings(JSONObject packs) {
        LOGGER.debug("addTheFileMappings");

        if (filesHashMap == null) {
            LOGGER.debug("fileHashMap is null");
            return true;
        }

        try {
            LOGGER.debug("Writing out file mappings : {}", filesHashMap.size());
            JSONArray files = new JSONArray();
            for (String fileName : filesHashMap.keySet()) {
                JSONObject mapping = new JSONObject();
                mapping.put(FILENAME, fileName);
                mapping.put(FILEGUID, filesHashMap.get(fileName));
                LOGGER.debug("file:: {}", fileName);
                files.put(mapping);
            }
            packs.put(FILEMAP, files);
            return true;
        } catch (JSONException e) {
            LOGGER.error("Could not create JSON object");
            return false;
        }
    }

    /**
     * Adds the "apks" array; with nothing loaded it writes an empty array and reports success even
     * if that put fails.
     */
    private boolean addThePackages(JSONObject packs) {

        if (manifestPackages == null) {
            LOGGER.warn("writeOutPackages - nothing in manifest for packages.");

            try {
                packs.put(APKS, new JSONArray());
            } catch (JSONException e) {
                LOGGER.error("Could not create JSON object");
            }

            return true;
        }

        // take out any bogus packages.
        checkPackages();
        try {
            LOGGER.debug("Writing out packages : {} ", manifestPackages.size());
            // Uses the map's current values, one JSON object per package.
            JSONArray apks = new JSONArray(manifestPackages.values());
            packs.put(APKS, apks);
        } catch (JSONException e) {
            LOGGER.error("Could not create JSON object");
            return false;
        }
        return true;
    }

    /**
     * check to see in memory cloud account is the one manifest will complain
     * about.
     */
    private void checkCloudAccountWithoutReadingManifest() {
        try {

            if ((hashedCloudAccountInManifest != null)
                    && (!hashedCloudAccountInManifest.equals(getHashedStorageAccountFromMemory()))) {
                throw new NeedsInitializationException(NeedsInitializationException.Action.CLOUD_ACCOUNT_CHANGED);
            }

        } catch (AuthenticatorNeedsUserAttentionException anua) {
            throw anua;
        }

    }

    /**
     * Check to see if the packages in the backup still exist.
     */
    private void checkPackages() {
        PackageManager pm = context.getPackageManager();
        List<String> packagesToRemove = new ArrayList<String>();

        for (String packageName : manifestPackages.keySet()) {
            try {

                // getPackageInfo throws NameNotFoundException when the package is not installed;
                // only the throw matters, the result is not used.
                pm.getPackageInfo(packageName, 0);

            } catch (PackageManager.NameNotFoundException notUsed) {
                LOGGER.warn("Apk no longer on device");
                LOGGER.debug("Apk no longer on device: {} ", packageName);
                packagesToRemove.add(packageName);
            }

        }

        for (String name : packagesToRemove)
            manifestPackages.remove(name);
    }

    /**
     * Clear out all state relating to temporary accounts.
     * 
     * @param context
     */
    public static void clearTemporaryAccountForRestore(Context context, boolean skipReceiverCleanup,
            boolean skipResetState) {
        LOGGER.debug("Clear temporary account for restore");

        /**
         * Clear the state. Cleanup.
         */
        if (hasTemporaryAccountForRestore() && skipResetState) {
            // Local key data is cleared only when a temporary account exists and skipResetState is
            // true; that test has to run before temporaryAuth is nulled below, or it could never
            // pass.
            KeyRotationController krControl = new KeyRotationController(context);
            krControl.clearLocalData();
        }

        temporaryAuth = null;
        // Remove from shared preference as well
        SharedPreferences prefs = context.getSharedPreferences("restore_state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(TEMP_TOKEN);
        // apply() writes the preference asynchronously, while the in-memory token is already null.
        editor.apply();

        if (!skipReceiverCleanup) {
            // Passes false to the same helper that setTemporaryAccountForRestore calls with true.
            CommonUtil.registerReceiver(false, context, ClearTempTokenCleanup.class);
        }

        return;
    }

    /**
     * Delete the manifest remotely and locally, and clear the file mappings.
     */
    private void deleteManifestRemotelyAndLocally() throws AppException {
        // A false return from deleteManifest does not stop the local delete; only a thrown
        // exception leaves the local file and mappings in place.
        deleteManifest();
        new File(context.getFilesDir(), BACKUP_CONFIG).delete();
        filesHashMap.clear();

    }

    /*
     * get manifest file as string from file
     */
    static String fileToString(File file) throws IOException {
        // Reads the whole file in 4096-char chunks with FileReader's default charset; the reader
        // is closed in finally even when a read throws, and a missing file surfaces as an
        // IOException.
        FileReader reader = null;
        try {
            reader = new FileReader(file);

            char[] buffer = new char[4096];
            int read = 0;
            StringBuilder sb = new StringBuilder();
            while ((read = reader.read(buffer)) != -1)
                sb.append(buffer, 0, read);

            return sb.toString();
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    private String getCloudStorageAccountFromManifest() {

        LOGGER.debug("CloudStorage account in manifest {}", hashedCloudAccountInManifest);
        // Reads the manifest only while no hash is held and a cloud account exists, so the result
        // can still be null afterwards.
        if ((hashedCloudAccountInManifest == null) && (StorageFactory.cloudAccount(context) != null))
            readManifest();

        return hashedCloudAccountInManifest;
    }

    /**
     * Given a serial number and a filename, look up the file GUID in the
     * locally stored manifest and return the full path that is expected in
     * the Backup Service.
     * 
     * @param context
     * @param sn
     * @param filename
     * @return which is the combination of the device id and internal file guid
     */
    public static String getFilePath(Context context, String sn, String filename) {
        // Reads "<sn>.json", the file getManifestByDeviceSN downloads into.
        File manifestFile = new File(context.getFilesDir().getAbsolutePath() + "/" + sn
                + ".json");
        if (!manifestFile.exists() || !manifestFile.isFile()) {
            LOGGER.error("manifest file can it be found locally.");
            return null;
        }

        String returnString;
        try {
            JSONObject json = new JSONObject(fileToString(manifestFile));
            String deviceId = json.getString(DEVICE_ID);
            // Without deviceId, getString throws and the outer catch returns null.
            LOGGER.debug("deviceID from manifest: " + deviceId);
            JSONArray jsonArray;
            try {
                jsonArray = json.getJSONArray(FILEMAP);
            } catch (JSONException je) {
                LOGGER.warn("No files in manifest");
                return null;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject j = null;

                try {
                    j = jsonArray.optJSONObject(i);
                    LOGGER.debug(j.getString(FILENAME));

                    // The first entry whose name matches case-insensitively wins; entries that
                    // fail to parse are skipped. With deviceId "d1" and guid "g7" the result is
                    // "d1/g7".
                    if (j.getString(FILENAME).equalsIgnoreCase(filename)) {
                        LOGGER.debug("@pm@ file GUID from manifest: " + j.getString(FILEGUID));
                        returnString = deviceId + "/" + j.getString(FILEGUID);
                        return returnString;
                    }

                } catch (JSONException je) {
                    LOGGER.error(je.getMessage());
                }

            }

        } catch (JSONException e) {
            return null;
        } catch (IOException e) {
            return null;
        }

        return null;
    }

    /**
     * Return the hash of the cloud account of the current storage.
     * 
     * @return hashed cloud account
     */
    private String getHashedStorageAccountFromMemory() {

        AccountManager am = AccountManager.get(context);
        // The account lookup only feeds debug logging; the returned hash comes from the storage's
        // cloud account.
        Account[] accounts = am.getAccountsByType(Utility.AccountTypes.htc.getAccountType());

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            if ((accounts != null) && (accounts.length > 0))
                LOGGER.debug("this is the account {}", accounts[0].name);
            else
                LOGGER.debug("using temp account {}", hasTemporaryAccountForRestore());

        }
        return hashAccount(StorageFactory.getStorage(context, true).getCloudAccount());
    }

    /**
     * Return the singleton MainfestMangager for this runtime.
     * 
     * @return
     */
    public static ManifestManager getManifestManager() {
        // Returns null until getManifestManager(Context) has created the instance.
        return manifestManager;
    }

    /**
     * @param context
     * @return
     */
    public static ManifestManager getManifestManager(Context context) {

        // Synchronising on the class means only one instance is ever created across threads; later
        // calls ignore their context argument.
        synchronized (ManifestManager.class) {
            if (manifestManager == null) {
                manifestManager = new ManifestManager(context);
            }
        }
        return manifestManager;
    }

    /**
     * Return the proxy for getting manifest.
     * 
     * @return
     */
    private ManifestClientResourceProxy getMyManifestProxy() {
        // Covers a proxy creation that failed in the constructor.
        if (manifestProxy == null) {
            manifestProxy = ManifestClientResourceProxy.create(context);
        }

        return manifestProxy;
    }

    public static String getTemporaryAccountForRestore() {
        return temporaryAuth;
    }

    /**
     * Casts to AppAuthenticatorNeedsUserAttentionException, so callers must pass only that type,
     * as both call sites check first. It marks the backup failed, stores the encoded sign-in
     * intent as an extra, shows the failure notification and then asks BackupRestoreManager to
     * finish the backup.
     */
    private void handleAuthException(AppException ae) {
        BackupStatus bs = BackupStatus.getInstance(context);
        LOGGER.error("Invalid Htc Account auth token {}. Need user to Sign-in again", ae.toString());
        bs.backupFailed(BackupStatus.Error.INVALID_HTCACCOUNT_AUTHTOKEN, CLASS_SIMPLE_NAME);
        Intent authenticatorAcitivityIntent = ((AppAuthenticatorNeedsUserAttentionException) ae)
                .getAuthenticatorActivityIntent();
        String encodedBT = BackupErrorInteraction.write(authenticatorAcitivityIntent);
        authenticatorAcitivityIntent.toUri(Intent.URI_INTENT_SCHEME);
        bs.addBackupFailedExtra(encodedBT);
        CommonUtil.showBackupUnsuccessfulNotification(getContext(), bs);

        // finish the backup
        Intent startBackupIntent = new Intent("backupFinish").setClass(context,
                BackupRestoreManager.class);
        getContext().startService(startBackupIntent);
        return;

    }

    public static boolean hasTemporaryAccountForRestore() {
        return (temporaryAuth != null);

    }

    private static final String CLASS_SIMPLE_NAME = ManifestManager.class.getSimpleName();

    /**
     * As a singleton, this is the method to use to read the applications
     * current backup parameters to memory. These need to be written out and put
     * back again.
     */
    private void initializeManifest(boolean isRead) {
        /*
         * 1. check locally.
         */
        LOGGER.debug("intitializeManifest {}", isRead);
        File localFileSystem = new File(context.getFilesDir(), BACKUP_CONFIG);

        if (localFileSystem.exists()) {
            LOGGER.debug("found local");
            {

                manifestPackages = readOutManifest(localFileSystem);
                // A local copy means no remote fetch, whatever the caller asked for.
                isRead = false;
            }
        }

        /**
         * Don't try remote again if already tried.
         */
        LOGGER.debug(" retrieve remote {} already tried {}", isRead, triedRemoteAlready);
        if (isRead && !triedRemoteAlready) {
            try {
                // Passes the local manifest's path; the existence check after this block then
                // reads whatever is there.
                getMyManifestProxy().getManifest(localFileSystem.getPath(), serialNumberForRestore,
                        temporaryAuth);
            } catch (NeedsInitializationException nie) {
                LOGGER.warn("409 on get. {}", nie.getAction());
                throw nie;

            } catch (VersionException ve) {
                LOGGER.warn("403 on get. {} ", ve.getResolution());
                throw ve;
            } catch (AppException ae) {

                // Only failures other than the two rethrown above set this flag, blocking later
                // remote attempts until clear() or setTriedRemoteAlready resets it.
                triedRemoteAlready = true;

                LOGGER.error("Could not get manifest");
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                    LOGGER.debug("Could not get manifest for {} ", serialNumberForRestore);

                // handle invalid htc account
                if (ae instanceof AppAuthenticatorNeedsUserAttentionException) {
                    handleAuthException(ae);
                    // Returns before manifestPackages and ssMgr are set, so they keep their
                    // previous values, possibly null.
                    return;
                }
                // swallowing exception - keep local manifest.
            }
        }

        if (localFileSystem.exists()) {

            manifestPackages = readOutManifest(localFileSystem);

            try {
                try {
                    // if we are in restore mode, we have to ignore the cached
                    // cloud account.
                    if (!settingsModel.currentState().equals("restore")) {
                        checkCloudAccountWithoutReadingManifest();
                    }
                } catch (RemoteException re) {
                    LOGGER.warn("Reading preference error, which should never happen", re);
                }
            } catch (NeedsInitializationException nie) {
                // clear() sets manifestPackages to null, and the empty map set below then marks
                // the manifest as loaded but empty.
                clear();

                try {
                    setCloudSAChanged(true);
                } catch (StorageException e) {
                    // A StorageException from the wipe keeps its type; any other AppException is
                    // reported as CLOUD_ACCOUNT_CHANGED.
                    throw e;
                } catch (AppException e) {
                    throw new NeedsInitializationException(NeedsInitializationException.Action.CLOUD_ACCOUNT_CHANGED);
                }

                manifestPackages = new HashMap<String, JSONObject>();
            } catch (AuthenticatorNeedsUserAttentionException aunae) {
                // A sign-in problem during the account check is only logged, and the manifest
                // already read is kept.
                LOGGER.error("Invalid Htc Account auth token {}. Need user to Sign-in again",
                        aunae.toString());
            }

        } else {
            LOGGER.info("still no manifest file locally, initialize manifestPackages");
            manifestPackages = new HashMap<String, JSONObject>();
        }
        // Rebuilt so the sizes match settingsSize.json on disk.
        ssMgr = new ManifestManager$SettingsSizeManager(this);

    }

    private void readManifest() {
        try {

            // Passing true allows a remote fetch when no local file exists.
            initializeManifest(true);

        } catch (NeedsInitializationException nie) {
            LOGGER.warn("Needs initialization,  clearing state.");
            // A reinitialisation request resets key rotation state with the exception and then
            // clears this object; a VersionException is ignored, and any other exception reaches
            // the caller.
            new KeyRotationController(context, null).resetState(nie);
            clear();
        } catch (VersionException ve) {
            LOGGER.warn("Version banned, not dealing with it here.");
        }

    }

    /**
     * Set a temporary auth for this login session.
     * 
     * @param authTokenP
     */
    public static void setTemporaryAuth(String authTokenP) {
        // Changes only the in-memory token; unlike setTemporaryAccountForRestore it neither saves
        // it to preferences nor fetches a pass phrase.
        temporaryAuth = authTokenP;
    }

    /**
     * Assuming one doesn't need a full copy of this object because it is not
     * modified by external entities, place it in the manifestPackages list.
     * 
     * @param packageInfo
     * @return true false
     */
    public boolean addAPKToManifest(BSPackageInfo packageInfo) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            LOGGER.debug("Add APK to manifest {}", packageInfo.getPackageName());

        if (manifestPackages == null) {

            try {

                // false allows no network fetch, so with no local file the packages start as an
                // empty map.
                initializeManifest(false);

            } catch (VersionException ve) {
                LOGGER.debug("Client banned, but going to let it slide until the end.");
                // A VersionException or StorageException while loading returns false and the
                // package is not added.
                return false;
            } catch (StorageException se) {
                LOGGER.debug("Storage exception, but going to let it slide until the end.");
                return false;
            }
        }

        /**
         * Turn the content of apk package info into one that can be written to
         * manifest.
         */
        JSONObject p = new JSONObject();

        try {

            p.put(PACKAGE, packageInfo.getPackageName());
            p.put(VERSIONCODE, packageInfo.getVersion());
            p.put(HASH, packageInfo.getChecksum());
            p.put(BACKED_UP, packageInfo.isBackedUp());
            // Replaces any entry already held for this package; if building the object fails, the
            // method still returns true.
            manifestPackages.put(packageInfo.getPackageName(), p);
        } catch (JSONException e) {
            LOGGER.error("Could not convert to an object");
            LOGGER.debug("Could not convert to an object: {} ", packageInfo.getPackageName());
        }
        return true;

    }

    /**
     * Record the size of a settings file.
     * 
     * @param settingsFilename
     * @param settingsSize
     */
    public void addSettingsInfo(String settingsFilename, Long settingsSize) {
        // The size is held only in ssMgr until writeOutAndPutManifest saves it; an
        // initializeManifest before then rebuilds ssMgr from disk and loses it.
        ssMgr.addSettingsInfo(settingsFilename, settingsSize);

    }

    /*
     * check to see if the cloud acount in the manifest jives with the one on
     * the phone.
     */
    public void checkCloudAccountAndType() {
        try {
            try {
                setCloudSAChanged(false);
            } catch (AppException e) {
                LOGGER.warn("should never happen ", e);
            }

            LOGGER.debug("From manifest : {}  From memory {} ", getCloudStorageAccountFromManifest(),
                    getHashedStorageAccountFromMemory());
            // A missing stored hash counts as a change; getCloudStorageAccountFromManifest may
            // read the manifest on each call while its value is null.
            if (getCloudStorageAccountFromManifest() == null
                    || !getCloudStorageAccountFromManifest().equals(getHashedStorageAccountFromMemory())) {

                LOGGER.debug("change in cloud account.   Minor freak out. {} vs {} ",
                        getCloudStorageAccountFromManifest(), getHashedStorageAccountFromMemory());

                throw new NeedsInitializationException(NeedsInitializationException.Action.CLOUD_ACCOUNT_CHANGED);
            } else if (cloudTypeFromManifest != null
                    && !StorageFactory.cloudAccountType(context).equals(cloudTypeFromManifest)) {
                LOGGER.debug("change in cloud account type.   Minor freak out. {} vs {} ",
                        StorageFactory.cloudAccountType(context), cloudTypeFromManifest);

                throw new NeedsInitializationException(NeedsInitializationException.Action.CLOUD_TYPE_CHANGED);

            }
        } catch (AuthenticatorNeedsUserAttentionException anua) {
            throw anua;
        }
    }

    /**
     * clean up key and manifest.
     */
    public void cleanUpForFullBackup() {
        // Order: drop the token, delete the manifest remotely and locally, delete this device's
        // backup directories, clear the local key, then reset and fetch the pass phrase. Any
        // AppException stops the remaining steps and is only logged.
        temporaryAuth = null;
        try {
            deleteManifestRemotelyAndLocally();
            temporaryAuth = null;

            Storage storage = StorageFactory.getStorage(context, true);
            storage.deleteBackupDirs(InitManager.getInitManager(context).getDeviceId());

            KeyRotationController key_controller = new KeyRotationController(context,
                    StorageFactory.getStorage(context, true));
            key_controller.clearLocalData();

            InitManager initManager = InitManager.getInitManager(context);
            initManager.clearCachedPassPhrase();
            initManager.getPassPhrase();

        } catch (AppException e) {
            LOGGER.warn("ignore", e);
        }

    }

    /**
     * Erase the state held by the Manifest Manager
     */
    public void clear() {
        // Resets the device id, packages, stored account hash, remote-attempt flag and file
        // mappings; the cloud type, settings size, serial, ssMgr and token stay.
        LOGGER.debug("Clear");
        deviceIdWithPath = null;
        manifestPackages = null;
        hashedCloudAccountInManifest = null;
        triedRemoteAlready = false;
        filesHashMap.clear();
    }

    /**
     * Delete the manifest of this device on the server.
     * 
     * @throws AppException
     */
    public boolean deleteManifest() throws AppException {
        try {
            // Deletes by Build.SERIAL, not serialNumberForRestore.
            getMyManifestProxy().deleteManifest(Build.SERIAL);

        } catch (AppException e) {
            // A sign-in problem is reported through handleAuthException and rethrown; any other
            // failure returns false.
            if (e instanceof AppAuthenticatorNeedsUserAttentionException) {
                handleAuthException(e);
                throw e;
            }

            return false;
        }

        return true;
    }

    public Context getContext() {
        return context;
    }

    /**
     * @return the deviceIdWithPath, null when the manifest is invalid
     */
    public String getDeviceIdWithPath() {
        LOGGER.debug("Get device id");

        // Loads the manifest when the id is missing, and the result can still be null if none
        // could be loaded.
        if (deviceIdWithPath == null) {
            try {
                // read manifest again
                readManifest();
            } catch (StorageException se) {
                LOGGER.debug("Can not deal with this, yet.  {}", se);
            }

        }

        return deviceIdWithPath;
    }

    /**
     * Get this variable in it's raw form.
     * 
     * @return the raw deviceIdWithPath
     */
    public String getDeviceIdWithPath2() {
        return deviceIdWithPath;
    }

    /**
     * Read a top-level entry from the locally stored manifest of the given
     * serial number.
     * 
     * @param sn
     * @param entity
     * @return
     */
    public String getEntityByName(String sn, String entity) {
        // Reads a top-level key from "<sn>.json"; a missing file or key, or any read or parse
        // error, gives null.
        File manifestFile = new File(context.getFilesDir(), sn + ".json");

        String name = null;
        try {
            if (manifestFile.exists()) {
                JSONObject json = new JSONObject(fileToString(manifestFile));
                name = json.getString(entity);
            }
        } catch (JSONException je) {
        } catch (IOException e) {
        }
        return name;
    }

    /**
     * @return the mapping of file names to GUIDs
     */
    public HashMap<String, String> getFilesHashMap() {
        return filesHashMap;
    }

    public String getGUIDForFileName(String filename) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            LOGGER.debug("Found {}  mapped to {}", filename, filesHashMap.get(filename));
        // null when the file has no mapping.
        return filesHashMap.get(filename);

    }

    /**
     * @return the hashedCloudAccountInManifest
     */
    public String getHashedCloudAccountInManifest() {
        return hashedCloudAccountInManifest;
    }

    /**
     * given a serial number, fetch its manifest into a local file
     * 
     * @param deviceSerialNumber
     * @throws VersionException
     * @throws NeedsInitializationException
     */
    public void getManifestByDeviceSN(final String deviceSerialNumber)
            throws NeedsInitializationException, VersionException {

        // The downloaded file is what getFilePath and getEntityByName read later.
        File manifestFile = new File(context.getFilesDir(), deviceSerialNumber + ".json");
        try {
            getMyManifestProxy().getManifest(manifestFile.getPath(), deviceSerialNumber,
                    temporaryAuth);
        } catch (NeedsInitializationException nie) {
            LOGGER.warn("409 on get. {}", nie.getAction());
            throw nie;

        } catch (VersionException ve) {
            LOGGER.warn("403 on get. {} ", ve.getResolution());
            throw ve;
        } catch (AppException ae) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                LOGGER.debug("Could not get manifest for {} ", deviceSerialNumber);
            // Other failures store "INVALID", which can never equal a hex digest from hashAccount,
            // so checkCloudAccountAndType will report an account change until the manifest is read
            // again.
            hashedCloudAccountInManifest = "INVALID";
        }

    }

    /**
     * @return the manifestPackages
     */
    public HashMap<String, JSONObject> getManifestPackages() {
        return manifestPackages;
    }

    /**
     * return list of manifests
     * 
     * @return
     * @throws VersionException
     * @throws NeedsInitializationException
     * 
     * @throws AppException
     */
    public List<ManifestMetaPayload> getManifestsForAcccount() throws AppException {
        List<ManifestMetaPayload> manifests = new ArrayList<ManifestMetaPayload>();

        /**
         * in case of old, stale manifest meta being present.
         */
        clear();

        this.serialNumberForRestore = Build.SERIAL;

        try {
            LOGGER.info("getManifestsForAcccount");
            // Every failure is logged and rethrown, so the caller gets either the proxy's list or
            // an exception.
            manifests = getMyManifestProxy().getAllManifests(StorageFactory.cloudAccountType(context),
                    temporaryAuth);

        } catch (NeedsInitializationException nie) {
            LOGGER.warn("Need to reinit while getting manifests.  {}", nie.getAction());
            throw nie;
            /*
             * Float up. Whoever is receiving the list should figure out what to
             * do about reinit and accounts.
             */
        } catch (VersionException ve) {

            LOGGER.warn("Version issue when getting manifests. {}", ve.getResolution());

            throw ve;

        }

        catch (HtcAccountUnavailableException e) {

            LOGGER.warn("User has probably logged out of htcsense. ");

            throw e;
        } catch (AppException e) {
            LOGGER.error("Exception retreiving manifests.  They get none. {}", e);
            throw e;
        }

        return manifests;
    }

    /**
     * Given a filename, either get the existing UUID or create a new one.
     * 
     * @param filename
     * @return
     */
    public String getOrCreateGUIDForFileName(String filename) {

        LOGGER.debug("getOrCreateGUIDForFileName:: {}", filename);
        // A random UUID is created only the first time, so later calls for the same name get the
        // same GUID; it persists only once the manifest is written out.
        if (!filesHashMap.containsKey(filename)) {
            filesHashMap.put(filename, UUID.randomUUID().toString());
            LOGGER.debug("created uuid mapping");
        }
        return getGUIDForFileName(filename);
    }

    /**
     * Get the entities for this package.
     * 
     * @param packageName
     * @return package name starts with files that have been backed up.
     */
    public ArrayList<String> getPackageEntities(String packageName) {

        // filesHashMap is null only after setFilesHashMap(null); both constructors create it.
        if (filesHashMap == null)
            throw new UnsupportedOperationException(
                    "cannot call getPackageEntities without calling getBackupList first");
        if (filesHashMap.size() == 0)
            LOGGER.error("getPackageEntities called without first initializing manifest. Caller is not going to get what they expect!");

        ArrayList<String> bakFiles = new ArrayList<String>();

        Set<String> uids = filesHashMap.keySet();
        for (String file : uids) {
            // Cuts each name after its ".bak": "com.a.bak#db" becomes "com.a.bak", so packageName
            // must include the ".bak" suffix to match.
            String bakFilename = file.substring(0, file.indexOf(".bak#") + ".bak".length());
            if (bakFilename.equals(packageName)) {
                bakFiles.add(file);
            }

        }

        return bakFiles;
    }

    /*
     * return the package info.
     */
    public BSPackageInfo getPackageInfoForPackageName(String packageName) {
        JSONObject jsonObject = manifestPackages.get(packageName);
        BSPackageInfo packageInfo = null;
        if (jsonObject != null) {
            try {
                boolean backedUp = true;
                try {
                    // A missing key keeps true; entries loaded by readOutManifest carry no
                    // backedup key, so they read as backed up.
                    backedUp = jsonObject.getBoolean(BACKED_UP);
                } catch (JSONException je) {
                    /**
                     * Fine. Continue being backed up.
                     */
                }
                // getInt also accepts the string form in which readOutManifest stores the version
                // code.
                packageInfo = new BSPackageInfo(jsonObject.getString(PACKAGE),
                        jsonObject.getInt(VERSIONCODE), backedUp);
                packageInfo.setChecksum(jsonObject.getString(HASH));
            } catch (JSONException e) {
                LOGGER.error(" Error parsing JSON to create BSPackageInfo!");
            }
        }
        return packageInfo;
    }

    public Set<String> getPackageNames(boolean doNetworkRead) {
        LOGGER.debug("value of manifestPackages: {}", manifestPackages);
        if (manifestPackages == null) {
            LOGGER.debug("initialize manifest");

            try {

                // Loads only when not yet loaded; the three listed failures are swallowed, and
                // anything else reaches the caller.
                initializeManifest(doNetworkRead);

            } catch (NeedsInitializationException nie) {
                LOGGER.debug("Needs intialization exception, but going to let it slide until the end.");
            } catch (VersionException ve) {
                LOGGER.debug("Client banned, but going to let it slide until the end.");
            } catch (StorageException se) {
                LOGGER.debug("Storage problem.  Let it slide.");
            }
        }

        LOGGER.debug("after initialize manifest, manifestPackages={}", manifestPackages);
        // Returns the map's live key set, or null if loading left nothing.
        Set<String> apps = manifestPackages == null ? null : manifestPackages.keySet();
        return apps;

    }

    public String getSerialNumberForRestore() {
        return serialNumberForRestore;
    }

    /**
     * Hash the lower-cased account name with MD5 into a hex string.
     * 
     * @param accountName
     * @return
     */
    public String hashAccount(String accountName) {

        MessageDigest messageDigest = null;
        try {
            // Returns null when MD5 is unavailable, the name is null or UTF-8 encoding fails.
            messageDigest = MessageDigest.getInstance(HASHACCOUNT_ALGORITHM);

        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Can not load {}", HASHACCOUNT_ALGORITHM);
            return null;
        }

        if (accountName == null)
            return null;

        // Lowercasing first makes names that differ only in case hash the same.
        accountName = accountName.toLowerCase();

        byte[] sha1Hash;
        try {
            sha1Hash = messageDigest.digest(accountName.getBytes(HASHACCOUNT_STRING_ENCODING));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("UnsupportedEncodingException");
            return null;
        }

        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < sha1Hash.length; i++)
            buff.append(Integer.toString((sha1Hash[i] & 0xFF) + 0x100, 16).substring(1));
        return buff.toString();
    }

    /**
     * Check whether any backed-up file belongs to the given package.
     * 
     * @param packageHash
     * @return
     */
    public boolean isBackupDataAvailableForPackage(String packageHash) {
        Set<String> keys = filesHashMap.keySet();
        for (String key : keys) {
            // True for the first key containing "ba$" followed by packageHash and ".bak"; an empty
            // map gives false.
            if (key.contains("ba$" + packageHash + ".bak"))
                return true;
        }
        return false;

    }

    /**
     * @return the triedRemoteAlready
     */
    public boolean isTriedRemoteAlready() {
        return triedRemoteAlready;
    }

    /**
     * Read the manifest file. Returns its packages and loads the device id,
     * cloud account, file mappings and settings size.
     * 
     * @param manifestFile
     * @return
     */
    protected HashMap<String, JSONObject> readOutManifest(File manifestFile) {
        // Returns a new package map without assigning manifestPackages, but sets the device id,
        // account hash, cloud type and settings size on this object and merges the file mappings
        // into filesHashMap.
        HashMap<String, JSONObject> thePackages = new HashMap<String, JSONObject>();

        LOGGER.debug("Reading manifest");

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("manifestFile={}", manifestFile);
            try {
                CommonUtil.longLogger(fileToString(manifestFile));
            } catch (IOException e) {
                LOGGER.error("print manifestFile, can't open file manifest file");
            }

        }

        try {
            JSONObject json = new JSONObject(fileToString(manifestFile));

            // A missing "apks" array throws to the outer catch, which returns an empty map and
            // skips every field below.
            JSONArray jsonArray = json.getJSONArray(APKS);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject j = null;
                try {
                    j = jsonArray.optJSONObject(i);
                    String p = j.getString(PACKAGE);

                    JSONObject pack = new JSONObject();
                    // Only package, versionCode as a string and md5Hash are copied; an entry that
                    // fails to parse is skipped.
                    pack.put(PACKAGE, p);
                    pack.put(VERSIONCODE, j.getString(VERSIONCODE));
                    pack.put(HASH, j.getString(HASH));
                    thePackages.put(p, pack);
                } catch (JSONException je) {
                    LOGGER.error(je.getMessage());
                }

            }
            String deviceId;
            try {
                deviceId = json.getString(DEVICE_ID);
                LOGGER.debug("Deviceid from manifest : {}");
            } catch (JSONException je) {
                LOGGER.error("DeviceId not in manifest,  proceeding with local.");
                // A manifest without deviceId falls back to the device id from InitManager.
                deviceId = InitManager.getInitManager(context).getDeviceId();

            }
            // A device id "abc" gives "abc/".
            deviceIdWithPath = deviceId + "/";

            try {
                hashedCloudAccountInManifest = json.getString("cloudSA");
                LOGGER.debug("cloudAccount in manifest: {} ", hashedCloudAccountInManifest);
                // The text "null" means no account; a missing key leaves the previous value
                // unchanged.
                if ((hashedCloudAccountInManifest != null)
                        && hashedCloudAccountInManifest.equals("null"))
                    hashedCloudAccountInManifest = null;
            } catch (JSONException je) {

                LOGGER.error("No cloud Account in manifest.");
            }

            try {
                cloudTypeFromManifest = json.getString("cloudSAType");

                LOGGER.debug("cloudAccountType: {} ", cloudTypeFromManifest);
                if ((cloudTypeFromManifest != null) && (cloudTypeFromManifest.equals("null")))
                    cloudTypeFromManifest = StorageFactory.defaultCloudSAType(context, -1);
            } catch (JSONException je) {
                // A missing type, or the text "null", falls back to StorageFactory's default.
                cloudTypeFromManifest = StorageFactory.defaultCloudSAType(context, -1);
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                    LOGGER.warn("No cloud Account Type in manifest.  Defaults to {}",
                            cloudTypeFromManifest);
            }

            JSONArray fileMappings = null;

            try {
                fileMappings = json.getJSONArray(FILEMAP);
            } catch (JSONException je) {
                LOGGER.warn("No files in manifest");
            }

            if (fileMappings != null) {
                for (int i = 0; i < fileMappings.length(); i++) {
                    JSONObject j = null;

                    try {
                        j = fileMappings.optJSONObject(i);
                        LOGGER.debug("file mapping:: {}", j.getString(FILENAME));
                        // Entries are merged into the existing map, so a name already present
                        // takes the GUID from the file.
                        filesHashMap.put(j.getString(FILENAME), j.getString(FILEGUID));
                    } catch (JSONException je) {
                        LOGGER.error(je.getMessage());
                    }

                }
            }

            try {
                settingsSize = json.getInt(SETTINGSIZE);
                LOGGER.debug("Total size of settings from manifest {}", settingsSize);
            } catch (JSONException je) {
                LOGGER.warn("Error parsing settings size from manifest. settingsSize={}",
                        settingsSize);
            }

        } catch (JSONException e) {
            LOGGER.error("Problems converting file to JSON Array {}", e);
        } catch (IOException e) {
            LOGGER.error("Can't open file {}", "manifest file");
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                LOGGER.debug("Can't open file : {} ", manifestFile.getName());
        }

        LOGGER.debug("got packages {}", thePackages.size());
        return thePackages;

    }

    /**
     * Remove a package that has just been uninstalled by the user.
     * 
     * @param packageName
     */
    public void removeAPKFromManifest(String packageName) {
        // Drops the package from memory; the manifest file changes only at the next
        // writeOutAndPutManifest.
        manifestPackages.remove(packageName);
    }

    public void removeSettingsFile(String fileName) {
        // Drops only the GUID mapping; any size recorded in ssMgr for that file stays.
        filesHashMap.remove(fileName);
    }

    /**
     * Return a set of packages that are listed in manifest.
     * 
     * @return
     */
    public Set<String> returnPackageWithBakExtension() {

        // With no mappings it tries a load that may fetch remotely, swallowing the three listed
        // failures.
        if (filesHashMap == null || filesHashMap.isEmpty()) {
            try {

                initializeManifest(true);
            } catch (VersionException e) {
                LOGGER.error("Version exception, not dealing with it.");
            } catch (NeedsInitializationException e) {
                LOGGER.error("NeedsInitializationException exception, not dealing with it.");
            } catch (StorageException se) {
                LOGGER.debug("Storage problem.  Let it slide.");
            }
        }

        Set<String> packages = new HashSet<String>();

        /**
         * keys are filenames. Return only the .bak part.
         */
        LOGGER.debug("Querying files : {} ", filesHashMap.size());
        for (String filename : filesHashMap.keySet()) {
            // Plain ".bak" names are kept; "com.a.bak#db" is cut to "com.a.bak". The set removes
            // duplicates, so several entities of one package give one entry.
            if (filename.endsWith(".bak")) {
                packages.add(filename);
            } else // handle newer formats
                packages.add(filename.substring(0, filename.indexOf(".bak#") + ".bak".length()));

        }
        LOGGER.debug("Returning files :  {}", packages.size());
        return packages;
    }

    /**
     * When set, delete the manifest, the backup dirs and the local key, and
     * reset the pass phrase.
     * 
     */
    public void setCloudSAChanged(boolean anErrorOccured) throws AppException {
        // Only true does anything. The device id is read from InitManager before the pass phrase
        // is cleared and fetched again.
        if (anErrorOccured) {

            deleteManifestRemotelyAndLocally();
            filesHashMap.clear();

            Storage storage = StorageFactory.getStorage(context, true);
            storage.deleteBackupDirs(InitManager.getInitManager(context).getDeviceId());
            // clear local key.

            KeyRotationController krControl = new KeyRotationController(context,
                    StorageFactory.getStorage(context, true));
            krControl.clearLocalData();
            InitManager initManager = InitManager.getInitManager(context);
            initManager.clearCachedPassPhrase();
            initManager.getPassPhrase();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @param deviceIdWithPath
     *            the deviceIdWithPath to set
     */
    public void setDeviceIdWithPath(String deviceIdWithPath) {
        this.deviceIdWithPath = deviceIdWithPath;
    }

    public void setFilesHashMap(HashMap<String, String> filesHashMap) {
        // Replaces the map wholesale; getPackageEntities rejects a null map, and most other
        // methods here use it without checking.
        this.filesHashMap = filesHashMap;
    }

    /**
     * @param hashedCloudAccountInManifest
     *            the hashedCloudAccountInManifest to set
     */
    public void setHashedCloudAccountInManifest(String hashedCloudAccountInManifest) {
        this.hashedCloudAccountInManifest = hashedCloudAccountInManifest;
    }

    public void setIDForFileName(String fileName, String id) {
        filesHashMap.put(fileName, id);
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            LOGGER.debug("Mapped {} to {}", fileName, filesHashMap.get(fileName));

    }

    /**
     * @param manifestPackages
     *            the manifestPackages to set
     */
    public void setManifestPackages(HashMap<String, JSONObject> manifestPackages) {
        this.manifestPackages = manifestPackages;
    }

    public void setSerialNumberForRestore(String oldSN) {

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            LOGGER.debug("Serialnumber set : {} was {}", oldSN, serialNumberForRestore);

        // An oldSN starting with the current serial, including an equal one, keeps the loaded
        // state: with "SN1" held, "SN12" matches and nothing is cleared.
        if (oldSN.startsWith(serialNumberForRestore))
            return;

        // Clearing before the switch makes the next load fetch the other device's manifest instead
        // of using the current one.
        clear();
        this.serialNumberForRestore = oldSN;

    }

    /**
     * Set the serial number without clearing state.
     * 
     * @param sn
     */
    public void setSerialNumberForRestore2(String sn) {
        this.serialNumberForRestore = sn;
    }

    /**
     * Set the temporary account token for restore and get the pass phrase for
     * it.
     * 
     * @param authToken
     */
    public void setTemporaryAccountForRestore(String authToken) {
        temporaryAuth = authToken;
        InitManager initManager = InitManager.getInitManager(context);

        try {
            initManager.getPassPhraseForTemporaryAccount(authToken);
        } catch (NeedsInitializationException nie) {
            try {
                // One retry after a NeedsInitializationException; a second failure is only logged
                // and the token is still saved below.
                initManager.getPassPhraseForTemporaryAccount(authToken);
            } catch (NeedsInitializationException nietwo) {
                LOGGER.error("Can not setTemporaryAccount");
            }
        }

        // Save in shared preference, in case OS kills this process
        SharedPreferences prefs = context.getSharedPreferences("restore_state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TEMP_TOKEN, temporaryAuth);
        editor.apply();

        // Passes true, the opposite of the false used in clearTemporaryAccountForRestore.
        CommonUtil.registerReceiver(true, context, ClearTempTokenCleanup.class);
    }

    /**
     * @param triedRemoteAlready
     *            the triedRemoteAlready to set
     */
    public void setTriedRemoteAlready(boolean triedRemoteAlready) {
        this.triedRemoteAlready = triedRemoteAlready;
    }

    /**
     * Validate that the files in the manifest and in the filesystem match up.
     * 
     * @param timeOfSetup
     * @return isValid
     * 
     * @throws StorageException
     */
    public boolean validateCloudFiles(Long timeOfSetup) throws StorageException {
        boolean isValid = true;

        Storage storage = StorageFactory.getStorage(context, true);

        // May read the manifest to get the id; with no id, or an empty one, no check runs and the
        // method returns true.
        String deviceIdWithPath = getDeviceIdWithPath();

        if ((deviceIdWithPath != null) && (deviceIdWithPath.length() != 0)) {
            // A zero setup time is only logged; verifyFiles still runs with it.
            if (timeOfSetup == 0)
                LOGGER.warn("timestamp is 0! user might cleared cache, move on");

            isValid = storage.verifyFiles(timeOfSetup, getDeviceIdWithPath(), filesHashMap.keySet());
        }
        return isValid;
    }

    /**
     * Write out the manifest locally and put it on the server.
     * 
     * @return
     * @throws VersionException
     * @throws NeedsInitializationException
     * @throws AppNetworkUnavailableException
     * @throws AppAuthenticatorNeedsUserAttentionException
     */
    public boolean writeOutAndPutManifest() throws AppAuthenticatorNeedsUserAttentionException,
            AppNetworkUnavailableException, NeedsInitializationException, VersionException {

        File backupConfigFile;

        LOGGER.debug("Writing out manifest now.");

        backupConfigFile = new File(context.getFilesDir(), BACKUP_CONFIG);

        // Any previous file is deleted so the new manifest starts from nothing.
        if (backupConfigFile.exists())
            backupConfigFile.delete();

        boolean hasUpdateManifest = false;
        PrintWriter printWriter = null;
        try {

            printWriter = new PrintWriter(new FileOutputStream(backupConfigFile));
            JSONObject topJsonObject = new JSONObject();
            topJsonObject.put(SETTINGSIZE, ssMgr.computeTotalSize());
            topJsonObject.put("deviceMN", Build.MODEL);
            // Seconds, not milliseconds: 12345678 ms is written as "12345".
            topJsonObject.put("lastUpdateTime", Long.toString(System.currentTimeMillis() / 1000));
            topJsonObject.put(MANIFESTVERSION, ManifestVersion.getCurrentVersion().ordinal());

            String hashedCloudAccount = getHashedStorageAccountFromMemory();
            LOGGER.debug("writing this out {}", hashedCloudAccount);
            // Without an account hash no cloud fields are written, and the upload below is
            // skipped.
            if (hashedCloudAccount != null) {
                topJsonObject.put("cloudSA", hashedCloudAccount);
                topJsonObject.put("cloudSAType", StorageFactory.getStorage(context, true)
                        .getCloudStorageAccountType());
                topJsonObject.put("cloudSAHint", StorageFactory.getStorage(context, true)
                        .getCloudStorageAccountHint());
                hasUpdateManifest = true;
            } else
                LOGGER.error("There was no cloud account to hash and add to the manifest.");

            topJsonObject.put(DEVICE_ID, InitManager.getInitManager(context).getDeviceId());

            // Saves the sizes to settingsSize.json; its result does not affect this method's
            // return value.
            ssMgr.writeOutSizes();
            // The package map is pruned of uninstalled packages here, so the written list matches
            // what is installed.
            addThePackages(topJsonObject);
            addTheFileMappings(topJsonObject);
            printWriter.println(topJsonObject);

            printWriter.flush();

        } catch (IOException e) {
            LOGGER.error("Can not write to file {}", e);
            hasUpdateManifest = false;
        } catch (JSONException e) {
            LOGGER.error("Can not write JSON to file {}", e);
            hasUpdateManifest = false;
        } finally {

            if (printWriter != null)
                printWriter.close();

        }

        if (hasUpdateManifest) {

            boolean rc = false;
            // Every path through the body either sets rc or leaves by throw or return, so the body
            // runs once.
            while (!rc) {

                try {

                    // Uploads under Build.SERIAL, the same serial deleteManifest uses.
                    getMyManifestProxy().putManifest(backupConfigFile.getAbsolutePath(),
                            Build.SERIAL);

                    rc = true;

                } catch (NeedsInitializationException nie) {
                    LOGGER.warn("Need to reinit.  Float up the exception. {}", nie.getAction());
                    throw nie;
                } catch (VersionException ve) {
                    LOGGER.warn("Need to reinit.  Float up the exception. {} ", ve.getResolution());
                    throw ve;
                } catch (AppNetworkUnavailableException nua) {
                    LOGGER.warn("Network unavailable while tryng to put manifest {}",
                            nua.getMessage());
                    throw nua;
                } catch (AppAuthenticatorNeedsUserAttentionException ae) {
                    LOGGER.warn("Some problem with HTC Account authentication {}", ae.getMessage());
                    throw ae;
                } catch (AppException npe) {
                    LOGGER.error(" AppException extra");

                    LOGGER.error(
                            " Exception calling proxy which calls resource which calls actual service at some point. {}",
                            npe);
                    return false;
                }

            } // end retry loop

            LOGGER.debug("Done writing out manifest now.");
            // Analytics get the summed settings size and the message agent's size after a
            // successful upload.
            BIHelper.logEvent(context, BIHelper.Event.total_size.toString(),
                    Long.toString(ssMgr.computeTotalSize()), "NA");

            BIHelper.logEvent(context, BIHelper.Event.message_size.toString(),
                    Long.toString(ssMgr.getMessagePackageSize()), "NA");

            return rc;

        } else {
            return false;
        }

    }
}
