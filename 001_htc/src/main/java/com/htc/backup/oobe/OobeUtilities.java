/*
 * Static helpers for the setup and backup screens. They check free space, Dropbox install and
 * authorization state, accounts, system-app flags, network usability and setup-wizard completion,
 * and they build or start the provisioning and network-check activities. The Dropbox account
 * helpers share one default shared-preference key, so cacheDropboxAccount records the name that
 * isAuthorizedDropboxAccountChanged later compares against. Several checks log a failure and fall
 * back to a fixed value instead of throwing.
 */
package com.htc.backup.oobe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.htc.backup.oobe.util.OobeCommonUtil;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OobeUtilities {

	private final static Logger LOGGER = LoggerFactory.getLogger(OobeUtilities.class);

	public static final String PACKAGE_DROPBOX = "com.dropbox.android";
	public static final String SHARED_PREF_DROPBOX_ACCOUNT = PACKAGE_DROPBOX + ".account_name";

	/**
	 * Free bytes on the data partition are available blocks times block size; for example, 1,000
	 * blocks of 4,096 bytes give 4,096,000.
	 */
	public static long getAvailableSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks*blockSize;
	}

	public static long getDropboxSize(Context context) {
		long size;

		try {
			// This is the size of the bundled dropbox.apk asset; if the asset cannot be opened, a
			// fixed estimate of 55,000,000 bytes is returned.
			size = context.getAssets().openFd("dropbox.apk").getLength();

		} catch (IOException e) {
			LOGGER.warn("unable to get size of dropbox");
			size = 55000000L;
		}

		return size;
	}


	/**
	 * True only when a Dropbox account exists and its first name differs from the cached one. With
	 * no account the result is false; with an account but nothing cached, the empty default never
	 * matches, so the result is true.
	 */
	public static boolean isAuthorizedDropboxAccountChanged(Context context) {
		boolean retVal = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String dropboxUsername = prefs.getString(SHARED_PREF_DROPBOX_ACCOUNT, "");

		// retrieve the current dropbox account, if there is one
		final AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(StorageFactory.StorageSolution.DROPBOX.account);

		if (accounts != null && accounts.length > 0) {

			if (false == dropboxUsername.equals(accounts[0].name)) {
				retVal = true;
			}
		}

		return retVal;
	}

	public static void cacheDropboxAccount(Context context) {

		// retrieve the current dropbox account, if there is one
		final AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(StorageFactory.StorageSolution.DROPBOX.account);

		if (accounts != null && accounts.length > 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(SHARED_PREF_DROPBOX_ACCOUNT, accounts[0].name).commit();
		}

	}

	public static boolean initializeDropbox(Context context) {
		LOGGER.info("initialize dropbox, should not happen here");
		boolean initialized = false;

		// If storage is not initialized, it is rebuilt with a forced reinit and the calling thread
		// sleeps two seconds before postInitialize, so this blocks its caller.
		Storage storage = StorageFactory.getStorage(context, false);

		if (false == storage.isInitialized()) {
			// try re-init
			storage = StorageFactory.getWithForcedReinit(context);
			// give dropbox some time to get ready
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// empty
			}
		}

		storage.postInitialize();
		initialized = storage.isInitialized();

		return initialized;
	}

	public static boolean dropboxInstalled(Context context) {
		boolean retVal = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			// Both the package lookup and the application lookup must succeed; if either throws
			// NameNotFoundException, the result stays false.
			packageManager.getPackageInfo(StorageFactory.StorageSolution.DROPBOX.appPackageName, 0);
			packageManager.getApplicationInfo(StorageFactory.StorageSolution.DROPBOX.appPackageName, 0);
			retVal = true;
			LOGGER.info("dropboxInstalled=true");
		} catch (PackageManager.NameNotFoundException e) {
			LOGGER.warn("dropboxInstalled=false");
		}

		return retVal;
	}

	public static boolean dropboxAuthorized(Context context) {
		// Starts as true so that already initialized storage counts as authorized without taking
		// the slower initializeDropbox path.
		boolean authorized = true;
		// do we have auth keys?
		Storage storage = StorageFactory.getStorage(context, true);

		// readd dropbox?
		if (false == storage.isInitialized() ) {
			authorized = initializeDropbox(context);
		}
		return authorized;
	}

	public static void launchProvisioningUI(Context context, String intentSource, boolean isResetPhone) {

		Intent intent = createProvisioningIntent(context, intentSource);
		intent.putExtra("ResetPhone", isResetPhone);
		context.startActivity(intent);
	}

	public static void clearCachedDropboxKeys(Context context) {
		// remove stale keys
		LOGGER.debug("delete stale cached keys of dropbox");
		try {

			// Clears every entry in the private "prefs" file, not only Dropbox keys; any failure
			// is logged and ignored.
			SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();

		} catch (Exception e) {
			LOGGER.error("error occurs when deleting dropbox keys {}", e.toString());
		}

	}

	public static boolean isSystemApp(Context context, boolean defaultValue) {
		// defaultValue is returned only if the package lookup fails or has no applicationInfo.
		// Otherwise the result is true for a system app or an updated system app and false for
		// anything else.
		boolean retVal = defaultValue;
		
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

			if (packageInfo.applicationInfo == null) {
				LOGGER.warn("no application info for {}", packageName);
			} else {
				retVal = false;
				int flags = packageInfo.applicationInfo.flags;
				LOGGER.debug("application flags for {} : {}", packageName, Integer.valueOf(flags));
				if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
					retVal = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			LOGGER.warn("no package info for {}", packageName);
		}

		return retVal;
	}

	public static Intent createProvisioningIntent(Context context, String intentSource) {
		Intent intent = new Intent(context, EnableHTCBackup.class);
		// The NonOobe extra is always set to true, and IntentSource is added only when non-null;
		// NEW_TASK lets a non-activity context start the screen.
		intent.putExtra("NonOobe", true);

		if (intentSource != null) {
			intent.putExtra("IntentSource", intentSource);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Tests whether the setup wizard has run
	 *
	 */
	public static boolean isOobeCompleted(Context context) {

		// A missing setting reads as 0, so setup counts as complete only when the setting is
		// present and non-zero.
		int setupWizardHasRun =
			Settings.System.getInt(context.getContentResolver(), "setup_wizard_has_run", 0) ;

		return setupWizardHasRun != 0;
	}

	public static boolean launchNetworkStatusCheckIfNeeded(Context context, boolean dueToResetPhone) {
		boolean launched = false;
		// A connection is usable when data is available and the network is either not mobile or
		// mobile data is allowed. For example, no connection, or mobile data when it is not
		// allowed, opens CheckNetworkStatus and returns true, while Wi-Fi returns false.
		boolean connectionUsable = OobeCommonUtil.isDataConnectionAvailable(context)
				&&
				(
					!OobeCommonUtil.isMobileNetwork(context) //WIFI
					||
					AppModel.get(context).isMobileNetworkAllowed() //mobile network allowed
				);
		boolean connectionUnavailable = !connectionUsable;
		
		if (connectionUnavailable) {
			Intent intent = new Intent(context, CheckNetworkStatus.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("ResetPhone", dueToResetPhone);
			context.startActivity(intent);
			launched = true;
		} else {
			launched = false;
		}
		
		return launched;
	}

	public static boolean isInAllCapsLocale(Context context) {
		boolean isInAllCapsLocale;

		try {
			// The check is reached by reflection; any failure, such as the class or method being
			// absent, is logged and yields false.
			Class<?> clazz = Class.forName("com.htc.util.res.HtcResUtil");	
			Object object = clazz.newInstance();
			Method method = clazz.getDeclaredMethod("isInAllCapsLocale", new Class[] { Context.class });
			isInAllCapsLocale = ((Boolean)method.invoke(object, context)).booleanValue();
		} catch (Exception e) {
			isInAllCapsLocale = false;
			LOGGER.error("exception while checking if allCaps is allowed for this locale {}", e.toString());
		}

		return isInAllCapsLocale;
	}

	public static void showDialog(Context context, int title, int message) {

		HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// The button text is a literal string rather than a resource, and the button only
		// dismisses the dialog.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		HtcAlertDialog alert = builder.create();
		alert.show();
	}


	public static boolean hasAccount(Context context, String accountType) {
		boolean hasAccount = true;
		// For the "com.htc.cs" type, matched case-insensitively, a temporary restore account
		// counts as an account before AccountManager is asked.
		if(accountType.equalsIgnoreCase("com.htc.cs")){
			if(ManifestManager.hasTemporaryAccountForRestore()){
				// a temporary account for restore counts as an HTC account
				return true;
			}
		}


		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(accountType);
		if (accounts == null || accounts.length == 0) {
			hasAccount = false;
		}

		return hasAccount;
	}

	/**
	 * Unlike hasAccount, this counts only real "com.htc.cs" accounts, not the temporary restore
	 * account.
	 */
	public static boolean hasPermHtcAccount(Context context) {
		boolean hasAccount = false;

		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType("com.htc.cs");
		if (accounts == null || accounts.length == 0) {
			hasAccount = false;
		} else {
			hasAccount = true;
		}

		return hasAccount;
	}

}
