package com.htc.cs.backup.connect;

import android.content.Context;

import com.vdisk.net.exception.VDiskException;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

/**
 * All constants here are implicitly public static final, and all methods are implicitly public.
 */
public interface Storage {
    public static final long VALID_TIMESTAMP_DIFF = 300000; // 5 mins in millis
    public final static String ACCESS_KEY_NAME = "ACCESS_KEY";
    public static final String ACCOUNT_PREFS_NAME = "prefs";
    /**
     * Appended to a package name to form its backup file name, for example "com.android.settings"
     * becomes "com.android.settings.bak". Account entries are used without it.
     */
    public final static String BACKUP_EXT = ".bak";

    /**
     * Buffer size in bytes for copying local files. Interface fields are implicitly public static
     * final, so this is visible outside the package too.
     */
    static final int BLOCK_SIZE = 1024;

    public enum PersitFileStatus {
    	SUCCESS,
    	RETRY,
    	FAIL_NO_RETRY
    }

    /**
     * In LocalStorage prefetch, Failed is counted, NotInRemote and NotInManifest are ignored, and
     * FailThresholdReached and NoNetworkConnectivity abort the run.
     */
    public enum RetrieveFileStatus {
    	Success, //returned when file exist on storage and successfully be downloaded into local directory 
    	Failed, //failure caused by any exception when trying to download file from storage 
    	NotInRemote, //Requested file not exist on storage
    	NotInManifest, //Requested file not exist on local storage manifest
    	FailThresholdReached, //If too many failure happens, return this value to indicate the retrieve process should be stopped
    	RetryDownload, //if internet access become in maintenance mode when downloading files
    	/**
    	 * Handled the same as FailThresholdReached: the caller stops fetching at once.
    	 */
    	NoNetworkConnectivity
    }

    /**
     * General API for initialization, including authentication and reconnection.
     *
     * @param context
     *            Android context
     * @param c2dmSuccess
     * @return true if the storage system is initialized and the initialization is successful
     */
    boolean initialize(Context context, boolean c2dmSuccess);

    /**
     * Retrieves a file from storage and writes it to the given OutputStream.
     *
     * @param output
     * @param filename
     * @return RetrieveFileStatus
     */
    RetrieveFileStatus retrieve(OutputStream output, String filename);

    /**
     * Persists a file in storage.
     *
     * @param orginFileName
     *            Origin full path, including local directory path to the file (e.g.,
     *            /local/sd/path/data.bin)
     * @param backupFileName
     *            New persisted file class Android package + ".bak" extension (e.g., +
     *            com.android.settings.bak)
     * @param overwrite
     *            True if overwrite the file even if it is present
     * @param usePrivateBackupDir
     * 			  True if write to a private backup dir to store wallpaper files
     * @throws StorageException 
     */
    boolean persist(String orginFileName, String backupFileName, boolean overwrite, boolean usePrivateBackupDir) throws StorageException;

    /**
     * Determine if the cloud storage entity is initialized.
     *
     * @return true if the storage is initialized
     */
    boolean isInitialized();

    /**
     * Determine if verification has been handle for cloud storage entity.
     *
     * @return true if the storage is initialized
     */
    boolean postInitialize();

    /**
     * In some cases, it may be necessary to remove one or more files from the cloud storage
     * service.
     *
     * @param fileName
     *            The full path to the file that needs to be removed.
     *
     * @return True if the remove operation was successful.
     */
    boolean remove(String fileName);

    /*
     * Records the name and time of a file on the server.
     */
    void setFileNameTime(String filename);

    /**
     * Gets a directory for backup devices for the storage in the cloud.
     *
     * @return a String representation of the path where a backup device can write/read files.
     */
    String getDeviceIdWithPathForWrites();

    /**
     * Verifies a given list of files. This simply returns "true" if all files are present in the
     * list of files on the remote store.
     *
     * @param backupSetId
     *            A long representing the represent a backup set ID, typically this is a timestamp.
     * @param fileNames
     *            The list of file names to be verified.
     *
     * @return True if the verification process was successful.
     * @throws StorageException 
     */
    boolean verifyFiles(Long backupSetId, String imageFile, Set<String> fileNames) throws StorageException;

    /**
     * Verifies an app in the storage provider backup file.
     *
     * @param packageName
     *            package name of the app to be verified.
     *
     * @return Ture if the verification process was successful.
     * @throws VDiskException
     */
    boolean verifyFile(String packageName) throws VDiskException;

    /**
     * Returns a list of all files associated with a given package name. For example, the app files
     * will have a corresponding package name file in the .bak meta data.
     *
     * @param packageName
     *            Name of the package associated with each file.
     * @return A list of each file in the app package.
     */
    List<String> getPackageEntities(String packageName);

    void deleteBackupDirs(String deviceName) throws StorageException;

    /**
     * Gets the cloud account email address
     * @return cloud account ID
     */
    String getCloudAccount();
    
    /**
     * Get the hashed cloud account ID
     * @return the hashed cloud account ID
     */
    String getHashedAccount();
    
    /**
     * Get the HTC account type, either HTC or Exchange
     * These strings should match that of the ones used by getCloudStorageAccountHint()
     * @return the HTC account type
     */
    String getCloudStorageAccountType();
    
    /**
     * Gets a human-readable hint that indicates the account type being used
     */
    String getCloudStorageAccountHint();
    
    /*
     * Clear our network status
     */
	void clearNetworkStatus();

	/*
	 * For future use only, if needed
	 */
	void clearFailCount();
	
	/*
	 * To store pushed keys from online GCS
	 */
	void storeKeys(String[] pushedKeys);
	
	/*
	 * To get currently-stored keys for this account
	 */
	Set<String> getAppList();
	
	/*
	 * Deletes stored keys if needed (like upon HTCAccount change)
	 */
	void deleteKeys();
	
	/*
	 * Whether a file transfer is in progress
	 */
	public boolean isTransferInProgress();
	
	/*
	 * Indicate to Vdisk application that it will have a new
	 * account
	 */
	public void htcAccountChange();
	
	/*
	 * Indicate to Vdisk application that it needs to switch
	 * to a new account
	 */
	public void switchAccount(boolean performNotification);
	
	/*
	 * The remote file name for vdisk files
	 */
	public String getRemoteFileName();
	
	/*
	 * Time spent on the file currently being transferred
	 */
	public long getTimeSpentOnCurrentFile();
	
	/**
	 * As used by LocalStorage, fileOnDevice is the name written under localFilesDir and checked
	 * for presence, and fileOnCloud is the remote name. They differ only for the two wallpaper
	 * entities. Outcomes come back as a status, not as exceptions.
	 */
	public RetrieveFileStatus retrieve(String fileOnDevice, String fileOnCloud,
			File localFilesDir);

}
