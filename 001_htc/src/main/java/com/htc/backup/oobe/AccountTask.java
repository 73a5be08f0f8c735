/*
 * Builds the list of cloud storage choices for the account picker off the main thread, then
 * preselects one of them. doInBackground reads Google Drive accounts and then Dropbox accounts
 * from AccountManager into itemArray. onPostExecute runs on the UI thread: it hands that list to
 * the picker's cloudAdapter, then either restores the row index saved in the picker's bundle or
 * picks a default from the active storage solution. The task writes straight into the picker's
 * package-private fields and enables the picker's Next button whenever it marks a row.
 */
package com.htc.backup.oobe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;

@SuppressLint("NewApi")
class AccountTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Filled only in doInBackground and read only in onPostExecute; AsyncTask runs those two steps
	 * in that order, so the list is complete before it reaches the adapter.
	 */
	private volatile ArrayList<CloudListItem> itemArray = new ArrayList<CloudListItem>();
	final CloudAccountPicker picker;
	
	AccountTask(final CloudAccountPicker picker){
		this.picker = picker;
	}
	
	/**
	 * Adds one item per account of the given solution. With no accounts it still adds one item
	 * whose account name is null, so the solution stays listed. For Google Drive with accounts, an
	 * extra item carries the localized adding-new-account text as its name; for example, two
	 * Google accounts give three Drive items.
	 */
	private void addAccounts(Account [] accounts, StorageSolution solution){
		if(accounts.length==0){
			CloudListItem listItem = new CloudListItem(solution, null, (byte)0);
			itemArray.add(listItem);
		}else{
			for (Account account : accounts) {
				CloudListItem listItem = new CloudListItem(solution, account.name, (byte)0);
                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                	CloudAccountPicker.LOGGER.debug("Options {} ", listItem);
                }
				itemArray.add(listItem);
			}

			//Offer the option to the user to add a google drive account
			if(StorageSolution.GDRIVE == solution){
				final CloudListItem listItem = new CloudListItem(solution, picker.getString(R.string.adding_new_account), (byte)0);
				itemArray.add(listItem);
			}
		}
	}
	
	@Override
	protected Void doInBackground(final Void... params) {
			AccountManager accountManager = AccountManager.get(picker.getBaseContext());
			// Drive items are added before Dropbox items, and the adapter keeps that order, which
			// saved indexes depend on.
			addAccounts(accountManager.getAccountsByType(StorageSolution.GDRIVE.account), StorageSolution.GDRIVE);
            addAccounts(accountManager.getAccountsByType(StorageSolution.DROPBOX.account), StorageSolution.DROPBOX);
			return null;
	}
	
	@Override
	protected void onPostExecute(Void v) {
        picker.cloudAdapter.addAll(itemArray);
        // The restore path runs only after recreation, when no row is marked yet and a saved index
        // exists. The index refers to the same Drive-then-Dropbox order rebuilt above.
        if(picker.savedBundleState!=null && !picker.oneItemSelectedBefore() && picker.currentStorageSelection >= 0){
        	CloudAccountPicker.LOGGER.debug("restoring user's storage selection state from saved bundle");
        	picker.cloudAdapter.getItem(picker.currentStorageSelection).setButtonSelected((byte) 1);
        	picker.cloudAdapter.notifyDataSetChanged();
        	picker.setNextButton(true, 0);
        }else{
    		Context applicationContext = picker.getApplicationContext();
        	String addNewAccount = picker.getString(R.string.adding_new_account);
    		StorageSolution solution = StorageFactory.activeStorage(applicationContext);
            for(int i=0;i<picker.cloudAdapter.getCount();i++){
            	CloudListItem listItem = picker.cloudAdapter.getItem(i);
            	// With no known active storage, the first Drive row is marked.
            	// currentStorageSelection is left unchanged here, so doNext finds the row through
            	// oneItemSelectedBefore.
            	if(solution == StorageSolution.UNKNOWN){
            		//If the active storage is unknown, select gdrive if it's available
                	if(listItem.getStorage() == StorageSolution.GDRIVE){
                    	CloudAccountPicker.LOGGER.debug("Making default selection as Google Drive");
                		listItem.setButtonSelected((byte) 1);
                    	picker.setNextButton(true, 0);
                		break;
                	}
            	}else if(solution == listItem.getStorage()){
            		if(listItem.getStorage() == StorageSolution.GDRIVE){
                		picker.latestSelectedCloudAccount = StorageFactory.getStorage(applicationContext, true).getCloudAccount();
                		// A Drive row matches when no account is stored and the row is the
                		// adding-new-account entry, or when its name equals the stored account
                		// exactly (case-sensitive). A Drive placeholder row with a null name never
                		// matches, so nothing is marked in that case.
                		if ((picker.latestSelectedCloudAccount == null && addNewAccount.equals(listItem.getAccountName())) || (picker.latestSelectedCloudAccount != null && picker.latestSelectedCloudAccount.equals(listItem.getAccountName()))){
                    		listItem.setButtonSelected((byte) 1);
                    		picker.currentStorageSelection = i;
                    		picker.setNextButton(true, 0);
                    		break;
                		}
            		}else{
                		// For a non-Drive active storage, the first row of that storage is marked,
                		// whatever its account name.
                		listItem.setButtonSelected((byte) 1);
                		picker.currentStorageSelection = i;
                    	picker.setNextButton(true, 0);
                		break;
            		}
            	}
            }
        	// Redraws the rows so the radio buttons show the flags set above.
        	picker.cloudAdapter.notifyDataSetChanged();
        }
        	
	}
	
}
