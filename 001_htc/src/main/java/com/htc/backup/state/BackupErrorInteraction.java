/*
 * Maps a BackupStatus.Error to a user action and converts intents to strings and back.
 * isSelectable and doSelectedAction cover the same six errors, opening wifi, storage or sync
 * settings, the cloud app's launcher, the reprovisioning UI, or an intent rebuilt from the string
 * saved in BackupStatus. write appends Bundle extras after the intent URI as ##key::k=v; pairs,
 * and parse reads that format back.
 */
package com.htc.backup.state;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.htc.backup.oobe.OobeUtilities;
import com.htc.cs.backup.connect.StorageFactory;

import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupErrorInteraction {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackupStatus.class);
  public static final String ERROR_KEY = "ERROR";
  
  private BackupStatus.Error error;
  static String  endKey = "##";
  
  /**
   * Creates a new BackupErrorInteraction.
   * @param error The related error.
   */
  public BackupErrorInteraction(BackupStatus.Error error) {
    this.error = error;
  }
  
  /**
   * Convert string to intent
   */
  public static Intent parse(String uriStr)  {
    Intent intent = new Intent();
    try {
      if (uriStr.contains(endKey)){
        intent = Intent.parseUri(uriStr.substring(0,uriStr.indexOf(endKey)), Intent.URI_INTENT_SCHEME);
        Bundle extra = new Bundle();
        String key = uriStr.substring(uriStr.indexOf(endKey)+endKey.length(),uriStr.indexOf("::"));
        String valuePairs = uriStr.substring(uriStr.indexOf("::")+2);
        // write ends every pair with ';', and split drops the trailing empty element, so no empty
        // pair reaches the loop.
        String[] pairs = valuePairs.split(";");
        for (String pair : pairs){
          // Limit 2 keeps any further '=' inside the value.
          String[] pairKeyValue =  pair.split("=", 2);
          if (pairKeyValue[1].equals("null")){
            extra.putString(pairKeyValue[0],null);
          }else{
            extra.putString(pairKeyValue[0],pairKeyValue[1]);
          }
         
        }
        intent.putExtra(key, extra);
      }else{
        intent = Intent.parseUri(uriStr, Intent.URI_INTENT_SCHEME);
      }   
    } catch (URISyntaxException e) {
      LOGGER.error("cannot process error string", e);
    }
    return intent;
  }
  /**
   * Convert intent to string
   */
  public static String write(Intent intent){
    StringBuffer strIntent = new StringBuffer(intent.toUri(Intent.URI_INTENT_SCHEME));
    for (String key : intent.getExtras().keySet()){
      if (intent.getExtras().get(key) instanceof Bundle){
        Bundle bundle = intent.getExtras().getBundle(key);
        strIntent.append(endKey+key+"::");
        for (String k : bundle.keySet()){
          strIntent.append(k+"="+bundle.get(k)+";");
        }
      }
    }
    return strIntent.toString();
  }
  /**
   * Do specific actions related to this error.
   * @param context The current application context.
   */
  public void doSelectedAction(Context context) {
        switch (error) {
        case NO_WIFI:
            showWifiSettings(context);
            break;
        case LOCAL_STORAGE_FULL:
            showStorageSettings(context);
            break;
        case REMOTE_STORAGE_FULL:
            launchStorageApp(context);
            break;
        case CONNECTION_FAIL_HTC:
          loginHTC(context);
          break;
        case CONNECTION_FAIL_STORAGE:
          reprovisionDropbox(context);
          break;
        case INVALID_HTCACCOUNT_AUTHTOKEN:
          reprovisionHTC(context);
          break;
        default:
            LOGGER.warn("Unknown backup error, no action possible");
            break;
        }
  }
  
  /**
   * Get the selectable property.
   * @return Whether the error has an action that can be selected.
   */
  public boolean isSelectable() {
    boolean result = false;
  
    switch (error) {
      case NO_WIFI:
      case LOCAL_STORAGE_FULL:
      case REMOTE_STORAGE_FULL:
      case CONNECTION_FAIL_HTC:
      case CONNECTION_FAIL_STORAGE:
      case INVALID_HTCACCOUNT_AUTHTOKEN:
        result = true;
        break;
    }
  
    return result;
  }
  
  void launchStorageApp(Context context) {
    String packageName = StorageFactory.cloudApp(context);
    LOGGER.debug("Launching cloud storage application {}", packageName);
    try {
        PackageManager manager = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity or is
        // not installed; that case is only logged.
        Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
  
        if (launchIntent == null) {
            LOGGER.info("No launcher activity found for {}", packageName);
        } else {
            // NEW_TASK is required because the context passed in need not be an Activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    } catch (Exception e) {
        LOGGER.error("Unable to launch cloud storage application " + packageName, e);
    }
  }
  
  void loginHTC(Context context) {
    LOGGER.debug("Launching internal storage settings");
    Intent intent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
  
  void reprovisionDropbox(Context context) {
    LOGGER.debug("Launching reprovisioning workflow");
    OobeUtilities.launchProvisioningUI(context, "actionable_error", false);
  }
  
  void reprovisionHTC(Context context) {
    // The failure extra saved in BackupStatus is decoded with parse; any exception while parsing
    // or starting is caught and logged at info level.
    String extra = BackupStatus.getInstance(context).getBackupFailedExtra();
    if (extra!=null){
      try {
        Intent intent = parse(extra);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      } catch (Exception e) {
        LOGGER.info("HTC account auth token reinit failed.");
      }
    } else {
      LOGGER.info("This is not expected. Handling HTC account auth token reint called without being reported.");
    }
  }
  
  void showStorageSettings(Context context) {
    LOGGER.debug("Launching internal storage settings");
    Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
  
  void showWifiSettings(Context context) {
    LOGGER.debug("Launching wifi settings");
    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
