/*
 * Supplies the picker with cloud account rows, decides whether a pick replaces the stored storage,
 * and saves a pick as the user's storage. getCloudAccountsList starts the background task, which
 * calls addAccounts once per storage type and returns the rows to the view.
 * checkStorageChangedDecider also clears the saved backup status whenever the storage changed.
 */
package com.htc.backup.provisioning;

import android.accounts.Account;
import android.content.Context;

import com.htc.backup.oobe.CloudListItem;
import com.htc.backup.state.BackupStatus;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudAccountPresenter {

	private static final String TAG = CloudAccountPresenter.class
			.getCanonicalName();
	private static final Logger LOGGER = LoggerFactory.getLogger(TAG);

	ICloudAccountPickerView cloudAccountPickerView;
	final Context context;

	public CloudAccountPresenter(final Context context,
			ICloudAccountPickerView cloudAccountPickerView) {
		this.context = context;
		this.cloudAccountPickerView = cloudAccountPickerView;
	}

	final ArrayList<CloudListItem> addAccounts(
			ArrayList<CloudListItem> ccArrayList, Account[] accountList,
			StorageFactory.StorageSolution storage) {
		CloudListItem item;
		// When the device has no account of this type, the result is one row with a null name.
		// Otherwise there is one row per account plus, for Google Drive only, an add-account row.
		// For example, two Google accounts give three rows, and none gives one.
		if (accountList.length == 0) {
			ccArrayList.add(new CloudListItem(storage, null, (byte) 0));
		} else {

			for (final Account account : accountList) {
				item = new CloudListItem(storage, account.name, (byte) 0);
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					LOGGER.debug("Options {} ", item);
				}
				ccArrayList.add(item);
			}
			if (StorageFactory.StorageSolution.GDRIVE == storage) {
				ccArrayList.add(new CloudListItem(storage, context
						.getString(R.string.addAccount), (byte) 0));

			}
		}
		return ccArrayList;
	}

	public boolean checkStorageChangedDecider(CloudListItem selectedCloudItem) {
		Storage storage = StorageFactory.getStorage(context, true);
		CloudAccountPresenter$HasStorageChangedDecider decider = new CloudAccountPresenter$HasStorageChangedDecider(selectedCloudItem,
				storage);
		boolean status = decider.hasStorageChanged();
		if (status) {

			BackupStatus.getInstance(context).clearBackupStatus();
		}

		return status;
	}

	public void getCloudAccountsList() {
		new CloudAccountPresenter$GetCloudAccountsTask(this).execute();
	}

	public void saveSelectedCloudAccountStorage(CloudListItem listItem) {
		StorageFactory.getStorage(context, true).switchAccount(true);
		StorageFactory.clearPreviousStorageSolution();
		StorageFactory.setUserSelectedStorage(context, listItem.getStorage());
		// Account keys are stored only when the saved selection resolves to Google Drive.
		if (StorageFactory.useGDrive(context)) {
			String gCloudAccount = listItem.getAccountName();
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				LOGGER.debug("Save {} {}", StorageFactory.StorageSolution.GDRIVE.name(),
						gCloudAccount);
			}
			// The add-account row stands for no chosen account, so null is stored as the account.
			if (context.getString(R.string.addAccount).equals(gCloudAccount)) {
				gCloudAccount = null;
			}
			StorageFactory.getStorage(context, true).storeKeys(
					new String[] { null, gCloudAccount });

		}
	}
}
