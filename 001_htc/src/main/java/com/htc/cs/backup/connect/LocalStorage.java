/*
 * Keeps a private app directory of restore files downloaded from cloud storage and serves them
 * back locally by name. A process-wide instance, created or replaced through getInstance, holds
 * the directory, the restore set name and a growing list of packages whose download failed.
 * preFetchManifestFiles walks a package list, asks a Storage to download each missing file into
 * the directory, and publishes progress through shared preferences and a local broadcast.
 * retrieveLocalFile later copies a stored file into a caller's stream or path, and
 * resetLocalStorage empties the directory between restores.
 */
package com.htc.cs.backup.connect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.backup.BackupRestoreManager;
import com.htc.backup.state.RestoreStatus;
import com.htc.cs.backup.TypePrefix;
import com.htc.cs.backup.connect.Storage.RetrieveFileStatus;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LocalStorage implementation to retrieve all entities from the cloud and read them locally copies
 * of it for key/value handling of Android API calls.
 */
@SuppressLint("StringInstantiation")
public class LocalStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalStorage.class);
    /**
     * Shared instance; it is replaced whenever getInstance is called with abort_try true, which
     * also drops the failure list and restore set name held by the old one.
     */
    private static LocalStorage instance;
    private static final String DATA_DIR = "RestoreData";
    private final Context context;

    /**
     * Package names whose download returned Failed, in the order seen. In incremental mode a
     * package can appear once per failed entity. Entries from earlier calls stay until the
     * instance is replaced.
     */
    public List<String> filesFailedToDownlaod = new ArrayList<String>();
    /**
     * Private directory named from DATA_DIR, created by Context.getDir if absent; every lookup,
     * download and deletion in this class goes through it.
     */
    public File LocalFilesDir;
    private String restoreSetName = "";

    private LocalStorage(Context context) {
        this.context = context;
        LOGGER.debug("Start local storage initialization");
        LocalFilesDir = context.getDir(DATA_DIR, context.MODE_PRIVATE);
        LOGGER.debug("Finished local storage initialization");
    }

    /**
     * Acquire the instance of configured {@link LocalStorage}.
     *
     * @param context
     * @param abort_try
     * @return the configured {@link LocalStorage} implementation
     */
    public static synchronized LocalStorage getInstance(Context context, boolean abort_try) {
        // A true abort_try forces a fresh instance, so a restarted restore begins with an empty
        // failure list and an empty restore set name.
        if (instance == null || abort_try == true) {
            instance = new LocalStorage(context);
        }
        return instance;
    }

    /**
     * Values are committed to preferences before the broadcast, so a screen that starts after the
     * event can still read the latest progress.
     */
    private void sendDownlaodProgressBroadcast(int progressBarIndex, int progressBarMax,
            int percntage) {
        SharedPreferences prefs = context.getSharedPreferences("restore_progress_preference",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt("progressbar_max", progressBarMax);
        edit.putInt("progressbar", progressBarIndex);
        edit.putInt("complete_percentage", percntage);
        edit.commit();

        Intent intent = new Intent("com.htc.backup.oobe.RestoreProgress.DownloadProgress");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

        intent.putExtra("progressbar_max", progressBarMax);
        intent.putExtra("progressbar", progressBarIndex);
        intent.putExtra("complete_percentage", percntage);

        lbm.sendBroadcast(intent);
    }

    private void updateDownloadProgress(int progressBarIndex, int progressBarMax) {
        // Integer division happens before rounding, so the value is truncated: 2 of 3 gives 200 /
        // 3 = 66. progressBarMax is the package count, which preFetchManifestFiles has already
        // checked is nonzero.
        int percentage = Math.round(progressBarIndex * 100 / progressBarMax);
        sendDownlaodProgressBroadcast(progressBarIndex, progressBarMax, percentage);
    }

    /**
     * Return the configured restore set name.
     *
     * @return the current restore set name being restored.
     */
    public String getRestoreSetName() {
        return restoreSetName;
    }

    /**
     * Matches by name prefix, so agent com.foo also matches files of com.foobar; an empty
     * directory gives false.
     */
    public boolean isOneFilePresentForThisAgent(String agentName) {

        boolean contains = false;
        String[] list = LocalFilesDir.list();
        for (String str : list) {
            if (str.startsWith(agentName)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Exact name match against the directory listing, which is read again on each call.
     */
    public boolean isfilePresent(String fileName) {

        boolean contains = false;
        String[] list = LocalFilesDir.list();
        for (String str : list) {
            if (str.equals(fileName)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Retrieves all manifest files from cloud storage unless files are already in local storage.
     */
    public boolean preFetchManifestFiles(List<String> manifestPkgList, Storage vdiskStorage,
            boolean preIncremental) {

        // Returns false at once for an empty list or when a download reports FailThresholdReached
        // or NoNetworkConnectivity. It returns false after the loop if any download reported
        // Failed, and true otherwise. NotInManifest and NotInRemote count as neither success nor
        // failure.
        RetrieveFileStatus retrieveStatus = RetrieveFileStatus.Failed;

        LOGGER.info("preFetchManifestFiles "
                + ((preIncremental == true) ? "preIncremental" : "incremental"));

        if (manifestPkgList == null || manifestPkgList.isEmpty()) {
            LOGGER.error("No files from manifest to be pre-fetched");
            return false;
        }

        int progressBarIndex = 0;
        // Progress counts packages, not files. Empty names are skipped without advancing it, so
        // with one empty name among 4 the last broadcast reports 3 of 4, 75 percent.
        int progressBarMax = manifestPkgList.size();

        int numfailed = 0;
        sendDownlaodProgressBroadcast(progressBarIndex, progressBarMax, 0);

        // This intent carries the timeout action handed to RestoreStatus. Its download alarm is
        // reset before each download attempt and cleared after each incremental entity.
        Intent intent = new Intent(context, BackupRestoreManager.class);
        intent.setAction("restoreStepTimeout");
        intent.setClassName("com.htc.backup", "com.htc.backup.BackupRestoreManager");
        RestoreStatus _restoreStatus = new RestoreStatus(context, intent);

        for (String packageName : manifestPkgList) {

            if (packageName.isEmpty())
                continue;

            _restoreStatus.resetDownloadAlarm();

            // Pre-incremental mode fetches one file per package: account entries use their name as
            // is, and other packages add the .bak extension, e.g. com.foo becomes com.foo.bak.
            if (preIncremental) {
                String backupFileName = (TypePrefix.isAccount(packageName)) ? packageName
                        : packageName + Storage.BACKUP_EXT;
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    LOGGER.debug("Backup file names for package name : {}", backupFileName);
                }

                // Files already in the directory are not downloaded again, so a repeated prefetch
                // only fetches what is missing; the same name is used locally and remotely.
                if (!isfilePresent(backupFileName)) {
                    retrieveStatus = vdiskStorage
                            .retrieve(backupFileName, backupFileName, LocalFilesDir);

                    if (retrieveStatus == RetrieveFileStatus.Failed) {
                        ++numfailed;
                        filesFailedToDownlaod.add(packageName);
                    }
                    else if (retrieveStatus == RetrieveFileStatus.NotInManifest) {
                        // nothing to do
                    }
                    else if (retrieveStatus == RetrieveFileStatus.NotInRemote) {
                        // nothing to do
                    }

                    // These two statuses stop the whole prefetch, leaving the remaining packages
                    // unfetched and the download alarm as last set.
                    if (retrieveStatus == RetrieveFileStatus.FailThresholdReached
                            || retrieveStatus == RetrieveFileStatus.NoNetworkConnectivity) {
                        LOGGER.error("There seems to be a problem with network connectivty.");
                        return false;
                    }
                }

                // UI logging
                progressBarIndex++;
                updateDownloadProgress(progressBarIndex, progressBarMax);
            }
            else {
                // Incremental mode fetches every entity the manifest lists for the package's .bak
                // file; each failed entity adds the package to the failure list again.
                List<String> listEntities = ManifestManager.getManifestManager(context)
                        .getPackageEntities(packageName + Storage.BACKUP_EXT);
                for (String entityName : listEntities) {
                    _restoreStatus.resetDownloadAlarm();
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        LOGGER.debug("Backup file names for package name : {}", entityName);
                    }

                    boolean wallpaper = false;
                    String uploadFileName = "";
                    uploadFileName = entityName;

                    // The two wallpaper entities are stored locally under short names, while the
                    // full entity name is still used to fetch from the cloud.
                    if (entityName
                            .equals("ba$android.bak#wallpaper:/data/system/wallpaper_info.xml")) {
                        uploadFileName = "wallpaper_info.xml";
                        wallpaper = true;
                    }
                    if (entityName
                            .equals("ba$android.bak#wallpaper:/data/data/com.android.settings/files/wallpaper")) {
                        uploadFileName = "wallpaper";
                        wallpaper = true;
                    }

                    // Other entities use the same entity string as both local and cloud name. The
                    // first argument of retrieve is the local name and the second the cloud name,
                    // per Storage.retrieve(fileOnDevice, fileOnCloud, localFilesDir).
                    if (!isfilePresent((wallpaper == true) ? uploadFileName : entityName)) {

                        String prefix = entityName;
                        uploadFileName = (wallpaper == true) ? uploadFileName : prefix;

                        retrieveStatus = vdiskStorage.retrieve(uploadFileName, entityName, LocalFilesDir);
                        if (retrieveStatus == RetrieveFileStatus.Failed) {
                            ++numfailed;
                            filesFailedToDownlaod.add(packageName);
                        }
                        else if (retrieveStatus == RetrieveFileStatus.NotInManifest) {
                            // nothing to do
                        }
                        else if (retrieveStatus == RetrieveFileStatus.NotInRemote) {
                            // nothing to do
                        }

                        if (retrieveStatus == RetrieveFileStatus.FailThresholdReached
                                || retrieveStatus == RetrieveFileStatus.NoNetworkConnectivity) {
                            LOGGER.error("There seems to be a problem with network connectivty.");
                            return false;
                        }
                    }
                    _restoreStatus.clearDownloadAlarm();
                }
                // An account package with no manifest entities is fetched as a single file under
                // its bare name, as in pre-incremental mode.
                if (listEntities.isEmpty() && TypePrefix.isAccount(packageName)) {
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        LOGGER.debug("Backup file names for package name : {}", packageName);
                    }

                    if (!isfilePresent(packageName)) {
                        retrieveStatus = vdiskStorage
                                .retrieve(packageName, packageName, LocalFilesDir);
                        if (retrieveStatus == RetrieveFileStatus.Failed) {
                            ++numfailed;
                            filesFailedToDownlaod.add(packageName);
                        }
                        else if (retrieveStatus == RetrieveFileStatus.NotInManifest) {
                            // nothing to do
                        }
                        else if (retrieveStatus == RetrieveFileStatus.NotInRemote) {
                            // nothing to do
                        }

                        if (retrieveStatus == RetrieveFileStatus.FailThresholdReached
                                || retrieveStatus == RetrieveFileStatus.NoNetworkConnectivity) {
                            LOGGER.error("There seems to be a problem with network connectivty.");
                            return false;
                        }
                    }
                }

                // UI logging
                progressBarIndex++;
                updateDownloadProgress(progressBarIndex, progressBarMax);
            }
        }

        // Reached only without a network stop. Any Failed download makes the result false, and in
        // that case the alarm is not cleared here.
        if (numfailed > 0) {
            LOGGER.info("Number for files failed to download : {}", numfailed);
            return false;
        }

        _restoreStatus.clearDownloadAlarm();
        return true;
    }

    /**
     * Clear out old local files.
     */
    public void resetLocalStorage() {
        // Deletes only entries directly inside the directory; the directory itself stays for the
        // next restore.
        if (LocalFilesDir.exists()) {
            LOGGER.debug("Clean old files");
            if (LocalFilesDir.list() != null) {
                for (File file : LocalFilesDir.listFiles()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Scans the whole directory for an exact name match and copies that file to fos, returning
     * true only if a match was copied without an I/O error. When the directory has files, fos is
     * closed before returning even if no name matched, so the caller must not write to it
     * afterwards.
     */
    public boolean retrieveLocalFile(FileOutputStream fos, String uploadFileName) {
        boolean result = false;
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("Retrieve {}", uploadFileName);
        }

        File files[] = LocalFilesDir.listFiles();
        // Without local files the output stream is left open
        if ((files != null) && (files.length > 0)) {
            try {

                for (File file : files) {
                    if (file.getName().equals(uploadFileName)) {

                        // Copy the local file into the output stream
                        fis = new FileInputStream(file);
                        bis = new BufferedInputStream(fis);

                        // Each read returns at most Storage.BLOCK_SIZE bytes (1024), and only the
                        // bytes actually read are written.
                        final byte[] buf = new byte[Storage.BLOCK_SIZE];
                        int bRead = 0;
                        while ((bRead = bis.read(buf, 0, buf.length)) != -1) {
                            fos.write(buf, 0, bRead);
                        }

                        // This point means we succeeded on retrieving the file.
                        result = true;
                    }
                }
            }
            catch (FileNotFoundException e) {
                LOGGER.debug("File name from the directory list file not found. Not expected. MSG: {}",
                        e.getMessage());
                result = false;
            }
            catch (IOException e) {
                LOGGER.error("Error reading files from local storage. MSG: {}", e.getMessage());
                result = false;
            }
            finally {
                // The caller's stream is closed first, then the file streams; an error while
                // closing turns an otherwise successful copy into false.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                }
                catch (FileNotFoundException e) {
                    LOGGER.debug("File name from the directory list file not found. Not expected. MSG: {}",
                            e.getMessage());
                    result = false;
                }
                catch (IOException e) {
                    LOGGER.error("Error reading files from local storage. MSG: {}", e.getMessage());
                    result = false;
                }
            }
        }
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("Result retrieve {} {} ", uploadFileName, result);
        }

        return result;
    }

    /**
     * Opening localFile creates it or truncates an existing one before the lookup, so an unmatched
     * upload name still leaves an empty file at that path. The delegate already closes fos when
     * the directory has files; closing a FileOutputStream again has no effect, and the explicit
     * close covers the empty-directory case.
     */
    public boolean retrieveLocalFile(String localFile, String uploadFileName) {
        boolean result = false;

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("Retrieve {} {} ", localFile, uploadFileName);
        }

        if ((localFile == null) || (localFile.isEmpty())) {
            // Can not create a local file with a null of empty argument.
            return false;
        }

        if ((uploadFileName == null) || (uploadFileName.isEmpty())) {
            // Can not look for an empty file name.
            return false;
        }

        try {
            FileOutputStream fos = new FileOutputStream(localFile);

            result = retrieveLocalFile(fos, uploadFileName);
            fos.close();
        }
        catch (FileNotFoundException e) {
            LOGGER.error(e.toString());
            result = false;
        }
        catch (IOException e) {
            LOGGER.error("Exception closing file: {} ", e);
            result = false;
        }

        return result;
    }

    /**
     * Sets the restore set name being restored to @param newRSetName name
     */
    public synchronized void setRestoreSetName(String newRSetName) {
        this.restoreSetName = newRSetName;
    }
}
