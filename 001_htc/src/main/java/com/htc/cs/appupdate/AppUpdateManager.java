package com.htc.cs.appupdate;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the application update service.
 *
 */
public class AppUpdateManager {
  /**
   * Initiates an application update.
   */
  private static final String INITIATE_UPDATE_ACTION = "com.htc.checkin.APP_UPDATE";
  private static final String INITIATE_UPDATE_DETAIL_EXTRA_KEY = AppUpdateHandler.APP_CALLBACK_UPDATE_DETAIL_EXTRA_KEY;
  private static final String INITIATE_UPDATE_STATUS_EXTRA_KEY = AppUpdateHandler.APP_CALLBACK_UPDATE_STATUS_EXTRA_KEY;

  private static final Logger LOGGER = LoggerFactory.getLogger(AppUpdateManager.class);

  /**
   * Queries for an application update.
   */
  private static final String QUERY_FOR_UPDATE_ACTION = "com.htc.updater.FOTA_SETTING_INDIVIDUAL";
  private static final String QUERY_PACKAGE_NAME_EXTRA_KEY = "package_name";
  private static final String QUERY_SHOW_DOWNLOAD_DIALOG_EXTRA_KEY = "show_download_dialog";
  private static final String QUERY_UPDATE_TYPE_EXTRA_KEY = "update_type";
  private static final String QUERY_UPDATE_TYPE_INDIVIDUAL_APPUPDATE = "individual_appupdate";

  /**
   * The single instance of this class.
   */
  private static AppUpdateManager sInstance = null;

  /**
   * Application context.
   */
  private Context appContext;

  /**
   * Broadcast receiver and handler for feedback from update service.
   */
  private AppUpdateReceiver receiver;

  private AppUpdateManager(final Context context) {
    appContext = context.getApplicationContext();
    receiver = null;
  }

  private void checkNetworkAvailability() {
    // No check is performed.
  }

  /**
   * Returns the singletone instance of this class.
   *
   * @param context An Android context
   * @return A reference to the singleton AppUpdateManager instance
   */
  public static AppUpdateManager get(final Context context) {
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }

    synchronized (AppUpdateManager.class) {
      if (sInstance == null) {
        sInstance = new AppUpdateManager(context);
        LOGGER.debug("Created new instance: {}", sInstance);
      }
      return sInstance;
    }
  }

  private String getMyPackageName() {
    return appContext.getPackageName();
  }

  private Intent makeQueryIntent(final String packageName, final boolean showDownloadDialog) {
    Intent intent = new Intent();
    intent.setAction(QUERY_FOR_UPDATE_ACTION);
    intent.putExtra(QUERY_PACKAGE_NAME_EXTRA_KEY, packageName);
    intent.putExtra(QUERY_SHOW_DOWNLOAD_DIALOG_EXTRA_KEY, showDownloadDialog);
    intent.putExtra(QUERY_UPDATE_TYPE_EXTRA_KEY, QUERY_UPDATE_TYPE_INDIVIDUAL_APPUPDATE);
    return intent;
  }

  /**
   * Registers the receiver which accepts feedback from the update service.
   * Updates the callback handler if a current receiver already exists.
   *
   * @param callbackHandler A callback handler
   */
  private void registerReceiver(final AppUpdateHandler callbackHandler) {
    LOGGER.trace("enter");

    synchronized (this) {
      if (receiver != null) {
        receiver.setCallbackHandler(callbackHandler);
      } else {
        LOGGER.debug("Creating and registering new receiver");

        receiver = new AppUpdateReceiver(callbackHandler);
        receiver.registerReceiver(appContext);
      }
    }
  }

  /**
   * Sends a query to the app update service to check for updates for this app.
   *
   * @param callbackHandler A callback handler
   */
  public void checkForUpdate(final AppUpdateHandler callbackHandler) {
    checkForUpdate(getMyPackageName(), false, callbackHandler);
  }

  /**
   * Sends a query to the app update service to check for updates for the app
   * specified by the given package name.
   *
   * @param packageName The package name of the app whose update should be
   *          checked
   * @param callbackHandler A callback handler
   */
  public void checkForUpdate(final String packageName, final AppUpdateHandler callbackHandler) {
    checkForUpdate(packageName, false, callbackHandler);
  }

  /**
   * Sends a query to the app update service to check for updates for the app
   * specified by the given package name.
   *
   * @param packageName The package name of the app whose update should be
   *          checked
   * @param showDownloadDialog If true, that service will provide feedback that
   *          allows the user to confirm or cancel the update
   * @param callbackHandler A callback handler
   */
  public void checkForUpdate(final String packageName, final boolean showDownloadDialog,
      final AppUpdateHandler callbackHandler) {
    checkNetworkAvailability();
    registerReceiver(callbackHandler);
    Intent intent = makeQueryIntent(packageName, showDownloadDialog);
    appContext.sendBroadcast(intent);
  }

  /**
   * Sends a query to the app update service to check for updates for this app.
   * If an update is available, asks the update service to prompt the user
   * to confirm or cancel it.
   */
  public void checkForUpdateAndApply() {
    checkForUpdate(getMyPackageName(), true, null);
  }

  /**
   * Sends a query to the app update service to check for updates for this app.
   * If an update is available, asks the update service to prompt the user
   * to confirm or cancel it.
   *
   * @param callbackHandler A callback handler
   */
  public void checkForUpdateAndApply(final AppUpdateHandler callbackHandler) {
    checkForUpdate(getMyPackageName(), true, callbackHandler);
  }

  /**
   * Sends a query to the app update service to check for updates for the app
   * specified by the given package name. If an update is available, asks the
   * update service to prompt the user to confirm or cancel it.
   *
   * @param packageName The package name of the app whose update should be
   *          checked
   * @param callbackHandler A callback handler
   */
  public void checkForUpdateAndApply(final String packageName, final AppUpdateHandler callbackHandler) {
    checkForUpdate(packageName, true, callbackHandler);
  }

  /**
   * Asks the update service to initiate an update.
   *
   * @param payload An intent carrying the information that allows the update
   *          service to access the software update
   */
  public void initiateUpdate(final Intent payload) {
    appContext.sendBroadcast(payload);
  }

  /**
   * Asks the update service to initiate an update.
   *
   * @param detail The details string used during the update
   * @param statusList A list sent to the update service as the status extra
   */
  public void initiateUpdate(final String detail, final ArrayList<String> statusList) {
    Intent intent = new Intent();
    intent.setAction(INITIATE_UPDATE_ACTION);
    intent.putStringArrayListExtra(INITIATE_UPDATE_STATUS_EXTRA_KEY, statusList);
    intent.putExtra(INITIATE_UPDATE_DETAIL_EXTRA_KEY, detail);
    initiateUpdate(intent);
  }

  public void unregisterReceiver() {
    LOGGER.trace("enter");
    synchronized (this) {
      if (receiver != null) {
        LOGGER.debug("Existing receiver being unregistered");
        receiver.unregisterReceiver(appContext);
        receiver = null;
      }
    }
  }
}
