/*
 * Runs when started with the "removed" action. It asks the system backup manager up to ten times
 * to select the Google backup transport, and switches backups off if that transport never becomes
 * current. It then uninstalls companion packages when the build property ro.build.sense.version is
 * 3.5 or 3.6, and finally uninstalls its own package. The backup manager is reached through
 * Methods reflection, and packages are deleted by reflectively calling the package manager's
 * deletePackage.
 */
package com.htc.backup.cleanup;

import android.app.IntentService;
import android.app.backup.IBackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.htc.wrap.android.os.HtcWrapSystemProperties;

import java.lang.reflect.Method;

/**
 * The Class Cleaner.
 */
public class Cleaner extends IntentService {

	/** The Constant actionRemoved. */
	public static final String actionRemoved = "removed";

	/** The Constant googleTransportName. */
	private static final String googleTransportName = "com.google.android.backup/.BackupTransportService";

	/**
	 * Packages named for removal; cleaner is this app's own package, which is always deleted last.
	 */
	class PackageNames {
		static final String cleaner = "com.htc.backup.cleanup";
		static final String htcBackupService = "com.htc.backupservice";
		static final String backupConfirm = "com.android.backupconfirm";
		static final String myHtc = "com.htc.cs";
		static final String myProvisioning = "com.htc.csengine";
		static final String dm = "com.htc.cs.dm";
	}

	/** The log tag. */
	String TAG = "htcbackup " + this.getClass().getName();

	/**
	 * Instantiates a new cleaner.
	 */
	public Cleaner() {
		super("Cleaner");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "service called");
		final String action = intent.getAction();
		boolean setSucceeded = false;
		if (actionRemoved.equals(action)) {
			Log.i(TAG, "selecting google backup transport");

			final IBackupManager manager = getBackupManager(this);
			// Try 10 times at 10 second intervals
			int count = 10;
			// Post-decrement runs the body ten times (count 10 down to 1). Each failed try sleeps
			// 10 seconds, including the last, so the worst case is about 100 seconds.
			while (count-- > 0) {
				try {
					manager.selectBackupTransport(googleTransportName);
				} catch (RemoteException e) {
					Log.e(TAG, "ohnose - couldn't set google as transport", e);
				}
				// Success is judged by reading back the current transport, because a failed select
				// call is only logged.
				try {
					if (googleTransportName.equals(manager.getCurrentTransport())) {
						setSucceeded = true;
					}
				} catch (RemoteException e) {
					Log.e(TAG, "ohnoes - couldn't read the current transport", e);
				}
				if (setSucceeded) {
					Log.i(TAG, "Successfully selected google backup transport.");
					break;
				}
				try {
					Log.w(TAG, "Couldn't set google as transport, sleeping and trying again.");
					// An interrupted sleep is swallowed and the loop simply retries early.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
			}
			// Backups are switched off only if the Google transport never became current within
			// the ten tries.
			if (!setSucceeded) {
				// Turn off backups
				try {
					manager.setBackupEnabled(false);
					Log.w(TAG, "Couldn't set google as transport so switched off the BackupManager");
				} catch (RemoteException e) {
					Log.e(TAG, "Couldn't set google as transport and couldn't turn off the BackupManager. This is not good.");
				}

			}
			// Runs whether or not the transport was selected.
			removeInstalledDependencies();
		}
	}

	/**
	 * Gets the backup manager.
	 *
	 * @param context the context
	 * @return the backup manager
	 */
	static IBackupManager getBackupManager(Context context) {
		// checkServiceBinder is called before sService is read so the static field is set when
		// read; reflection failures surface as RuntimeException from Methods.
		Class<?> backupClass = Methods.classOf(context, "android.app.backup.BackupManager");
		Methods.invoke(backupClass, "checkServiceBinder");
		return (IBackupManager) Methods.read(backupClass, "sService");
	}

	/**
	 * Removes the installed dependencies.
	 */
	void removeInstalledDependencies() {
		// Companion packages are removed only on those two versions, while the cleaner itself is
		// removed on every device.
		if (isSense35Or36()) {
			// Remove our built-in dependencies on Sense 3.5 / 3.6
			invokeDeletePackage(PackageNames.dm);
			invokeDeletePackage(PackageNames.htcBackupService);
			invokeDeletePackage(PackageNames.backupConfirm);
			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(PackageNames.myHtc, 0);
				// A package with FLAG_SYSTEM set comes from the system image and is skipped; a
				// missing package throws NameNotFoundException and is just logged.
				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					invokeDeletePackage(PackageNames.myHtc);
				} else {
					Log.v(TAG, PackageNames.myHtc+"is ROM app, skip");
				}
			} catch (PackageManager.NameNotFoundException nnfe) {
				Log.v(TAG, "myHtc not found");
			}
			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(PackageNames.myProvisioning, 0);
				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					invokeDeletePackage(PackageNames.myProvisioning);
				} else {
					Log.v(TAG, PackageNames.myProvisioning+"is ROM app, skip");
				}
			} catch (PackageManager.NameNotFoundException nnfe) {
				Log.v(TAG, "myProvisioning not found");
			}
		}
		// Remove ourselves
		invokeDeletePackage(PackageNames.cleaner);
		Log.i(TAG, "Removed dependencies.");
	}

	/**
	 * Invoke delete package.
	 *
	 * @param packageName the package name
	 */
	void invokeDeletePackage(String packageName) {
		try {
			// Each declared method named deletePackage on the runtime package manager class is
			// called with (name, null, 0); an exception from any of them ends the loop and is
			// logged.
			for (Method deletePackage : getPackageManager().getClass().getDeclaredMethods()) {
				if (deletePackage.getName().equals("deletePackage")) {
					deletePackage.invoke(getPackageManager(), packageName, null, 0);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not delete package " + packageName, e);
		}
	}

	/**
	 * Checks if the Sense version is 3.5 or 3.6.
	 *
	 * @return true, if the Sense version is 3.5 or 3.6
	 */
	public static boolean isSense35Or36() {
		// A null or any other value yields false.
		String val = HtcWrapSystemProperties.get("ro.build.sense.version");
		return "3.6".equals(val) || "3.5".equals(val);
	}
}
