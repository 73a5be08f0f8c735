/*
 * Restores a backup set onto the device. runRestore sorts the requested entries by type prefix
 * into backup-agent packages, accounts and APKs. It then restores APKs (downloading and installing
 * missing ones, then replaying their saved state), then accounts, and finally hands the
 * backup-agent packages to the system backup manager in one batch. Saved state is copied as a .bak
 * file into the shared working directory, read with BackupDataInput and fed entity by entity to a
 * BackupHelper; the working directory is cleared before and after each package. Wake and Wi-Fi
 * locks are held for the whole run, and a finish message is sent from a finally block.
 */
package com.htc.backup;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.htc.backup.device.BackupManagerController;
import com.htc.backup.state.RestoreStatus;
import com.htc.backup.task.restore.RestoreWorkflow.RestoreStep;
import com.htc.cs.backup.FullBackupAdapter;
import com.htc.cs.backup.TypePrefix;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.accounts.BackupAccounts;
import com.htc.cs.backup.connect.LocalStorage;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.Storage.RetrieveFileStatus;
import com.htc.cs.backup.helper.AccountBackupHelper;
import com.htc.cs.backup.service.model.AppNetworkUnavailableException;
import com.htc.cs.backup.service.model.AppServerCommunicationException;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.resource.BSPackageInfo;
import com.htc.cs.backup.util.ApkInstaller;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.KeyRotationController;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreDispatcher extends Dispatcher {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RestoreDispatcher.class);

    /**
     * Checked before remote storage in createRestoreInput, so a blob already on the device is used
     * instead of downloading it again.
     */
    private final LocalStorage localStorage;
    private final SharedPreferences defaultSharedPreference;
    public static final String PACKAGE_VERIFIER_ENABLED = "package_verifier_enable";
    public static final String VERIFIER_SUSPENDED_FOR = "verifier_suspended_for";
    private static final String USER_ALLOWED_GOOGLE_APP_VERIFY = "userAllowedGoogleAppVerify";
    /**
     * Loaded from preferences with a default of true, so the first-install state carries over to
     * later dispatcher instances; the first APK installed skips the verifier check and clears the
     * stored flag.
     */
    private boolean isInstallingFirstApk = false;
    private final static String IS_INSTALLING_FIRST_APK = "isInstallingFirstApk";
    private final RestoreStatus status;
    /**
     * Set by createRestoreInput, then closed and nulled by performRestore, so the two must run in
     * that order within one call.
     */
    private ParcelFileDescriptor restoreParcel;
    
	public RestoreDispatcher(Context context, Storage storage, String restoredSet, List<String> packages, RestoreStatus status, ManifestManager manifestManager) {
        super(context, storage, restoredSet, packages, manifestManager);
        this.status = status;
        localStorage = LocalStorage.getInstance(context, false);
        // A null set name is rejected before it reaches the manifest manager.
        if (restoredSet == null)
            throw new RuntimeException("restoreSet cannot be null");
        manifestManager.setSerialNumberForRestore(restoredSet);
        defaultSharedPreference = PreferenceManager.getDefaultSharedPreferences(this.context);
        isInstallingFirstApk = defaultSharedPreference.getBoolean(IS_INSTALLING_FIRST_APK, true);
        fullBackupAdapter = new FullBackupAdapter(context);
	}
	
	/**
	 * True only when the global package_verifier_enable setting is 1 (a missing setting counts as
	 * 0) and the user has not recorded permission in preferences; restoreApk uses it to decide
	 * whether to suspend verification around an install.
	 */
	private boolean appVerifierPromptActive() {
		
        // Check to see if the verifier is enabled
        boolean isVerifierEnabled = Settings.Global.getInt(context.getContentResolver(),
                    PACKAGE_VERIFIER_ENABLED, 0) == 1;
        return isVerifierEnabled && !defaultSharedPreference.getBoolean(USER_ALLOWED_GOOGLE_APP_VERIFY, false);
	}
	
	
	/**
	 * Only logs the requested value; no receiver is enabled or disabled.
	 */
	public static void enableAppVerifyCleanupReceivers(Context context, boolean enable) {
		LOGGER.debug("used to be enableAppVerifyCleanupReceivers nothing happens " + enable);
	}
	
	/**
	 * Does nothing beyond a debug log; restoreApk still calls it after any install it ran
	 * suspendVerifier for.
	 */
	public static void resumeVerifier(Context context) {
		// used to be resuming verifier
		
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			LOGGER.debug("used to be verifier resumed nothing happens");
		}
	}
	
	/**
	 * Does nothing beyond a debug log written when the debug flag is set.
	 */
	public static void suspendVerifier(Context context, String nextAppPackage) {
		// used to be suspending verifier
		
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			LOGGER.debug("used to be verifier suspended nothing happens fake");
		}
	}
	
		
    /**
     * Returns true for null or empty input, so an account with no required APKs passes; otherwise
     * it returns false at the first package that is not installed.
     */
    private boolean areAllPackagesPresent(Collection<String> packages) {

        if (packages == null || packages.isEmpty()) {
            return true;
        }

        for (String pkg : packages) {
        	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
        		LOGGER.debug("Validating against {}", pkg);
        	}
            if (!Utility.isPackagePresent(context, pkg)) {
                return false;
            }
        }

        return true;
    }

    
    /**
     * Copies the blob named apkType + packageName + ".bak" (for example "apk$com.example.app.bak")
     * into workingDirectory/packageName.bak, preferring the local copy over storage. It then opens
     * the copy read-only and wraps it in a BackupDataInput. Returns null when the copy fails or an
     * IOException occurs; on success the open descriptor is left in restoreParcel for the caller
     * to close.
     */
    private BackupDataInput createRestoreInput(String packageName, String apkType) {
        File outputFile;
        
        try {
        	outputFile = new File(workingDirectory, packageName + ".bak");
        	FileOutputStream out = new FileOutputStream(outputFile);
            boolean isDownloaded = false;
            try {
            	if (localStorage.isfilePresent(apkType + packageName + ".bak")) {
               		isDownloaded = localStorage.retrieveLocalFile(out, apkType + packageName + ".bak");
                } else {
                	isDownloaded = storage.retrieve(out, apkType + packageName + ".bak") == RetrieveFileStatus.Success;
                }
            	if(isDownloaded){
                	ParcelFileDescriptor readParcel = ParcelFileDescriptor.open(new File(
                        workingDirectory, packageName + ".bak"), ParcelFileDescriptor.MODE_READ_ONLY);
                	restoreParcel = readParcel;
                	BackupDataInput restoreData = new BackupDataInput(readParcel.getFileDescriptor());
                	return restoreData;
            	}
            } finally {
            	// Runs on every path, including the early return of the opened input, so the write
            	// stream is not left open.
            	if (out != null) {
            		out.close();
            	}
            }
        } catch (IOException e) {
        	// Any failure in opening, copying or closing ends here and yields null, which
        	// performRestore treats as a failed restore.
        	LOGGER.debug("IOException while closing the stream", e);
        }
        
        return null;
    }
    /**
     * Builds a BackupDataInputStream for the current entity through reflection, since its
     * constructor is not public. It passes the BackupDataInput to the first declared constructor,
     * then sets the private key and dataSize fields from the header just read. It must be called
     * only after readNextHeader returns true, so that getKey and getDataSize describe a valid
     * entity.
     */
    private BackupDataInputStream createRestoreStream(BackupDataInput restoreData) throws IllegalAccessException, InstantiationException,
    	NoSuchFieldException, InvocationTargetException {
    
    	Constructor[] ctors = BackupDataInputStream.class.getDeclaredConstructors();
    	Constructor ctor = null;
    	// Assumes the first declared constructor is the one taking a BackupDataInput; if it is
    	// not, newInstance throws.
    	ctor = ctors[0];
    	ctor.setAccessible(true);
    	
    	BackupDataInputStream restoreStream = (BackupDataInputStream)(ctor.newInstance(restoreData));
    	
    	Field field_key = BackupDataInputStream.class.getDeclaredField("key");
    	field_key.setAccessible(true);
    	field_key.set(restoreStream, restoreData.getKey());
    	
    	Field field_data = BackupDataInputStream.class.getDeclaredField("dataSize");
    	field_data.setAccessible(true);
    	field_data.set(restoreStream, restoreData.getDataSize());
    	return restoreStream;
    }
    
    /**
     * Replays one package's saved state through a BackupHelper. It clears the working directory,
     * creates an empty .oldstate file in mStateDir, and fetches the blob with the acc$ prefix for
     * an AccountBackupHelper or apk$ for any other helper. Each entity is then passed to
     * helper.restoreEntity. Returns false only when the blob could not be obtained; reflection and
     * I/O errors propagate to the caller.
     */
    boolean performRestore(String packageName, BackupHelper helper) throws IOException, IllegalAccessException,
    	InstantiationException, NoSuchFieldException, InvocationTargetException {
    	
    	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
    		LOGGER.debug("start performRestore {} {}", packageName, helper.getClass());
    	}

        // Clear out the restore location
        Utility.deleteDirectoryContents(workingDirectory);

        // Create an empty state file for this package
        new File(mStateDir, packageName + ".oldstate")
                .createNewFile();
    	BackupDataInput restoreData = null;
    	
    	if (helper instanceof AccountBackupHelper) {
    		restoreData = createRestoreInput(packageName,"acc$");
    	}else {
    		restoreData = createRestoreInput(packageName,"apk$");
    	}
    	
    	// Null means the .bak file could not be found or copied; no descriptor was opened, so
    	// there is nothing to close.
    	if (restoreData == null) {
    		return false;
    	}
    	
    	try {
    	// Each readNextHeader advances to the next key/value entity and returns false at the end
    	// of the data.
    	while (restoreData.readNextHeader()) {

    		BackupDataInputStream restoreStream = createRestoreStream(restoreData);
    		
    		helper.restoreEntity(restoreStream);
    	
    	}
    	
    	} finally {
    		// Closes the descriptor from createRestoreInput even when a helper throws, and clears
    		// the field so the next call starts fresh.
    		restoreParcel.close();
    		restoreParcel = null;
    	}
    	
    	 // Clear out the restore location
        Utility.deleteDirectoryContents(workingDirectory);
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
        	LOGGER.debug("finish performRestore {} {}", packageName, helper.getClass());
        }
          
        return true;
    }

    /**
     * Downloads the package's APK, using its manifest info, into external media storage, or into
     * the app files directory when none is available. It then installs the APK and blocks until
     * the installer reports the outcome. Returns true only if both the download and the install
     * succeed; each result is logged as a progress event, and the APK file is deleted after an
     * install attempt.
     */
    public boolean restoreApk(String packageName) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
        	LOGGER.debug("start restoreApk {}", packageName);
        }
    	
        boolean restoreSuccessful = false;

        LOGGER.debug("using default shared preference to store app verify settings.");
        
        BSPackageInfo appPackageInfo = manifestManager.getPackageInfoForPackageName(packageName);
        // Without manifest info there is nothing to download, so the restore fails at once.
        if (appPackageInfo == null) {
        	LOGGER.error("No package info found for package");
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            	LOGGER.debug("No package info found for package : {}", packageName);
            }
            return false;
        }
        String apkDownloadDir = null;
        boolean downloadSuccessful = false;
        boolean isResumeVerifier = false;
        
        File[] externalDirs = null;
        
        externalDirs = context.getExternalMediaDirs();
        
        // Only the first external media directory is used; a null or empty array falls through to
        // internal storage.
        if (externalDirs != null && externalDirs.length >= 1) {
        	apkDownloadDir = externalDirs[0].toString();
        	LOGGER.debug("Using external media {}", apkDownloadDir);
        }
        
        if (apkDownloadDir == null) {
        	// fall back to the app's own files directory
        	apkDownloadDir = context.getFilesDir().getAbsolutePath();	
        	LOGGER.debug("using app dir {} ", apkDownloadDir);
        }

        File f = new File(apkDownloadDir, packageName + ".apk");

        //A left over
        if (f.exists()){
            f.delete();
        }
        
        downloadSuccessful = apkStorageController.getAPK(appPackageInfo, f, ManifestManager
                                .getTemporaryAccountForRestore());
        BIHelper.logProgressEvent(context, BIHelper.Event.download, packageName, null, null,
                String.valueOf(downloadSuccessful));
        if (downloadSuccessful) {
        	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
        		LOGGER.debug("Downloaded {} and now installing.", f.getName());
        	}
            // Made readable so the installer can open the file by its path.
            Utility.setReadable(apkDownloadDir + "/" + f.getName());
            
            //we have the apk downloaded on disk. Try and install it.
            //check if its first apk
            if (isInstallingFirstApk) {
            	 isInstallingFirstApk = false;
                 defaultSharedPreference.edit().putBoolean(IS_INSTALLING_FIRST_APK, false).commit();
            } else {
            	if (appVerifierPromptActive()) {
                    // Pause verification while this package is installed
                    suspendVerifier(context, packageName);
                    // Remembered so resumeVerifier is called after the install, whatever its
                    // result.
                    isResumeVerifier = true;
                }
            }

            
            //install from local disk	
        	
            ApkInstaller installer = new ApkInstaller(context);
            ApkInstaller.BlockingObserver observer = new ApkInstaller.BlockingObserver();
            boolean installSuccess = installer. installFromFilename(apkDownloadDir + "/" + f.getName(),
                observer);

            // If installFromFilename fails to start the install, restoreSuccessful stays false and
            // the observer is not waited on.
            if (installSuccess) {
                restoreSuccessful = observer.waitForCompletion();
            }

            BIHelper.logProgressEvent(context, BIHelper.Event.restore, packageName, null, null,
                    String.valueOf(restoreSuccessful));
            if (isResumeVerifier) {
                RestoreDispatcher.resumeVerifier(context);
            }
            f.delete();
        }
        
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
        	LOGGER.debug("finish restoreApk {}", packageName);
        }
        
        return restoreSuccessful;
    }
    
    /**
     * Returns true at once if the package is already installed; otherwise it returns the result of
     * restoreApk, so runApkRestore restores state only for packages that are installed.
     */
    boolean ensureApkPresent(String packageName) {

        boolean exists = Utility.isPackagePresent(context, packageName);

        if (!exists) {
            exists = restoreApk(packageName);
            if (!exists) {
            	
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                	LOGGER.error("Could not restore apk for {}", packageName);
                }
            }
        }
        return exists;
    }
    
    /**
     * Restores app data through an apk$ helper. Any exception, including one from creating the
     * helper, becomes false, and the working directory is cleared again on every path.
     */
    boolean restoreAppState(String packageName) {
        try {
            return performRestore(packageName, helperFactory.createHelper(packageName, "apk$"));
            
        } catch (Exception e) {
        	LOGGER.error("{}", e.toString());
            return false;
        } finally {
            Utility.deleteDirectoryContents(workingDirectory);
        }

    }
    
	@Override
	public void run() {
        // Wraps the whole restore in a trace section named boomerangRestore.
        startTracing("boomerangRestore");
        
        runRestore();
        
        stopTracing();
    }
	
	/**
	 * Restores each account's data through an acc$ helper, sending RestorePackage before each
	 * account and RestoreError when it fails. A failure or exception on one account sets the
	 * result to false but does not stop the others; an empty set returns true without doing any
	 * work.
	 */
	public boolean runAccountRestore(Set<String> oAccountsForRestore) {
		Exception oExceptionToHandle = null;
		boolean isCompleteSuccess = true;
		
		if (!oAccountsForRestore.isEmpty()) {
			try {
				LOGGER.info("runAccountRestore");
				
				for(String account: oAccountsForRestore) {
	                	try {
		                	sendProgress(ProgressString.RestorePackage, account);
		                    boolean restoreSuccessful = performRestore(account, helperFactory.createHelper(account, "acc$"));
		                    if (!restoreSuccessful) {
		                        sendProgress(ProgressString.RestoreError, account);
		                        LOGGER.error("Unable to restore");
		                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
		                        	LOGGER.debug("Unable to restore {} ", account);
		                        }
		                        isCompleteSuccess = false;
		                    }
		                 } catch (Exception e) {
		                	isCompleteSuccess = false;
		                	LOGGER.error("Unable to restore");
		                 	 if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
		                 		LOGGER.debug("Unable to restore {} {}", account, e.toString());
		                 	 }
		                 	 sendProgress(ProgressString.RestoreError, account);
		                 } finally {
		                	 // Cleared after every account so one account's blob never carries
		                	 // over into the next.
		                	 Utility.deleteDirectoryContents(workingDirectory);
		                 }
				}
			} catch (Exception e) {
				oExceptionToHandle = e;
				LOGGER.error("runRestore {}", oExceptionToHandle.toString());
				sendProgress(ProgressString.RestoreError);
			}
		}
		
		return isCompleteSuccess;
	}
	
	/**
	 * For each APK in oApksForRestore, it checks the cancel preference, makes sure the APK is
	 * installed and, if the package is also in oApksForAppStateRestore, restores its data.
	 * Packages that are only in the state set are not visited here. Packages that fail with a
	 * network or server-communication exception are collected, and if there are any, the
	 * allAPKRestored preference that runRestore set to true is reset to false.
	 */
	public void runApkRestore(Set<String> oApksForRestore, Set<String> oApksForAppStateRestore) {
		Exception oExceptionToHandle = null;
		
		try {
			LOGGER.info("runRestoreInternal");
 
			manifestManager.getPackageNames(true);
			Set<String> allFailedPackages = new HashSet<String>();
			Iterator<String> apkIterator = oApksForRestore.iterator();
 
			while (apkIterator.hasNext()) {
				// stop when the user cancelled the restore
	    		if (defaultSharedPreference.getBoolean("restoreCancel", false) == false) {
	    			LOGGER.debug("restoreCancel value in pref file: {}", defaultSharedPreference.getBoolean("restoreCancel", false));
	    		} else {
	    			LOGGER.debug("restoreCancel value in pref file: {}", defaultSharedPreference.getBoolean("restoreCancel", false));
	    			return;
	    		}
				
				String packageName = apkIterator.next();
				
	
				// first try and ensure the apk is installed
				try {
					
					boolean present = ensureApkPresent(packageName);
					if (present) {
						sendProgress(ProgressString.RestorePackage, packageName);
							if (oApksForAppStateRestore.contains(packageName)) {
								restoreAppState(packageName);
							}
					} else { 
						LOGGER.error("APK not present and not downloadable");		
		                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
		                	LOGGER.debug("APK not present and not downloadable {}", packageName);
		                }
			
					}
				} catch (Exception e) {
					LOGGER.error("Unable to restore");
		            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
		            	LOGGER.debug("Unable to restore {} {}", packageName, e.toString());	
		            }
		            // Only network and server-communication failures are counted; other exceptions
		            // are logged and the loop moves on to the next package.
		            if (AppNetworkUnavailableException.class.isInstance(e) || AppServerCommunicationException.class.isInstance(e)) {
		            	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
		            		LOGGER.debug("Unable to restore {} due to network failure. Error msg: {}", packageName, e.toString());
		            	}
		            	allFailedPackages.add(packageName);
		            }
				}
			}
				
			if (allFailedPackages.size() > 0) {
				LOGGER.debug("Some packages failed to install due to network error. Count: {}", allFailedPackages.size());
				defaultSharedPreference.edit()
					.putBoolean(ProgressString.allAPKRestored, false)
					.commit();
			}
		} catch (Exception e) {
			oExceptionToHandle = e;
			LOGGER.error("runRestore {}", oExceptionToHandle.toString());
			sendProgress(ProgressString.RestoreError);
		}
	}
	
	/**
	 * Hands all backup-agent packages to the system backup manager in one call, with the transport
	 * active only around it. When invokeRestore succeeds, it waits for the manager to go idle,
	 * passing 30 to waitForBackupManagerIdle; a failed wait is only logged. The transport is made
	 * inactive whether invokeRestore returns true or false.
	 */
	void runBackupAgentRestore(Set<String> packages) {
// try and invoke restore through backup manager
        BackupManagerController controller = new BackupManagerController(context);
        controller.setTransportActive();
        if (controller.invokeRestore(packages.toArray(new String[] {}))) {
            if (!controller.waitForBackupManagerIdle(30)) {
                LOGGER.error("Unable to wait for BackupManagerIdle. BackupManager is likely still busy and new calls to it will be ignored.");
            }
        }
        controller.setTransportInactive();
	}
	
	/**
	 * Sorts each entry of packages by type prefix, then runs APK restore, account restore and the
	 * batched backup-agent restore, in that order. Any exception is logged, and RestoreFinish is
	 * sent and both locks are released on every path.
	 */
	public Set<String> runRestore() {
		
		Set<String> SucceededRestoredPackages = new HashSet<String>();
	
		try {	
			LOGGER.debug("start runRestore");
			acquireWakeLock();
            acquireWifiLock();

            // sort the packages by kind of restore
			Set<String> oAccountsForRestore = new HashSet<String>();
            Set<String> oBackupAgentsForRestore = new HashSet<String>();
            Set<String> oApksForRestore = new HashSet<String>();
            Set<String> oApksForAppStateRestore = new HashSet<String>();
			BackupAccounts backupAccounts = BackupAccounts.getInstance(workingDirectory, context);	
			
			for(String packageName : packages){
				 if (TypePrefix.isBackupAgent(packageName)) {
					 // Let backup agents be restored later in a batch by using the BackupManager api
					oBackupAgentsForRestore.add(TypePrefix.getPackageName(packageName));
	    		 } else if (TypePrefix.isAccount(packageName)) {
		    		 // This check runs during sorting, before any APK from this run is installed,
		    		 // so an account whose required app would only be installed by this restore is
		    		 // skipped.
		    		 if (areAllPackagesPresent(helperFactory.getRequiredAPKs(packageName)) == false) {
		    			 if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
		    				 LOGGER.debug("not restoring account {} as required package is not present", packageName);
		    			 }
		    			 continue;
		    		 }

		    		 try{
		    			 // only restore accounts that are not already active on the device
		    			 if(backupAccounts.isAccountActiveOnDevice(BackupAccounts.getAccountsDBPath(),
		    					 new File("/data/system/sync/accounts.xml"), TypePrefix.getPackageName(packageName)) == false) {
		    				 if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
		    					 LOGGER.debug(" Adding account {} to restore set", TypePrefix.getPackageName(packageName));
		    				 }
			    			 oAccountsForRestore.add(TypePrefix.getPackageName(packageName));
			    			 
			    			 // also restore the state of the apps this account needs
		    				 oApksForAppStateRestore.addAll(helperFactory.getRequiredPackagesForAccount(TypePrefix.getPackageName(packageName)));	 
		    			 }else {
		    				 if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
		    					 LOGGER.debug("Just chill, {} is already on device. Skipping restore", TypePrefix.getPackageName(packageName));
		    				 }
		    			 }
		    		 } catch (FileNotFoundException e) {
		    			 LOGGER.error("Can't get accounts db {} ", e);
		    		 }
	    		 	 	
	    		} else if (TypePrefix.isApk(packageName)) {
	    			//access DMs
					if (DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig().isApkBackupEnabled()) {
						oApksForRestore.add(TypePrefix.getPackageName(packageName));
	    			}
					if (DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig().isApkStateBackupEnabled()) {
						oApksForAppStateRestore.add(TypePrefix.getPackageName(packageName));
					}
				}
			}
			// Flag for if all apks are installed successfully.
			defaultSharedPreference.edit()
				.putBoolean(ProgressString.allAPKRestored, true)
				.commit();
	
            try {     
	
            	// The allAPKRestored flag was set to true just above, so runApkRestore can only
            	// lower it to false.
            	if (oApksForRestore.size() > 0) {
            		runApkRestore(oApksForRestore, oApksForAppStateRestore);
            	}
            	
            	if (oAccountsForRestore.size() > 0) {
            		if(!runAccountRestore(oAccountsForRestore)) {
            			// Account failures are reported to the workflow status; APK failures are
            			// recorded only through progress messages and the allAPKRestored
            			// preference.
            			status.restoreFailed(RestoreStep.Accounts);
            		}	
            	}
	            	
            } catch (NeedsInitializationException e) {
                // A NeedsInitializationException from either step resets the key-rotation state
                // and skips the rest of the APK and account restore, but the backup-agent restore
                // below still runs.
                LOGGER.warn("Needs initialization");
    			KeyRotationController keyRotationController = new KeyRotationController(context, storage);
				keyRotationController.resetState(e);
            }
            
            if (oBackupAgentsForRestore.size() > 0) {
            	runBackupAgentRestore(oBackupAgentsForRestore);
            }
       		
		} catch (Exception e) {
			// Also catches failures in sorting or in the backup-agent restore, so run() goes on to
			// stopTracing.
			LOGGER.error("Exeception in runRestore {}", e.toString());
		} finally {	
			sendProgress(ProgressString.RestoreFinish);
			releaseWakeLock();
			releaseWifiLock();
			LOGGER.debug("finish runRestore");
		}
		
		return SucceededRestoredPackages;
	}
	
	   
	/**
	 * Sends one RestorePackageError message per listed package, in list order.
	 */
	void sendErrorProgress(List<String> RestoreErrorPackages){
		 for(String errorPackage: RestoreErrorPackages){
			 sendProgress(ProgressString.RestorePackageError, errorPackage);
		 }
	 }

	/**
	 * Adds the restore message names passed to sendProgress; allAPKRestored is used instead as a
	 * preference key written by runRestore and runApkRestore.
	 */
	public class ProgressString extends Dispatcher.ProgressString {

		public static final String RestorePackage = "HtcRestorePackage";
	    public static final String RestorePackageError = "HtcRestorePackageError";
	    public static final String RestoreDataApplied = "HtcRestoreDataApplied";
	    public static final String RestorePackageProgress = "HtcRestorePackageProgress";
	    public static final String RestoreError = "HtcRestoreError";
	    public static final String RestoreFinish = "HtcRestoreFinish";
	    public static final String RestoreCancelComplete = "HtcRestoreCancelComplete";
	    public static final String allAPKRestored = "AllAPkRestored";

	    public ProgressString() {
	    		super();
	    }

	}
}
