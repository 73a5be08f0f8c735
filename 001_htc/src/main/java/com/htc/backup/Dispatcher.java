/*
 * Base for backup and restore runners. The constructor resolves the storage controller, three
 * private app directories, a helper factory and the manifest manager, and sets the restore serial
 * number when a backup name is given. Subclasses bracket their work with the wake and Wi-Fi lock
 * acquire/release pairs and optional method tracing, and report progress by starting
 * BackupRestoreManager with an action-named intent. The inner factory picks an account or
 * full-backup helper per data name, passing the fullBackupAdapter and filter fields, which the
 * constructor leaves unset.
 */
package com.htc.backup;

import android.app.backup.BackupHelper;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.PowerManager;

import com.htc.cs.backup.FullBackupAdapter;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.filter.providers.FilterProvider;
import com.htc.cs.backup.helper.AccountBackupHelper;
import com.htc.cs.backup.helper.FullBackupHelper;
import com.htc.cs.backup.service.controller.BSStorageController;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.util.KeyRotationController;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.cs.env.HtcWrapper;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This is the base for both backup and restore.
 *
 */
public abstract class Dispatcher implements Runnable {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Dispatcher.class);
	
	public static final String transportComponentName = "com.htc.backup/.BackupTransportService";
	
	File mBaseStateDir;
	final Context context;
	FullBackupAdapter fullBackupAdapter;
	BSStorageController apkStorageController;
	final boolean forceFull = true;
	BackupHelperFactory helperFactory; 

	File workingDirectory;//temp files in here.
	File mStateDir;
	File mDataDir;
	
	protected WifiManager.WifiLock wifiLock;
	protected PowerManager.WakeLock wakeLock;

	/**
	 * Set in the constructor; can be replaced through setManifestManager().
	 */
	protected ManifestManager manifestManager; 

	Storage storage;
	String backupName;
	List<String> packages;
	FilterProvider filter;

	/**
	 * A non-null backupName marks a restore of that backup and is handed to the manifest manager,
	 * so manifestManager must then be non-null or the constructor throws a NullPointerException.
	 */
	protected Dispatcher(Context context, Storage storage, String backupName, List<String> packages, ManifestManager manifestManager) {

		this.context = context;
		this.storage = storage;
		this.backupName = backupName;
		this.packages = packages;
		apkStorageController = BSStorageController.getStorageController(context);
		
		// getDir creates each directory if it is missing, so all three exist once construction
		// ends.
		workingDirectory = context.getDir("working", Context.MODE_PRIVATE);
		mStateDir = context.getDir("state", Context.MODE_PRIVATE);
		mDataDir = context.getDir("backup", Context.MODE_PRIVATE);
		helperFactory = new BackupHelperFactory();
		this.manifestManager = manifestManager;
		
		if (backupName != null) {
			this.manifestManager.setSerialNumberForRestore(backupName);
		}
	}

	/**
	 * Lazily builds a partial wake lock tagged with the runtime subclass name; returns true only
	 * when this call took the hold, so a caller can tell whether it owns it.
	 */
	protected boolean acquireWakeLock() {
		boolean didAcquire = false;
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		}

		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
			LOGGER.info("acquired wakelock");
			didAcquire = true;
		}
		else {
			LOGGER.warn("Wakelock already held, not acquiring");
		}
		return didAcquire;
	}

	protected void acquireWifiLock() {
		try {
			if (wifiLock == null) {
				WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// Any exception from the Wi-Fi service or lock creation is logged and swallowed,
				// so the run continues without the lock.
				wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass().getName());
			}
			if ((wifiLock != null) && !wifiLock.isHeld()) {
				wifiLock.acquire();
				LOGGER.info("acquired wifilock");
			}
			else {
				LOGGER.warn("Wifilock already held, not acquiring");
			}
		}
		catch (Exception e) {
			LOGGER.error("wifilock handling failed: ", e);
		}
	}

	
	public void clearStateAndGetNewPassPhrase(NeedsInitializationException e) {
		LOGGER.warn("Need to rotate key");
		new KeyRotationController(context, storage).resetState(e);
	}

	protected File getTraceFileLocation()
	{
		return context.getFilesDir();
	}
	
	/**
	 * Releasing nulls the field, so the next acquireWakeLock builds a fresh lock; a lock that
	 * exists but is not held is kept and false is returned.
	 */
	protected boolean releaseWakeLock() {
		boolean didRelease = false;
		if (wakeLock == null) {
			LOGGER.error("Wakelock is null, cannot release.");
		}
		else if (wakeLock.isHeld()) {
			wakeLock.release();
			LOGGER.info("released wakelock");
			LOGGER.info("wakelock==null");
			wakeLock = null;
			didRelease = true;
		}
		else {
			LOGGER.warn("Wakelock not held, not releasing.");
		}
		return didRelease;
	}

	/**
	 * Unlike the wake lock, the Wi-Fi lock object is kept after release and reused by the next
	 * acquireWifiLock; a null lock logs both the error and the warning.
	 */
	protected void releaseWifiLock() {
		if (wifiLock == null) {
			LOGGER.error("wifiLock is null, cannot release.");
		}
		if ((wifiLock != null) && wifiLock.isHeld()) {
			wifiLock.release();
			LOGGER.info("released wifilock");
		}
		else {
			LOGGER.warn("wifilock not held, not releasing.");
		}
	}

	protected void sendProgress(String progress) {
		sendProgress(progress, null);
	}

	/**
	 * The progress string becomes the intent action and data the optional "data" extra; for
	 * example sendProgress(ProgressString.BackupFinish) starts BackupRestoreManager with action
	 * "HtcBackupFinish" and no extra.
	 */
	protected void sendProgress(String progress, String data) {
		Intent intent = new Intent();
		intent.setClass(context, BackupRestoreManager.class);
		intent.setAction(progress);
		if (data != null) {
			intent.putExtra("data", data);
		}
		LOGGER.info("progress {}  {}", progress, data);
		context.startService(intent);
	}

	protected void setManifestManager(ManifestManager manifestManager){
		this.manifestManager = manifestManager;
	}

    protected void startTracing(String tracePrefix)
    {
		String defaultTrace = HtcWrapper.getSystemProperty("traceOn", "on");
		// Tracing runs only when the system property traceOn reads as true; an absent property
		// gives false.
		boolean traceOn = HtcWrapper.getSystemPropertyAsBoolean("traceOn", false);
		if (traceOn)
		{
			LOGGER.info("dispatcher starting tracing {}", tracePrefix);
			// The trace file is written under the app files directory, named by the prefix.
			Debug.startMethodTracing(getTraceFileLocation() + "/" + tracePrefix);
		}
		
    }
    
    protected void stopTracing()
    {
		// The property is read again here, so stopTracing acts only if traceOn is still true.
		boolean traceOn = HtcWrapper.getSystemPropertyAsBoolean("traceOn", false);
		if (traceOn)
		{
			LOGGER.info("dispatcher stopping tracing ");
			Debug.stopMethodTracing();
		}
    }

	/**
	 * Non-static inner class, so created helpers use the enclosing dispatcher's context,
	 * workingDirectory, fullBackupAdapter and filter as they stand when createHelper is called.
	 */
	public class BackupHelperFactory {

		public BackupHelperFactory() {
		}

		/**
		 * fullBackupAdapter and filter are read at call time; whatever they hold then, null
		 * included, goes into the FullBackupHelper.
		 */
		BackupHelper createHelper(String keyPrefix, String dataName) {
			// "acc$" marks account data; everything else goes through the full backup helper
			BackupHelper helper = (dataName.equals("acc$")) ?
					new AccountBackupHelper(context, workingDirectory, keyPrefix) :
					new FullBackupHelper(keyPrefix, workingDirectory, fullBackupAdapter, filter);
					
			return helper;
		}
		
		
		/**
		 * Both lookups delegate to static AccountBackupHelper methods keyed by the same prefix.
		 */
		public Collection<String> getRequiredAPKs(String keyPrefix) {
			return AccountBackupHelper.getRequiredAPKs(keyPrefix);
		}

		/**
		 * @param keyPrefix
		 * @return collection of required package names
		 */
		public Collection<String> getRequiredPackagesForAccount(String keyPrefix) {
			return AccountBackupHelper.getRequiredPackagesForAccount(keyPrefix);
		}
	}

	/**
	 * Action names passed to sendProgress; each is "Htc" followed by the event name, such as
	 * "HtcRestorePackageError".
	 */
	public class ProgressString 
	{
		public ProgressString() 
		{
		}
		
		public static final String prefix = "Htc";
		public static final String BackupPackage 		= prefix + "BackupPackage";
		public static final String BackupFinish 		= prefix + "BackupFinish";
		public static final String RestorePackage 		= prefix + "RestorePackage";
		public static final String RestoreFinish 		= prefix + "RestoreFinish";
		public static final String RestorePackageError 	= prefix + "RestorePackageError";
		public static final String RestoreError 		= prefix + "RestoreError";
		public static final String BackupPackageError 	= prefix + "BackupPackageError";
		public static final String BackupError 			= prefix + "BackupError";
	}
    
}
