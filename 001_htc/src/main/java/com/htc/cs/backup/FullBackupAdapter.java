package com.htc.cs.backup;

import android.app.ActivityManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates the reflection necessary to interact with the Android framework backup service.
 *
 */
public class FullBackupAdapter {
	private static final Logger LOGGER = LoggerFactory.getLogger(FullBackupAdapter.class);

	Context context;

	private Method backupMethod;
	private Method restoreMethod;
	private Object backupService;

	/**
	 * Constructs a new object using the given context.
	 * @param context the context
	 */
	public FullBackupAdapter(Context context) {
		this.context = context;
		ensureSetup();
	}

	/**
	 * Adds the list of packages to the backup set in the given file descriptor.
	 *
	 * Creates a file at the given path, if one does not already exist, and opens it for writing.
	 *
	 * @param file the file to write the backup data
	 * @param packageNames the list of packages to back up
	 * @param includeShared 	true if backup requests apk files to be backed up
	 * @throws FileNotFoundException  if the provided file does not exist and cannot be created
	 */
	public void backup(File file, String[] packageNames, boolean includeShared) throws FileNotFoundException {
		ParcelFileDescriptor fd = null;
		try
		{
			fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_CREATE);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			throw e;
		}
		try {
			backupMethod.invoke(backupService, fd, includeShared, false, false, false, false, true, false, packageNames);
		} catch (Exception e	) {
	        LOGGER.warn("BackupService.fullBackup failed {}", e);
			throw new RuntimeException(e);
		} finally {
			try {
				fd.close();
			} catch (IOException e) {
				LOGGER.warn("Closing backup file failed {}", e);
			}
		}
	}

	/**
	 * A boolean return value version of backup that creates the file if necessary.
	 *
	 * @param fileName the file to write the backup data
	 * @param packageNames the list of packages to back up
	 * @param includeShared 	true if backup requests apk files to be backed up
	 * @return true if succeeds
	 */
	public boolean backup(String fileName, String[] packageNames, boolean includeShared)
	{
		try
		{
			backup(new File(context.getFilesDir(), fileName), packageNames, includeShared);
		}
		catch(Exception e)
		{
			return false;
		}
		return true;

	}

	/**
	 * Clears application data of the givin package name
	 * @param packageName package name
	 * @return  boolean
	 */
	public boolean clearApplicationData(String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			Method method = am.getClass().getMethod("clearApplicationUserData", String.class, IPackageDataObserver.class);

			method.invoke(am, new Object[] { packageName, new IPackageDataObserver.Stub() {
				@Override
				public void onRemoveCompleted(String removedPackageName, boolean succeeded) 
				{
				}
			} });
		} catch (Exception e) {

			return false;
		}
		return true;
	}

	// Get the backup service and methods for the suported frameworks.
	void ensureSetup() {
		backupService = Utility.getBackupManager(context);

		for (Method method : backupService.getClass().getDeclaredMethods()) {
			if (method.getName().equals("fullBackup")) {
				backupMethod = method;
			} else if (method.getName().equals("fullRestore")) {
				restoreMethod = method;
			}
		}
	}

	/**
	 * Restore the given set of file(s).
	 *
	 * @param file the file to restore data from
	 * @throws FileNotFoundException  if the provided file does not exist
	 */
	public void restore(File file) throws FileNotFoundException {
		ParcelFileDescriptor fd = null;
		try
		{
			 fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}catch(FileNotFoundException e)
		{
			e.printStackTrace();
			throw e;
		}

		try {
			restoreMethod.invoke(backupService, fd);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restore the given set of file(s).
	 *
	 * @param fileName the file to restore data from
	 */
	public boolean restore(String fileName)
	{
		try
		{
			restore(new File(context.getFilesDir(), fileName));
		}catch(Exception e)
		{
			return false;
		}
		return true;
	}

	public class BackupRestoreObserver extends IFullBackupRestoreObserver.Stub {
		@Override
		public void onStartBackup() {

		}

		@Override
		public void onBackupPackage(String packageName) {

		}

		@Override
		public void onEndBackup() {

		}

		@Override
		public void onStartRestore() {

		}

		@Override
		public void onRestorePackage(String packageName) {

		}

		@Override
		public void onEndRestore() {

		}

		@Override
		public void onTimeout() {

		}
	}
}
