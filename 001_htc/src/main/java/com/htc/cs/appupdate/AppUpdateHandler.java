/*
 * Callback contract through which update-service feedback reaches an app; all eight methods
 * receive the package name the feedback concerns, and the two keys name extras of the
 * initiate-update broadcast.
 */
package com.htc.cs.appupdate;

import android.content.Intent;

public interface AppUpdateHandler {
  static final String APP_CALLBACK_UPDATE_DETAIL_EXTRA_KEY = "Detail";
  static final String APP_CALLBACK_UPDATE_STATUS_EXTRA_KEY = "ApStatus";

  void noNetwork(String packageName);

  void noUpdateAvailable(String packageName);

  void updateAvailable(String packageName, Intent intent);

  void updateComplete(String packageName);

  void updateFailed(String packageName, int errCode);

  void updateInProgress(String packageName);

  void userCanceledUpdate(String packageName);

  void userConfirmedUpdate(String packageName);
}
