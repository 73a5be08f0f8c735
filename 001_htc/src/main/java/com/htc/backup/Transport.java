package com.htc.backup;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupTransport;
import android.app.backup.RestoreDescription;
import android.app.backup.RestoreSet;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.htc.backup.device.BackupManagerController;
import com.htc.backup.state.BackupStatus;
import com.htc.backup.state.BackupStatus.Error;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.LocalStorage;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.Storage.RetrieveFileStatus;
import com.htc.cs.backup.connect.StorageException;
import com.htc.cs.backup.connect.StorageException.Reason;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.BIHelper.Event;
import com.htc.cs.backup.util.NetworkConnectivityChecker;
import com.htc.cs.backup.util.NetworkConnectivityChecker.NetworkStatus;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backup transport that keeps each package's key/value data in cloud storage under
 * getStorageName(package). It reports each step to BackupRestoreManager through service intents. A
 * restore serves only the packages from startRestore that have a stored backup.
 */
public class Transport extends BackupTransport {

    private static final String GLOBAL_METADATA_KEY = "@meta@";

    private static final String GLOBAL_METADATA_HOME_KEY = "@home@";

    private static final Logger LOGGER = LoggerFactory.getLogger(Transport.class);
    
    private static final String CLASS_SIMPLE_NAME = Transport.class.getSimpleName();
    
    public static final String transportName = "HTC Backup";
    
    public static final String packageName = "com.htc.backup";
    
    /**
     * Constant for the pseudo-key for exposing backup widget state to the transport
     */
    private static final String KEY_WIDGET_STATE = "\uffed\uffedwidget";
    
    /**
     * The only restore set offered by getAvailableRestoreSets; startRestore does not check the
     * token it receives.
     */
    public static final long RESTORE_TOKEN = 1L;
    
    Context context;
    
    /**
     * Package names with a stored backup, loaded by startRestore; nextRestorePackage skips every
     * package not in it.
     */
    private HashSet<String> availableBackups;
    
    /**
     * The package info of the app that has to be restored.
     */
    private PackageInfo[] packagesToRestore = null;

    /**
     * The index of the current app that has to be restored.
     */
    private int currentRestorePackageIndex = -1;

    /**
     * Set by performBackup and cleared by getCurrentRestoreSet, which also marks the transport
     * inactive at that point.
     */
    private boolean backupInProgress;

    Storage storage;
    
    /**
     * Scratch file in the app files directory. Each downloaded part goes here, is copied out, then
     * deleted; storageToBDOFile also deletes it when it ends.
     */
    String tempFilename = "incremental.tmp";

    final String packageManagerName = "@pm@";
    
    final String cachedPackageManagerDataFilename = getStorageName("@pm@-cache");

    public Transport(Context context) {
        
        this.context = context;
        this.backupInProgress = false;
        LOGGER.info("v 1006 Transport constructor, PID={} UID=", android.os.Process.myPid(),
                android.os.Process.myUid());

	}

    /**
     * Clears local backup state through BackupManagerController; initializeDevice calls it.
     */
    public static void eraseStateFiles(Context context) {
        new BackupManagerController(context).clear();

    }
    /**
     * Turns stored names back into package names. It keeps names starting with "ba$", drops that
     * prefix and the last four characters, which are not checked. For example
     * "ba$com.example.app.bak" gives "com.example.app". A "ba$" name shorter than seven characters
     * throws StringIndexOutOfBoundsException.
     */
    private HashSet<String> formatRawRestoreList(Set<String> strings) {
        HashSet<String> set = new HashSet<String>();
        for (String value : strings) {
            if (value.startsWith("ba$")) {
                set.add(value.substring("ba$".length(), value.length() - ".bak".length()));
            }
        }
        return set;
    }

