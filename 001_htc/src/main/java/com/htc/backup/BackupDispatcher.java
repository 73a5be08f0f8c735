/*
 * Runs one backup pass over a list of requested packages and reports progress and failures. run()
 * takes a wake lock and a Wi-Fi lock and calls runBackup(), which picks out the apk entries,
 * de-duplicates them and hands each to backupApk(). backupApk() checks the manifest against the
 * installed version, uploads through apkStorageController and records the result in the manifest.
 * When a NeedsInitializationException reaches run(), it clears state, gets a new passphrase and
 * retries runBackup() once; failures that remain are written to BackupStatus as an error code.
 */
package com.htc.backup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.htc.backup.state.BackupErrorInteraction;
import com.htc.backup.state.BackupStatus;
import com.htc.cs.accnt.AuthenticatorNeedsUserAttentionException;
import com.htc.cs.backup.TypePrefix;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.resource.BSPackageInfo;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupDispatcher extends Dispatcher{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupDispatcher.class);
    /**
     * Passed as the source tag to every BackupStatus.backupFailed call in run().
     */
    private static final String CLASS_SIMPLE_NAME = BackupDispatcher.class.getSimpleName();
    
    /**
    * Class containing the interesting events that occur during backup
    */
    public class ProgressString extends Dispatcher.ProgressString {
        /**
         * Sent when backup finishes.
         */
        public static final String BackupFinish = "HtcBackupFinish";
        
        /**
         * Sent when backup is starting to backup a package. The payload
         * is the package name that is about to be backed up.
         * 
         */ 
        public static final String BackupPackage = "HtcBackupPackage";

        /**
         * Sent when a backup error occurs. The payload
         * is the error description.
         */  
        public static final String BackupError = "HtcBackupError";
        /**
         * Sent by runBackup with the package name as payload when backupApk returns false or
         * throws an exception other than the two that are rethrown.
         */
        public static final String BackupPackageError = "HtcBackupPackageError";
        
        

        public ProgressString() {
            super();
        }
    }
    
    
    /**
     * All arguments go straight to Dispatcher, which supplies the context, packages,
     * workingDirectory and manifestManager fields used below.
     */
    public BackupDispatcher(Context context,  Storage storage,
            String workingDirectory,
            List<String> packages, ManifestManager manifestManager) {
        super(context, storage, workingDirectory,packages,manifestManager);

    }
    
    /**
     * Treats null and "" the same, so a checksum that was never set counts as missing.
     */
    private boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }
    

    /**
     * Returns false only when the manifest cannot be read or the package is not installed.
     * Otherwise it returns true, either early when nothing changed or after an upload attempt,
     * even if putAPK failed. Example: manifest holds version 12 marked backed up and version 12 is
     * installed, so it returns true with no upload; if 13 is installed, the apk is uploaded again.
     */
    public boolean backupApk(String apk) throws NeedsInitializationException {
        
        boolean rv = false;
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            LOGGER.debug("start  backupApk {}",apk);
        
        Set<String> manifestApks = manifestManager.getPackageNames(false);
        if (manifestApks == null) {
            LOGGER.error("Cannot read manifest, aborting.");
            // Whine
            rv = false;
        } else {
            BSPackageInfo packageInfo;
            try {
                
                PackageInfo packageMgrInfo = context.getPackageManager().getPackageInfo(apk, 0);
                BSPackageInfo prevBSPackageInfo = null;
                // The stored entry is consulted only for names already in the manifest; a new
                // package always falls through to an upload.
                if(manifestApks.contains(apk)){
                    prevBSPackageInfo = manifestManager.getPackageInfoForPackageName(apk);
                    
                    LOGGER.debug("contains apk, packageInfo={}", prevBSPackageInfo);
                    // Was an apk, is an apk, still an apk. No need to change anything.
                    if(prevBSPackageInfo!=null){
                        // A skip needs both a matching versionCode and a successful earlier
                        // upload, so an entry stored with backedUp false is retried on every run.
                        if (prevBSPackageInfo.getVersion() == packageMgrInfo.versionCode &&
                            prevBSPackageInfo.isBackedUp()){
                            return true;
                        }
                    }
                }
                
                LOGGER.debug("no packageInfo before, need to backup");
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(apk, 0);
                // The entry is built from the installed package's name, versionCode and sourceDir
                // path, and that is what putAPK is given.
                packageInfo = new BSPackageInfo(packageMgrInfo.packageName, packageMgrInfo.versionCode,appInfo.sourceDir);

            } catch (PackageManager.NameNotFoundException e) {
                // Whine.
                // package has already been removed, so remove from manifest
                LOGGER.warn("Asked to backup apk that isn't there.");
                // The stale manifest entry is dropped, and the false return makes runBackup send
                // BackupPackageError for this name.
                manifestManager.removeAPKFromManifest(apk);
                rv = false;
                return rv;
            }

            // Try to backup
            boolean backupSuccess = apkStorageController.putAPK(packageInfo);
            // Saving the upload result here is what lets the check above retry a failed upload on
            // a later run.
            packageInfo.setBackedUp(backupSuccess);

            // With no checksum, no manifest entry is written, so the next run finds no entry and
            // attempts the upload again.
            if (!isEmpty(packageInfo.getChecksum())) {
                // Add to manifest.
                manifestManager.addAPKToManifest(packageInfo);
            } else {
                // Whine.
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                    LOGGER.warn("Not adding apk {} to manifest because we failed to generate a checksum", apk);
            
            }
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                LOGGER.debug("finish backupApk {}",apk);
            rv = true;
        }
        return rv;

    }
        
    @Override
    public void run() {
        // Every failure path below reports through this one status object.
        BackupStatus backupStatus = BackupStatus.getInstance(context);
        
        try {
            // The locks are taken inside the try so that the finally block releases them however
            // the backup ends.
            startTracing("boomerangBackup");
            acquireWakeLock();
            acquireWifiLock();

            runBackup();
        } catch (NeedsInitializationException e) {
            LOGGER.debug("Got the exception.");
            // Only one retry is made; a second NeedsInitializationException is recorded as
            // CONNECTION_FAIL_HTC instead of looping.
            clearStateAndGetNewPassPhrase(e);
            try {
                runBackup();
            } catch (NeedsInitializationException e1) {
                backupStatus.backupFailed(BackupStatus.Error.CONNECTION_FAIL_HTC, CLASS_SIMPLE_NAME);
                LOGGER.error("Key rotation failed.  Giving up on backup");
            } catch (AuthenticatorNeedsUserAttentionException ae1) {
                backupStatus.backupFailed(BackupStatus.Error.INVALID_HTCACCOUNT_AUTHTOKEN,CLASS_SIMPLE_NAME);
                // The authenticator's sign-in intent is stored as an extra on the failure, so a
                // later step can ask the user to sign in again.
                Intent intent = ae1.getAuthenticatorActivityIntent();
                backupStatus.addBackupFailedExtra(BackupErrorInteraction.write(intent));
                LOGGER.error("Invalid Htc Account auth token {}. Need user to Sign-in again", ae1.toString());
            } catch (IOException e1) {
                // A message containing "ENOSPC", such as "write failed: ENOSPC (No space left on
                // device)", maps to LOCAL_STORAGE_FULL; any other IOException, including one with
                // a null message, maps to GENERAL_ERROR.
                if(e1.getMessage() != null && e1.getMessage().contains("ENOSPC"))
                        backupStatus.backupFailed(BackupStatus.Error.LOCAL_STORAGE_FULL, CLASS_SIMPLE_NAME);
                else
                        backupStatus.backupFailed(BackupStatus.Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
                LOGGER.error("IOException running backup {}", e1.toString());
            }
        } catch (AuthenticatorNeedsUserAttentionException e) {
            backupStatus.backupFailed(BackupStatus.Error.INVALID_HTCACCOUNT_AUTHTOKEN,CLASS_SIMPLE_NAME);
            Intent intent = e.getAuthenticatorActivityIntent();
            backupStatus.addBackupFailedExtra(BackupErrorInteraction.write(intent));
            LOGGER.error("Invalid Htc Account auth token {}. Need user to Sign-in again", e.toString());
        } catch (IOException e) {
            if(e.getMessage() != null && e.getMessage().contains("ENOSPC"))
                    backupStatus.backupFailed(BackupStatus.Error.LOCAL_STORAGE_FULL, CLASS_SIMPLE_NAME);
            else
                    backupStatus.backupFailed(BackupStatus.Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
            LOGGER.error("IOException running backup {}", e.toString());
        } catch (Exception e) {
            // Any other exception is only logged, and no backupFailed status is set for it.
            LOGGER.error("run {}", e.toString());
        } finally {
            // BackupFinish is sent on every path, after success or any failure, before the locks
            // are released.
            sendProgress(ProgressString.BackupFinish);
            releaseWakeLock();
            releaseWifiLock();
        }

        // Runs only after the finally block has sent BackupFinish and released both locks.
        stopTracing();
    }
    
    
    /**
     * Only NeedsInitializationException, AuthenticatorNeedsUserAttentionException and IOException
     * leave this method; every other exception ends the pass with a BackupError event and a normal
     * return.
     */
    public void runBackup() throws NeedsInitializationException, IOException {
            
        LOGGER.debug("start runBackup");
        try {
            LOGGER.info("runBackup");

            // We accumulate a list of APKs to backup
            Set<String> requestedApkSet = new HashSet<String>();
            // We use Set to coalesce all requests for a given package so we
            // only
            // handle each package once per run.
            Set<String> requestedStateSet = new HashSet<String>();

            // Create lists of apks and state files to backup
            for (String packageName : packages) {

                // The apk-backup config switch is read again for each entry, and entries without
                // the apk prefix are ignored here.
                if (TypePrefix.isApk(packageName) &&
                        DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig().isApkBackupEnabled()) {
                    try {
                        // Strips the type prefix so that the bare package name is what gets
                        // queried and stored in the sets.
                        String apk = TypePrefix.getPackageName(packageName);
                        boolean hasBackupAgent = false;

                        PackageManager pm = context.getPackageManager();
                        PackageInfo packageInfo = pm.getPackageInfo(apk, 0);
                        // A package that declares a backupAgentName is kept out of the state set,
                        // but its apk is still queued.
                        if(packageInfo.applicationInfo.backupAgentName != null){
                            hasBackupAgent = true;
                        }
                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                            LOGGER.debug("apkSet add "+apk);
                        // Adding to a HashSet merges duplicate requests, so a package listed twice
                        // is backed up once per run.
                        requestedApkSet.add(apk);
                        if (!hasBackupAgent && DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig().isApkStateBackupEnabled()) {
                            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                                LOGGER.debug("stateSet add "+apk);
                            requestedStateSet.add(apk);
                        } else {
                            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                                LOGGER.info("Not backing up state for requested package {} because it has a backup agent or state backup is not enabled.", packageName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Whine
                        LOGGER.warn("Not backing up requested package because it is not present.");
                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                            LOGGER.debug("Not backing up requested package {} because it is not present.", packageName);
                    }

                }

            }


            // The iteration order follows the HashSet, not the order of the packages list.
            Iterator<String> it = requestedApkSet.iterator();

            while (it.hasNext()) {
                String packageName = it.next();
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                    LOGGER.info("Backing up package {}", packageName);
                // The BackupPackage event goes out before the attempt, so listeners see the name
                // even when that package then fails.
                sendProgress(ProgressString.BackupPackage, packageName);

                try {
                    if(!backupApk(packageName)){
                        LOGGER.error("Could not backup APK");
                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                            LOGGER.debug("Could not backup APK for {}", packageName);

                        sendProgress(ProgressString.BackupPackageError, packageName);
                    }    
                } catch (AuthenticatorNeedsUserAttentionException e) {
                    // Rethrowing stops the remaining packages; the outer catch passes it on to
                    // run(), which records the auth error.
                    throw e;  //current package backup failed, exit for other packages' backup
                } catch (NeedsInitializationException e2) {
                    // Also ends the loop, so that run() can get a new passphrase and start the
                    // whole pass over.
                    throw e2;
                } catch (Exception e3) {
                    // Any other per-package failure marks only this package, and the loop
                    // continues with the next one.
                    LOGGER.error("Unable to backup,  exception {} ", e3.toString());
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                        LOGGER.debug("Unable to backup package {} with exception {} ", packageName, e3.toString());
                    sendProgress(ProgressString.BackupPackageError, packageName);
                }


                // Clear the working directory after each package.
                Utility.deleteDirectoryContents(workingDirectory);

            } // end of while (it.hasNext())
            
        } catch (NeedsInitializationException ne) {
            LOGGER.warn("Floating up NeedsInitializationException");
            // Rethrown unchanged so that run() can perform its single key-rotation retry.
            throw ne;
        } catch (AuthenticatorNeedsUserAttentionException ae) {
            throw ae;
        } catch (Exception e) {
            // Any other exception ends the run with a
            // BackupError event carrying its message, and the method returns normally.
            LOGGER.error("runBackup {}", e.toString());
            // The payload is the exception message, which may be null.
            sendProgress(ProgressString.BackupError, e.getMessage());
        }
        // Reached both after a normal pass and after the generic catch above.
        LOGGER.debug("finish runBackup");
            
        
        
    }
    
}
