/*
 * Turns broadcasts from the update service into calls on an AppUpdateHandler. registerReceiver
 * must run first: it registers this object on the application context for eight actions and
 * requires the sender to hold INSTALL_PACKAGES. onReceive then matches the action, reads the
 * package_name extra and calls the matching handler method, skipping the call when the handler is
 * null. setCallbackHandler swaps the handler on a receiver that is already registered, and
 * unregisterReceiver removes it from that same application context.
 */
package com.htc.cs.appupdate;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.StringBuilderPrinter;

import com.htc.cs.util.IntentUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUpdateReceiver extends BroadcastReceiver {
  private static final String APP_CALLBACK_PACKAGE_NAME_EXTRA_KEY = "package_name";

  /**
   * Despite its name, onReceive treats this action as the service reporting that no update exists,
   * and calls noUpdateAvailable.
   */
  private static final String APP_CALLBACK_CANCEL_ACTION = "com.htc.checkin.APP_CANCEL";
  private static final String APP_CALLBACK_NO_NETWORK_ACTION = "com.htc.updater.INDIVIDUAL_NO_NETWORK";
  private static final String APP_CALLBACK_ONGOING_ACTION = "com.htc.updater.FEEDBACK_INDIVIDUAL_STATUS";
  /**
   * AppUpdateManager.initiateUpdate(String, ArrayList) broadcasts this same action string.
   */
  private static final String APP_CALLBACK_UPDATE_AVAILABLE_ACTION = "com.htc.checkin.APP_UPDATE";
  private static final String APP_CALLBACK_UPDATE_FAILED_ACTION = "com.htc.checkin.APPUPDATE_FAIL";
  private static final String APP_CALLBACK_UPDATE_FAILED_ERROR_CODE_EXTRA_KEY = "ErrCode";
  private static final String APP_CALLBACK_UPDATE_NOTIFY_ACTION = "com.htc.checkin.APP_NOTIFY";
  private static final String APP_CALLBACK_UPDATE_NOTIFY_TYPE_EXTRA_KEY = "NotifyType";
  private static final String APP_CALLBACK_USER_CANCEL_UPDATE_ACTION = "com.htc.checkin.APP_RUNCANCEL";
  private static final String APP_CALLBACK_USER_CONFIRM_UPDATE_ACTION = "com.htc.checkin.APP_RUNUPDATE";

  private static final Logger LOGGER = LoggerFactory.getLogger(AppUpdateReceiver.class);

  /**
   * May be null, for example from checkForUpdateAndApply(); every dispatch checks for null, so
   * events are then only logged.
   */
  private AppUpdateHandler callbackHandler;

  public AppUpdateReceiver(final AppUpdateHandler callbackHandler) {
    this.callbackHandler = callbackHandler;
  }

  /**
   * Each action listed here has a branch in onReceive. An action handled in onReceive but missing
   * from this filter would never be delivered.
   */
  private IntentFilter makeIntentFilter() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(APP_CALLBACK_UPDATE_AVAILABLE_ACTION);
    intentFilter.addAction(APP_CALLBACK_CANCEL_ACTION);
    intentFilter.addAction(APP_CALLBACK_ONGOING_ACTION);
    intentFilter.addAction(APP_CALLBACK_NO_NETWORK_ACTION);
    intentFilter.addAction(APP_CALLBACK_USER_CONFIRM_UPDATE_ACTION);
    intentFilter.addAction(APP_CALLBACK_USER_CANCEL_UPDATE_ACTION);
    intentFilter.addAction(APP_CALLBACK_UPDATE_NOTIFY_ACTION);
    intentFilter.addAction(APP_CALLBACK_UPDATE_FAILED_ACTION);

    return intentFilter;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    LOGGER.trace("intent={}", intent);

    String action = intent.getAction();
    // Null if the sender omitted the extra; it is passed to the handler unchanged.
    String packageName = intent.getStringExtra(APP_CALLBACK_PACKAGE_NAME_EXTRA_KEY);
    LOGGER.info("APP update response: packageName={} action={}", packageName, action);
    // The guard skips building the full intent description when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      StringBuilder messageBuilder = new StringBuilder();
      IntentUtils.describeIntent(intent, new StringBuilderPrinter(messageBuilder));
      LOGGER.debug("{}", messageBuilder);
    }

    if (APP_CALLBACK_UPDATE_AVAILABLE_ACTION.equals(action)) {
      LOGGER.info("An update is available");
      // The handler gets a copy of the received intent, action and extras included, so it can keep
      // or resend it without touching the delivered object.
      Intent updateIntent = new Intent(intent);
      if (callbackHandler != null) {
        callbackHandler.updateAvailable(packageName, updateIntent);
      }
    } else if (APP_CALLBACK_CANCEL_ACTION.equals(action)) {
      LOGGER.info("No update is available");
      if (callbackHandler != null) {
        callbackHandler.noUpdateAvailable(packageName);
      }
    } else if (APP_CALLBACK_NO_NETWORK_ACTION.equals(action)) {
      LOGGER.info("Network is not available");
      if (callbackHandler != null) {
        callbackHandler.noNetwork(packageName);
      }
    } else if (APP_CALLBACK_ONGOING_ACTION.equals(action)) {
      // A missing status reads as 0. Only status 1 reaches the handler; every other value is
      // logged and dropped.
      int status = intent.getIntExtra("status", 0);
      LOGGER.info("FEEDBACK_INDIVIDUAL_STATUS: status={}", status);
      if (status == 1) {
        LOGGER.info("Update is already downloading");
        if (callbackHandler != null) {
          callbackHandler.updateInProgress(packageName);
        }
      }
    } else if (APP_CALLBACK_USER_CONFIRM_UPDATE_ACTION.equals(action)) {
      LOGGER.info("User confirmed update");
      if (callbackHandler != null) {
        callbackHandler.userConfirmedUpdate(packageName);
      }
    } else if (APP_CALLBACK_USER_CANCEL_UPDATE_ACTION.equals(action)) {
      LOGGER.info("User canceled update");
      if (callbackHandler != null) {
        callbackHandler.userCanceledUpdate(packageName);
      }
    } else if (APP_CALLBACK_UPDATE_NOTIFY_ACTION.equals(action)) {
      String notifyType = intent.getStringExtra(APP_CALLBACK_UPDATE_NOTIFY_TYPE_EXTRA_KEY);
      LOGGER.info("Update finished: status={}", notifyType);
      // A missing or non-"success" NotifyType is only logged as an error and no handler method
      // runs; failures reach the handler only through the APPUPDATE_FAIL action.
      if ("success".equals(notifyType)) {
        if (callbackHandler != null) {
          callbackHandler.updateComplete(packageName);
        }
      } else {
        LOGGER.error("NOTIFY BUT NO SUCCESS!");
      }
    } else if (APP_CALLBACK_UPDATE_FAILED_ACTION.equals(action)) {
      // A missing ErrCode extra is reported to the handler as -1.
      int errorCode = intent.getIntExtra(APP_CALLBACK_UPDATE_FAILED_ERROR_CODE_EXTRA_KEY, -1);
      LOGGER.info("Update failed: error code={}", errorCode);
      if (callbackHandler != null) {
        callbackHandler.updateFailed(packageName, errorCode);
      }
    }
  }

  /**
   * Registers this receiver with the given context.
   * Used by the app update service to provide feedback about updates. Only
   * senders that hold INSTALL_PACKAGES, as the update service that installs
   * them does, reach it.
   *
   * @param context An Android context
   */
  public void registerReceiver(final Context context) {
    IntentFilter intentFilter = makeIntentFilter();
    // A null scheduler means onReceive runs on the main thread. The application context keeps the
    // registration alive beyond any single activity.
    context.getApplicationContext().registerReceiver(this, intentFilter, Manifest.permission.INSTALL_PACKAGES, null);
  }

  /**
   * Swaps the target of later broadcasts without re-registering, so the existing filter and
   * permission stay in force.
   */
  public void setCallbackHandler(AppUpdateHandler callbackHandler) {
    this.callbackHandler = callbackHandler;
  }

  /**
   * Unregisters this broadcast receiver with the given context.
   *
   * @param context An Android context
   */
  public void unregisterReceiver(final Context context) {
    // Must use the same application context that registerReceiver used; Android throws
    // IllegalArgumentException if this receiver is not registered there.
    context.getApplicationContext().unregisterReceiver(this);
  }
}
