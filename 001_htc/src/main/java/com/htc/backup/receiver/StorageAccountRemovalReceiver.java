/*
 * Clears the backup setup when the cloud storage account it uses disappears from the device. On
 * LOGIN_ACCOUNTS_CHANGED, if settings report backup enabled and StorageFactory gives a known
 * storage other than VDISK, isAccountRemoved checks the stored account against AccountManager.
 * When the account is judged gone, scheduled backup is switched off, a running task is stopped,
 * the selected storage is cleared and BackupStatus is wiped. A RemoteException from the settings
 * check is only logged.
 */
package com.htc.backup.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.htc.backup.provider.SettingsModel;
import com.htc.backup.state.BackupStatus;
import com.htc.backup.task.ForegroundTaskService;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.cs.backup.connect.UnknownStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageAccountRemovalReceiver extends BroadcastReceiver
{
  private static final Logger LOGGER = LoggerFactory.getLogger(StorageAccountRemovalReceiver.class);
  
  private boolean isAccountRemoved(Context ctx, String storageName, String user)
  {
    boolean isRemoved = false;
    if (user == null || user.isEmpty()) { // in case user has not chosen storage account yet
      if (storageName.equalsIgnoreCase(StorageSolution.DROPBOX.name)){ 
        isRemoved = true;
      } else{
        LOGGER.trace("account has not been chosen, ingnoring");  
      }
     
    } else{
      AccountManager am = AccountManager.get(ctx);
      Account[] accounts = am.getAccountsByType(StorageSolution.byName(storageName).account);     
      if (accounts == null || accounts.length == 0){
        isRemoved = true;
      }else{
        boolean isfound = false;
        for (Account account : accounts){
          if (account.name.equalsIgnoreCase(user)){
            isfound = true;
            break;
          }
        }
        if (!isfound){
          isRemoved = true;
        }else{
          LOGGER.trace("found account, ingnoring");   
        } 
      }
    }
    return isRemoved;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    LOGGER.debug("onReceive: intent= {}", intent);
    
    String action = intent.getAction();
    if(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equalsIgnoreCase(action)){
    	SettingsModel settingsModel = new SettingsModel(context);
    	try {
    		if(settingsModel.enabled()){
    			Storage storage = StorageFactory.getStorage(context, true);
    			//If storage is not determined, do nothing
    			if(storage instanceof UnknownStorage){
    				LOGGER.trace("storage has not determined, ignoring");
    			} else{
    			  String accountName = storage.getCloudAccount();
    			  String accountType = storage.getCloudStorageAccountType();
    			  // VDISK accounts are skipped entirely, so none of the cleanup below runs for
    			  // them.
    			  if(accountType.equalsIgnoreCase(StorageSolution.VDISK.name)) {
    			    LOGGER.debug("weibo account change is not handled here");
    			  } else{
        			  if(isAccountRemoved(context,accountType,accountName)){
        			  	LOGGER.info("storage account has been removed, clear backup status");
        			  	SettingsModel.setScheduledEnabled(context, false);
        			  	SharedPreferences backupPref =  context.getApplicationContext().getSharedPreferences("brm",0);
        			  	// Only an in-progress state is reset to ready, with the foreground task
        			  	// stopped; an already ready state skips both the commit and the stop.
        			  	if (!backupPref.getString("currentState", "ready").equals("ready")){
        			  		backupPref.edit().putString("currentState", "ready").commit();
        			  		ForegroundTaskService.stop(context.getApplicationContext());
        			  	}
        			  	StorageFactory.setUserSelectedStorage(context, null);
        			  	BackupStatus.getInstance(context).clearBackupStatus();
        			  }
    			  }
    			}
    		}
    	} catch (RemoteException e) {
    		LOGGER.error(e.getMessage());
    	}
    }
  }
}
