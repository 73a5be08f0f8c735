/*
 * Collects the device's Google and Dropbox accounts off the main thread into CloudListItem rows
 * and hands the list to the picker view. doInBackground queries AccountManager for Google first
 * and then Dropbox, so Google rows come before Dropbox rows. onPostExecute runs on the main thread
 * and passes the finished list to onCloudAccountsListAvailable.
 */
package com.htc.backup.provisioning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;

import com.htc.backup.oobe.CloudListItem;
import com.htc.cs.backup.connect.StorageFactory;

import java.util.ArrayList;

class CloudAccountPresenter$GetCloudAccountsTask extends
		AsyncTask<Void, Void, Void> {

	final CloudAccountPresenter presenter;
	/**
	 * Written by the background thread and read in onPostExecute.
	 */
	private volatile ArrayList<CloudListItem> cloudAccountListArray = new ArrayList<CloudListItem>();

	CloudAccountPresenter$GetCloudAccountsTask(CloudAccountPresenter presenter){
		this.presenter = presenter;
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		AccountManager am = AccountManager.get(presenter.context);
		Account[] accounts = am
				.getAccountsByType(StorageFactory.StorageSolution.GDRIVE.account);
		cloudAccountListArray = presenter.addAccounts(cloudAccountListArray,
				accounts, StorageFactory.StorageSolution.GDRIVE);
		accounts = am.getAccountsByType(StorageFactory.StorageSolution.DROPBOX.account);
		cloudAccountListArray = presenter.addAccounts(cloudAccountListArray,
				accounts, StorageFactory.StorageSolution.DROPBOX);

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		presenter.cloudAccountPickerView.onCloudAccountsListAvailable(cloudAccountListArray);

	}

}
