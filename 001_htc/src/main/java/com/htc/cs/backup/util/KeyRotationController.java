/*
 * Wipes the app's local backup state and then, depending on the reset action, deletes remote
 * backup data or keys and tries again to obtain a pass phrase. clearLocalData empties several app
 * directories and clears the manifest when the device configuration allows it. It also drops the
 * cached pass phrase, resets the stored backup flags and clears the backup manager. resetState
 * always runs clearLocalData first and then works on the remote store, which is either injected
 * through the constructor or fetched from StorageFactory on first use.
 */
package com.htc.cs.backup.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.backup.device.BackupManagerController;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageException;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.resource.InitManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyRotationController {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyRotationController.class);

    private final Context context;
    /**
     * Null after the one-argument constructor; resetState fills it in when needed and keeps it for
     * later calls.
     */
    private Storage storage;

    public KeyRotationController(Context context) {
        this.context = context;
    }

    public KeyRotationController(Context context, Storage storage) {
        this.context = context;
        this.storage = storage;
    }

    /**
     * A NeedsInitializationException is only logged, since the goal is just that no cached pass
     * phrase remains.
     */
    private void clearPassPhrase() {
        InitManager init = InitManager.getInitManager(context);
        try {
            init.clearCachedPassPhrase();
        } catch (NeedsInitializationException exception) {
            LOGGER.debug(exception.getMessage());
        }
    }

    /**
     * Deletes everything inside dir depth-first and keeps the directory itself. Subdirectories are
     * emptied before their own delete is tried, because a non-empty directory cannot be deleted.
     * Failures are logged and skipped, not thrown.
     */
    private void deleteDir(File dir) {
        if (dir.exists()) {
        		LOGGER.debug("On {}",dir.getName());

            File[] files = dir.listFiles();
            // listFiles gives null when dir is not a directory or cannot be read.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDir(files[i]);
                    }
                    if (files[i].delete()) {
                	LOGGER.debug("Deleted {}",files[i].getName());
                    } else {
                	LOGGER.debug("Could not delete {}",files[i].getName());
                    }
                }
            } else {
            	LOGGER.debug("empty directory: {}",dir.getName());
            }
        } else {
        	LOGGER.debug("Dir does not exists {} ",dir.getName());
        }

    }

    /**
     * Empties the backup_state preferences in one edit, writing back the flag that was read first.
     * commit writes synchronously, so the cleared state is stored before the method returns.
     */
    private void resetBackupStatus() {
    	LOGGER.debug("Now wiping the pref");
           
            SharedPreferences prefs = context.getSharedPreferences("backup_state", Context.MODE_MULTI_PROCESS);
            
            // Keep a pending user-requested backup across the reset
            boolean userRequestedBackup = prefs.getBoolean("backupUserRequested",false);
            
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            
            if(userRequestedBackup){
            	edit.putBoolean("backupUserRequested", true);
            }
            
            edit.commit();
    }
	
    /**
     * Each path is taken relative to the parent of the files directory, so it names a sibling app
     * directory or the files directory itself.
     */
    public void clearLocalData() {
        LOGGER.debug("Lets clear all the data!");

        File appDir = context.getFilesDir();

        deleteDir(new File(appDir, "/../app_backup"));
        deleteDir(new File(appDir, "/../files"));
        deleteDir(new File(appDir, "/../app_state"));
        deleteDir(new File(appDir, "/../app_working"));
        deleteDir(new File(appDir, "/../cache"));

        // The manifest is cleared only when the device configuration is available and its
        // authorization code is 0; otherwise only a debug line is written.
        if (DMConfigModelDataBinding.getAppDMConfigModel(context).isAvailable()
                && DMConfigModelDataBinding.getAppDMConfigModel(context).getAuthorizationCode() == 0) {
            ManifestManager manifest = ManifestManager.getManifestManager(context);
            if(manifest != null){
                manifest.clear();
            }
        } else {
            LOGGER.debug("Model is no longer initialized");            
        }

        clearPassPhrase();
        resetBackupStatus();

        new BackupManagerController(context).clear();
    }

    /**
     * Clears local data and removes remote backup data as required by the exception's action.
     *
     * @param e the exception describing the reset to perform
     */
    public void resetState(NeedsInitializationException e) {

    	LOGGER.debug("KeyRotationController's time to shine.  Dealing with : {} " , e.getAction());
        clearLocalData();
        
        // Fetched storage is kept in the field, so later resets reuse it.
        if(storage == null){
        	storage = StorageFactory.getStorage(context,true);
        }
        
        // Without storage no remote data is touched, but local data has already been cleared by
        // this point.
        if (storage == null) {
        	LOGGER.error("Storage is null!  Bailing on this!");
        	return;
        }

        // Read after clearLocalData; when it is null, a JUST_INIT reset skips the remote device
        // directory.
        String deviceId = InitManager.getInitManager(context).getDeviceId();

        // FULL_RESET passes an empty path to deleteBackupDirs, while JUST_INIT below passes only
        // this device's path; it also clears the readme-uploaded flag in AppModel.
        if(e.getAction().equals(NeedsInitializationException.Action.FULL_RESET)){

            try {
                storage.deleteBackupDirs("");
            } catch (StorageException e1) {
            	LOGGER.debug("Excpetion,  can't deall with it just yet.  {}", e1);
            }
            AppModel.get(context).setDropboxReadmeUploaded(false);
        }

        if(e.getAction().equals(NeedsInitializationException.Action.JUST_INIT)){
        	LOGGER.debug("want to clear out {} ",deviceId);
            if(deviceId != null){
                try {
                    storage.deleteBackupDirs("/"+deviceId);
                } catch (StorageException e1) {
                	LOGGER.debug("Excpetion,  can't deall with it just yet.  {}", e1);
                }
            }
        }

        // Only CLOUD_ACCOUNT_CHANGED deletes the stored keys; every other action asks InitManager
        // for a pass phrase right away.
        if (e.getAction().equals(NeedsInitializationException.Action.CLOUD_ACCOUNT_CHANGED)) {
            storage.deleteKeys();
        } else {
            InitManager init = InitManager.getInitManager(context);
            try {
                init.getPassPhrase();

            } catch(NeedsInitializationException e2){
            	// On failure the remote deletion for the original action is repeated and one more
            	// getPassPhrase attempt is made; a second failure is only logged, and resetState
            	// still returns normally.
            	LOGGER.error("409 while initializing.  Trying again. {}",e.getAction());
                if(e.getAction().equals(NeedsInitializationException.Action.FULL_RESET)){
                    try {
                        storage.deleteBackupDirs("");
                    } catch (StorageException e1) {
                    	LOGGER.debug("Excpetion,  can't deall with it just yet.  {}", e1);
                    }
                    AppModel.get(context).setDropboxReadmeUploaded(false);
                }

                if(e.getAction().equals(NeedsInitializationException.Action.JUST_INIT)){
            		try {
    					storage.deleteBackupDirs("/"+init.getDeviceId());
    				} catch (StorageException e1) {
                    	LOGGER.debug("Excpetion,  can't deall with it just yet.  {}", e1);
    				}
                }

                // The cached pass phrase is cleared first, so the retry starts with no cached
                // value.
                InitManager init2 = InitManager.getInitManager(context);
                try {
                    init2.clearCachedPassPhrase();
                    init2.getPassPhrase();
                } catch (NeedsInitializationException e3){
                	LOGGER.error("Another 409 while initializing.  Giving up. {} " , e.getAction());
                }
            }
        }
    }

}
