package com.htc.backup.cleanup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Watches the backup package and starts the cleaner when it gets uninstalled,
 * so that the BackupManager is switched to the Google backup transport.
 */
public class PackageRemovedReceiver extends BroadcastReceiver {
	private static final String watchedPackage = "com.htc.backup";

	/** The log tag. */
	String TAG = "htcbackup " + this.getClass().getName();

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context c, Intent i) {
		// Any failure is logged and swallowed, so a bad broadcast never escapes onReceive.
		try {
			Log.i(TAG, "Receiver called." + i.toString());
			// The data URI's scheme-specific part is the package name, so broadcasts for other
			// packages are ignored. A missing data URI throws and is caught below.
			if (i.getData().getSchemeSpecificPart().equals(watchedPackage)) {
				if (i.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !(i.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {
					// not a replacement: the package is being uninstalled, so
					// switch to the Google backup transport.
					c.startService(new Intent(Cleaner.actionRemoved).setClass(c, Cleaner.class));
				} else if (i.getAction().equals(Intent.ACTION_PACKAGE_RESTARTED)) {
					// when it gets restarted, ask it to configure itself again.
					c.startService(new Intent("configure").setClassName("com.htc.backup",
							"com.htc.backup.BackupRestoreManager"));
				} else if (i.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)) {
					// if the package has been disabled, make sure to
					// re-enable it.
					Log.i(TAG, "re-enabling our package. Current state = " + Integer.toString(c.getPackageManager().getApplicationEnabledSetting(
							watchedPackage)));
					// The package is re-enabled on every change broadcast, even if it is already
					// enabled. DONT_KILL_APP leaves its process running.
					c.getPackageManager().setApplicationEnabledSetting(watchedPackage,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					c.startService(new Intent("configure").setClassName("com.htc.backup",
							"com.htc.backup.BackupRestoreManager"));
					Log.i(TAG, "New state = " + Integer.toString(c.getPackageManager().getApplicationEnabledSetting(watchedPackage)));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Couldn't start the cleaner for some reason.", e);
		}
	}
}