    /**
     * Asks StorageFactory again on every call and stores the result in the storage field, so later
     * direct uses of the field see this result. Null means the cloud account needs
     * reauthentication.
     */
    private Storage getStorage() {
        storage = StorageFactory.getStorage(context, true);
        
        if (storage == null) {
            LOGGER.error("Cloud needs reauthentication");
        }
        return storage;
    }

    /**
     * For example "com.example.app" becomes "ba$com.example.app.bak"; formatRawRestoreList
     * reverses this.
     */
    private String getStorageName(String packageName) {
        return "ba$" + packageName + ".bak";
    }
    
    /**
     * Starts BackupRestoreManager with one of the Transport$ProgressString actions; the optional
     * detail goes in the "data" extra.
     */
    private void sendProgress(String progressString, String dataString) {
    	Intent progressIntent = new Intent();
    	progressIntent.setClassName("com.htc.backup", "com.htc.backup.BackupRestoreManager");
    	progressIntent.setAction(progressString);
    	if (dataString != null) {
    		progressIntent.putExtra("data", dataString);
    	}
    	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
    		LOGGER.info("progress  {} {} ", progressString, dataString);
    	}
        context.startService(progressIntent);
    }
    
    boolean cachePackageManagerData() {
        File file = new File(this.context.getFilesDir(), cachedPackageManagerDataFilename);
        try {
            file.createNewFile();
            ParcelFileDescriptor descriptor;
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            boolean success = this.storageToBDOFile(getStorageName(packageManagerName), descriptor.getFileDescriptor());
            descriptor.close();
            if (success) {
                return true;
            }
            file.delete();
        } catch (IOException e) {
            LOGGER.error("cachePackageManagerData", e);
            file.delete();
        }
        return false;
    }
    
    /**
     * Tell the transport to clear its state that is associated with the given
     * package, with the result of future backup operations being equivalent to
     * first-time backups of the given app.
     * 
     * @param packageInfo the backup state associated with this package should be erased.
     */
    @Override
    public int clearBackupData(PackageInfo packageInfo) {
    	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
    		LOGGER.info("clearBackupData() pkg= {}", packageInfo.packageName);
    	}
    	
        // getStorage must run first: it refreshes the storage field used on the right of ||. With
        // no storage the clear still counts as success.
        boolean success = getStorage() == null || storage.remove(getStorageName(packageInfo.packageName));
        
        return success ? Transport$BackupConstants.TRANSPORT_OK : Transport$BackupConstants.TRANSPORT_ERROR;
    }

    void clearPackageManagerDataCache() {
        File file = new File(this.context.getFilesDir(), cachedPackageManagerDataFilename);
        file.delete();
    }
    /**
     * Get the intent that can be used to launch the transport's configuration UI.
     */
    @Override
    public Intent configurationIntent() {
    	LOGGER.info("configurationIntent");
        
        Intent mIntent = new Intent();
        mIntent.setClassName("com.htc.backup", "com.htc.backup.oobe.Launcher");
        // NEW_TASK lets the intent start an activity from a non-activity context. CLEAR_TOP brings
        // back an existing Launcher instead of stacking another.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return mIntent;
    }

    /**
     *  @return A string identifying the current destination to which the
     *          transport is attempting to store its backup data.
     */
    @Override
    public String currentDestinationString() {
    	LOGGER.info("currentDestinationString");
        
    	return transportName;
    }


    /**
     * Writes the package manager metadata to the storage, leaving out the
     * packages that are not installed or have no backup agent.
     * 
     * @param inFile the incoming raw backup data
     * @param storageName the name of the backup in the storage
     * @param targetStorage the storage to write to
     * @return true when the data was written
     * @throws IOException
     */
    protected boolean filterAndWriteToStoragePackageManagerMetaDataFile(ParcelFileDescriptor inFile, String storageName, Storage targetStorage) throws IOException {
        
        LOGGER.debug("filter @pm@ file for only backup agent package names");
        
        BackupDataInput in = new BackupDataInput(inFile.getFileDescriptor());
        File tempPmFile = File.createTempFile(packageName, null);
        tempPmFile.createNewFile();
        
        ParcelFileDescriptor tempPmFileFD = ParcelFileDescriptor.open(tempPmFile, ParcelFileDescriptor.MODE_READ_WRITE);
        // delete immediately, this way object will remove the file when
        // descriptor is closed
        tempPmFile.delete();
        try {
        
        
        PackageManager pm = this.context.getApplicationContext().getPackageManager();
        
        BackupDataOutput out = new StorageBackupDataOutput(tempPmFileFD.getFileDescriptor(), targetStorage, storageName);
        
        byte[] buffer = null;
        while (in.readNextHeader()) {
            //1.. get the name of the package on device from backup file
        	String key = in.getKey();
        	int dataSize = in.getDataSize();
            
            //the widget state and "@meta@" and "@home@" can pass through since there is no concern about restoring those 
        	//and they do not correspond to an actual package
            if (!key.equals(KEY_WIDGET_STATE) && !key.equals(GLOBAL_METADATA_KEY)
                    && !key.equals(GLOBAL_METADATA_HOME_KEY)) {
                
                //2.. query this package on the device to see if it has a backup agent defined 
                ApplicationInfo applicationInfo = null;
                try {
                    // Flags 0 are enough, since only backupAgentName is read.
                    applicationInfo = pm.getApplicationInfo(key, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    LOGGER.debug("Can not check for backup agent as applicationInfo not found with package manager for app {}", key);
                    // A package that is not installed here is dropped. Its data must be skipped so
                    // the next readNextHeader starts at the following entity.
                    in.skipEntityData();
                    continue;
                }

                //3.. if the package does not have a backup agent, we should skip it. 
                if (applicationInfo != null && applicationInfo.backupAgentName == null) {
                    
                    LOGGER.debug("This package {} does not have a backup agent, hence skip from @pm@ file", key);
                    in.skipEntityData();
                    continue;
                }
            }
            // a size of -1 marks a deleted entity
            if (dataSize == -1) {
            	// Only the header is forwarded, with the same -1 size; there is no data to read.
            	out.writeEntityHeader(key, dataSize);
            } else {
                buffer = new byte[dataSize];
                in.readEntityData(buffer, 0, dataSize);
                out.writeEntityHeader(key, dataSize);
                LOGGER.debug("here output.writeEntityData");
                out.writeEntityData(buffer, dataSize);
            }

        }
       
        } finally {
        //Close everything
        tempPmFileFD.close();
        }
        // Always true; failures arrive as exceptions, which performBackup turns into statuses.
        return true;
    }
    
    /**
     * Writes the backup data of the given package to the storage.
     * 
     * @param packageInfo The identity of the application whose data is to be backed up.
     * @param inFd The backup data of the application.
     * @return TRANSPORT_OK on success or when there is no storage, TRANSPORT_ERROR otherwise.
     */
    @Override
    public int performBackup(PackageInfo packageInfo, ParcelFileDescriptor inFd) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
        	LOGGER.info("start performBackup() pkg={}", packageInfo.packageName);
        }
        
        // Any cached @pm@ copy may be outdated once a backup runs, so it is dropped first.
        clearPackageManagerDataCache();
        // Marked active before the storage check, so the flag is set even on the early return
        // below.
        setActive(true);
        backupInProgress = true;
        
        // Records every package that reaches performBackup, including ones that fail or find no
        // storage. Nothing here removes names from the set.
        Set<String> stringSet = new HashSet<String>(PreferenceManager.getDefaultSharedPreferences(this.context).getStringSet(Transport$PreferenceKeyName.PackagesInBackup, new HashSet<String>()));
        stringSet.add(packageInfo.packageName);
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putStringSet(Transport$PreferenceKeyName.PackagesInBackup, stringSet).commit();

        sendProgress(Transport$ProgressString.BackupPackage, packageInfo.packageName);
        
        // Missing storage counts as success; requestBackupTime reports the same state as a five
        // minute delay.
        if (this.getStorage() == null) {
            return Transport$BackupConstants.TRANSPORT_OK;
        }
        
        boolean success = true;

        String storageName = getStorageName(packageInfo.packageName);
        
        BackupStatus status = BackupStatus.getInstance(this.context);
        
        
        try {
            // keeps the StorageException handler valid for the compiler
            if (false) {
                throw (StorageException) null;
            }
            // Only the @pm@ metadata is filtered against installed packages; every other package
            // is copied entity by entity.
            if (packageInfo.packageName.equals(packageManagerName)) {
                LOGGER.debug("running backup pass for @pm@ file.");
                success = filterAndWriteToStoragePackageManagerMetaDataFile(inFd, getStorageName(packageInfo.packageName), getStorage());
            } else {
                success = writeToStorage(inFd, getStorageName(packageInfo.packageName), getStorage());
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("Could not create file");

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("Could not create {} for {}", storageName, packageInfo.packageName);
            }
            
            status.backupFailed(BackupStatus.Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
            success = false;
                        
        } catch (IOException e) {
        	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
        		LOGGER.debug("IOException for {}", packageInfo.packageName);
        	}
            LOGGER.debug("IOException message= {}", e.getMessage());
            
            StorageException newException = null;
            
            String str = e.getMessage();
            
            // An IOException whose message is exactly one of these four reason names is reported
            // as that storage failure. Any other message, including null, is a general error.
            if (str != null && (str.equals(StorageException.Reason.OUT_OF_SPACE.name()) || str.equals(StorageException.Reason.NEED_AUTH.name()) || str.equals(StorageException.Reason.NETWORK_ERROR.name()) || str.equals(StorageException.Reason.NO_AUTHORIZATION.name()))) {
                newException = new StorageException(StorageException.Reason.valueOf(str));
                status.backupStorageFailure(newException);
            } else {
                status.backupFailed(BackupStatus.Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
            }
            success = false;
            
        } catch (StorageException e) {
            LOGGER.error("Error while trying to persist backup");
            
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("Error while trying to persist backup for {}  {}", packageInfo.packageName, e.getMessage());
            }
            status.backupStorageFailure(e);
            success = false;
        }
        catch (Exception e) {
            LOGGER.debug(e.getMessage());
            success = false;
        }

        if (!success) {
            LOGGER.error("Could not backup");
            
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            	LOGGER.debug("Could not backup  {}",  packageInfo.packageName);
            }
			sendProgress(Transport$ProgressString.BackupPackageError, packageInfo.packageName);
            
			// After the status recorded in the catch, a failed network check also records NO_WIFI.
			NetworkConnectivityChecker.NetworkStatus networkStatus = NetworkConnectivityChecker.checkNetwork(context);

			if (!networkStatus.equals(NetworkConnectivityChecker.NetworkStatus.NETWORK_FINE)) {
				LOGGER.error("Backup failed because network is unavailable");
			    status.backupFailed(BackupStatus.Error.NO_WIFI, CLASS_SIMPLE_NAME);
			}
            return Transport$BackupConstants.TRANSPORT_ERROR;
        }
        
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
        	LOGGER.info("finish performBackup() pkg= {}", packageInfo.packageName);
        }

        return Transport$BackupConstants.TRANSPORT_OK;
    }
    
    /**
     * Writes the restore data of the current package to the given descriptor.
     * Failures are reported through a progress intent.
     * 
     * @param out The descriptor to write the restore data to.
     * @return TRANSPORT_OK.
     */
    @Override
    public int getRestoreData(ParcelFileDescriptor out) {
        LOGGER.info("getRestoreData");

        // startRestore and then nextRestorePackage must come first. The index stays -1 until
        // nextRestorePackage returns a package.
        if (this.packagesToRestore == null) {
            throw new IllegalStateException("startRestore not called");
        }

        if (this.currentRestorePackageIndex < 0) {
            throw new IllegalStateException("nextRestorePackage not called");
        }

        
        // Uses the storage field set by the last getStorage call. If the @pm@ backup lists no
        // entities, every package is read as one old-style file; otherwise packages are rebuilt
        // entity by entity.
        List<String> packageEntities = this.storage.getPackageEntities(getStorageName(this.packageManagerName));
        boolean oldstyle = packageEntities.isEmpty();
        
        LOGGER.debug("Is this backup old style : {}", oldstyle);
        
        if (oldstyle) {
            boolean success = false;
            try {
                // Closing this stream in finally also closes the descriptor passed in.
                FileOutputStream outputStream = new FileOutputStream(out.getFileDescriptor());
                try {
                    if (this.getStorage() == null) {
                        return Transport$BackupConstants.TRANSPORT_OK;
                    }

                    String storageName = "ba$" + packagesToRestore[this.currentRestorePackageIndex].packageName + ".bak";
                    LocalStorage localStorage = LocalStorage.getInstance(this.context, false);
                    // A copy in local storage is used instead of a download.
                    if (localStorage.isfilePresent(storageName)) {
                        success = localStorage.retrieveLocalFile(outputStream, storageName);
                    } else {
                        Storage.RetrieveFileStatus status = this.storage.retrieve(outputStream, storageName);
                        success = status == Storage.RetrieveFileStatus.Success;
                    }
                } finally {
                    outputStream.close();
                }
            } catch (IOException e) {
                LOGGER.error("Exception while retrieving the backup agent file", e);
            }

            // A failed package is reported only by the RestorePackageError intent; TRANSPORT_OK is
            // still returned.
            if (!success) {
                LOGGER.error("Could not get restore data for package");
                
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    LOGGER.debug("Could not get restore data for  {}", packagesToRestore[this.currentRestorePackageIndex].packageName);
                }
                sendProgress(Transport$ProgressString.RestorePackageError, packagesToRestore[this.currentRestorePackageIndex].packageName);

            }

        } else {
            // @pm@ comes from the local cache, downloaded on first use and reused until
            // performBackup clears it.
            if (packagesToRestore[this.currentRestorePackageIndex].packageName.equals(packageManagerName)) {
                //use already cached data
                if (!(new File(this.context.getFilesDir(), cachedPackageManagerDataFilename)).exists()) {
                    // The result is not checked. If the cache file is still missing, the
                    // FileInputStream below throws and the package error is sent.
                    cachePackageManagerData();
                }
                try {
                    OutputStream outputStream = new FileOutputStream(out.getFileDescriptor());
                    InputStream cachedPackageManagerPlainFileStream = new FileInputStream(new File(this.context.getFilesDir(), cachedPackageManagerDataFilename));
                    try {
                        Utility.copyStream(cachedPackageManagerPlainFileStream, outputStream);
                    } finally {
                        outputStream.close();
                        cachedPackageManagerPlainFileStream.close();
                    }
                } catch (Exception e) {
                    LOGGER.error("getRestoreData, copying cached file", e);
                    sendProgress(Transport$ProgressString.RestorePackageError, packagesToRestore[this.currentRestorePackageIndex].packageName);
                }
            } else {

                // Other packages are rebuilt from their stored entities straight into the restore
                // descriptor.
                if (!storageToBDOFile(getStorageName(packagesToRestore[this.currentRestorePackageIndex].packageName), out.getFileDescriptor())) {
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        LOGGER.error("Could not get restore data for " + packagesToRestore[this.currentRestorePackageIndex].packageName);
                    }
                    sendProgress(Transport$ProgressString.RestorePackageError, packagesToRestore[this.currentRestorePackageIndex].packageName);
                    
                }
            }
        }
        return Transport$BackupConstants.TRANSPORT_OK;
    }

    /**
     * Clears the local backup state files of the device.
     */
    @Override
    public int initializeDevice() {
    	LOGGER.info("initializeDevice - should we be wiping our backup data?");
        eraseStateFiles(this.context);
        
        return Transport$BackupConstants.TRANSPORT_OK;
   }
    
    @Override
    public String name() {
        // The flattened component name of BackupTransportService serves as this transport's name.
        return (new ComponentName(this.context, BackupTransportService.class)).flattenToShortString();
    }

    /**
     * Moves to the next package of the restore list that has a backup available.
     * 
     * @return the description of that package, or NO_MORE_PACKAGES when the list is done.
     */
    @Override
    public RestoreDescription nextRestorePackage() {
        LOGGER.info("nextRestorePackage");

        if (this.packagesToRestore == null) {
            throw new IllegalStateException("startRestore not called");
        }

        // The pre-increment moves past the package served last; from -1 the first call checks
        // index 0. Packages without a stored backup are skipped silently.
        while (++this.currentRestorePackageIndex < this.packagesToRestore.length) {
            String name = this.packagesToRestore[this.currentRestorePackageIndex].packageName;
            if (!availableBackups.contains(name)) {
                continue;
            }
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("  nextRestorePackage() = {}", name);
            }
            BIHelper.logProgressEvent(this.context, BIHelper.Event.restore, name, null, "nextPackage", null);
            sendProgress(Transport$ProgressString.RestorePackage, name);
            // Every package is described as key/value data.
            return new RestoreDescription(name, RestoreDescription.TYPE_KEY_VALUE);
        }

        LOGGER.debug("  no more packages to restore");
        return RestoreDescription.NO_MORE_PACKAGES;
    }

    /**
     * Returns the single restore set this transport knows.
     */
    @Override
    public RestoreSet[] getAvailableRestoreSets() {
        LOGGER.info("getAvailableRestoreSets");

        // one Dropbox backup set known
        RestoreSet[] sets = new RestoreSet[1];
        sets[0] = new RestoreSet("Dropbox", "cloud", RESTORE_TOKEN);
        return sets;
    }

    /**
     * Ask the transport for the restore set that should be used the next time
     * setup proceeds on a newly initialized device.  If there is no such set
     * or the call fails, return 0.
     */
    @Override
    public long getCurrentRestoreSet() {
        LOGGER.info("getCurrentRestoreSet");
        //check for the reset when the backup for one package completes.
        if (backupInProgress) {
        	LOGGER.info("getCurrentRestoreSet");
            setActive(false);
            backupInProgress = false;
        }
        // 0 offers no restore set for setup, even though getAvailableRestoreSets offers token 1.
        return 0;
    }


    @Override
    public int finishBackup() {
        LOGGER.info("finishBackup for one package");

        return Transport$BackupConstants.TRANSPORT_OK;
    }

    @Override
    public void finishRestore() {
        LOGGER.info("finishRestore");
        setActive(false);
    }
    
    
    /**
     * Ask the transport how long it wishes to be called back before the
     * performance-critical backup process is begun.
     *
     * @return An estimate of the minimum backoff time before the next backup
     *     attempt.  If the transport does not wish to override the default
     *     backoff schedule, it may return zero.
     */
    @Override
    public long requestBackupTime() {
        LOGGER.info("requestBackupTime");

        if (getStorage() == null || storage.isInitialized() == false) {
        	LOGGER.info("requestBackupTime: not ready");
        	// 5*60*1000 ms is 300000 ms, five minutes, while storage is missing or not
        	// initialized. 0 keeps the default schedule.
        	return 5*60*1000;
        }
        return 0;
    }

    void setActive(boolean active) {
        // commit writes synchronously, so the flag is stored before this returns.
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putBoolean(Transport$PreferenceKeyName.TransportActive, active).commit();
    }

    /**
     * Ask the transport to start restoring application data from its
     * currently active backing store.  The list of backups available in the
     * storage is loaded here; nextRestorePackage() then walks the given
     * packages and returns those that have a backup.
     *
     * @param token A token, returned from getAvailableRestoreSets(),
     *   indicating the backup set that is to be restored.
     * @param packages The list of the apps to be restored.
     * @return One of TRANSPORT_OK (proceed) or TRANSPORT_ERROR (something
     *   went wrong, so do not call nextRestorePackage() again).
     */
    @Override
    public int startRestore(long token, PackageInfo[] packages) {
    	LOGGER.info("startRestore");
        
        setActive(true);
        try {
            // Runs first: a null packages array throws here and ends in the RestoreError path.
            this.sendProgress(Transport$ProgressString.RestoreStart, Integer.toString(packages.length));

        
            this.packagesToRestore = packages;
            // -1 restarts the walk done by nextRestorePackage.
            this.currentRestorePackageIndex = -1;
            this.availableBackups = new HashSet<String>();
        
            if (this.getStorage() == null) {
                return Transport$BackupConstants.TRANSPORT_OK;
            }
        
            // Only stored names of the form "ba$<package>.bak" become package names.
            availableBackups = formatRawRestoreList((this.storage.getAppList()));
        
            if (availableBackups != null) {
                for (String per : availableBackups) {
                	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                		LOGGER.debug("available backup:  {}", per);
                	}
                }
                return Transport$BackupConstants.TRANSPORT_OK;
            }
        } catch (Exception e) {
            LOGGER.error("startRestore {}", e.toString());
        }
        
        // Reached when loading the backup list threw.
        this.sendProgress(Transport$ProgressString.RestoreError, "Unable to get restore set or restore set is empty");
        return Transport$BackupConstants.TRANSPORT_ERROR;
    }

    /**
     * Rebuilds a stored backup as BackupDataOutput entities in fd. Each stored part is named
     * storageName + "#" + entity key. Returns false as soon as one part cannot be downloaded,
     * leaving earlier entities in fd.
     */
    protected boolean storageToBDOFile(String storageName, FileDescriptor fd) {
        try {
            BackupDataOutput output = new BackupDataOutput(fd);
            List<String> packageEntities = this.storage.getPackageEntities(storageName);
            byte[] buffer = null;

            LocalStorage localStorage = LocalStorage.getInstance(this.context, false);
            // Only the android package's two wallpaper parts may come from local storage, under
            // short file names. All its other parts are downloaded.
            if (storageName.equals("ba$android.bak")) {
                for (String part : packageEntities) {
                    boolean specialWallpaper = false;
                    String wallpaperFileName = "";

                    // for special wallpaper
                    // wallpaper:/data/system/wallpaper_info.xml

                    if (part.equals("ba$android.bak#wallpaper:/data/system/wallpaper_info.xml")) {
                        specialWallpaper = true;
                        wallpaperFileName = "wallpaper_info.xml";
                    }

                    // for special wallpaper
                    // wallpaper:/data/data/com.android.settings/files/wallpaper

                    if (part.equals("ba$android.bak#wallpaper:/data/data/com.android.settings/files/wallpaper")) {
                        specialWallpaper = true;
                        wallpaperFileName = "wallpaper";
                    }

                    // A wallpaper part with no local copy falls back to a download.
                    if (specialWallpaper && localStorage.isfilePresent(wallpaperFileName)) {
                    	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    		LOGGER.debug("using local storage for restoring package {}", storageName);
                    	}

                        buffer = Utility.readFile(localStorage.LocalFilesDir.getAbsolutePath() + "/" + wallpaperFileName);

                        // The key is the text after the first '#'. For example
                        // "ba$android.bak#wallpaper:/data/system/wallpaper_info.xml" gives
                        // "wallpaper:/data/system/wallpaper_info.xml".
                        output.writeEntityHeader(part.substring(part.indexOf('#') + 1), buffer.length);
                        output.writeEntityData(buffer, buffer.length);
                    } else {
                    	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    		LOGGER.debug("using remote storage for restoring package {}", storageName);
                    	}

                        // Every part goes through the same scratch file, which is deleted before
                        // the next part.
                        Storage.RetrieveFileStatus status = this.storage.retrieve(tempFilename, part, null);
                        if (status == Storage.RetrieveFileStatus.Success) {

                            buffer = Utility.readFile(this.context.getFilesDir().getAbsolutePath() + "/" + tempFilename);

                            output.writeEntityHeader(part.substring(part.indexOf('#') + 1), buffer.length);
                            output.writeEntityData(buffer, buffer.length);
                            File tempFile = new File(this.context.getFilesDir().getAbsolutePath() + "/" + tempFilename);
                            tempFile.delete();
                        } else {
                            return false;
                        }
                    }

                }
                return true;
            }

            for (String part : packageEntities) {
                // if we have this file locally in a shared folder, we copy it
                // from there.
                if (localStorage.isfilePresent(part)) {
                	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                		LOGGER.debug("using local storage for restoring package {}", storageName);
                	}

                    buffer = Utility.readFile(localStorage.LocalFilesDir.getAbsolutePath() + "/" + part);
                    output.writeEntityHeader(part.substring(part.indexOf('#') + 1), buffer.length);
                    output.writeEntityData(buffer, buffer.length);
                } else {
                	if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    	LOGGER.debug("using remote storage for restoring package {}", storageName);
                	}
                    Storage.RetrieveFileStatus status = this.storage.retrieve(tempFilename, part, null);
                    if (status == Storage.RetrieveFileStatus.Success) {

                        buffer = Utility.readFile(this.context.getFilesDir().getAbsolutePath() + "/" + tempFilename);

                        output.writeEntityHeader(part.substring(part.indexOf('#') + 1), buffer.length);
                        output.writeEntityData(buffer, buffer.length);
                        File tempFile = new File(this.context.getFilesDir().getAbsolutePath() + "/" + tempFilename);
                        tempFile.delete();
                    } else {
                        return false;
                    }
                }
            }
                        
            return true;
        } catch (Exception e) {
            LOGGER.error("storageToBDOFile", e);
            return false;
        } finally {
            // Also removes the scratch file when a download or write threw midway.
            File tempFile = new File(this.context.getFilesDir().getAbsolutePath() + "/" + tempFilename);
            tempFile.delete();
        }
    }

    @Override
    public String transportDirName() {
        return packageName;
    }

    /**
     * Copies every entity, including -1 deletion markers, to a StorageBackupDataOutput for
     * storageName. Always returns true; failures arrive as exceptions that performBackup handles.
     */
    protected boolean writeToStorage(ParcelFileDescriptor in, String storageName, Storage targetStorage) throws IOException {
        
        BackupDataInput input = new BackupDataInput(in.getFileDescriptor());
        File tempPmFile = File.createTempFile(packageName, null);
        tempPmFile.createNewFile();
        
        ParcelFileDescriptor tempPmFileFD = ParcelFileDescriptor.open(tempPmFile, ParcelFileDescriptor.MODE_READ_WRITE);
        // delete immediately, this way object will remove the file when descriptor is closed
        tempPmFile.delete();
        try {
        
        BackupDataOutput output = new StorageBackupDataOutput(tempPmFileFD.getFileDescriptor(), targetStorage, storageName);
        byte[] buffer = null;
        while (input.readNextHeader()) {
            
        	String key = input.getKey();
        	int dataSize = input.getDataSize();
        	
            // a size of -1 marks a deleted entity
            if (dataSize == -1) {
				output.writeEntityHeader(key, dataSize);
        	} else {
	        	buffer = new byte[dataSize];
	            input.readEntityData(buffer, 0, dataSize);
	            
	            output.writeEntityHeader(key, dataSize);
	            output.writeEntityData(buffer, dataSize);
        	}
            
        }
        } finally {
        tempPmFileFD.close();
        }
        return true;
    }
}
