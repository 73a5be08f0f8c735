/*
 * Relaunches the activity intent carried in the "original" extra, on the IntentService worker
 * thread. It adds the launcher category, strips URI read and write grant flags, and adds NEW_TASK
 * because a service has no task of its own. It starts the intent only if it resolves to an
 * exported activity that requires no permission.
 */
package com.htc.cs.backup;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.htc.cs.backup.filter.util.FilterConfigParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountLoginTriggerService extends IntentService {
  /**
   * The logger is keyed to FilterConfigParser, so these messages appear under that class's name.
   */
  private static final Logger LOGGER = LoggerFactory
      .getLogger(FilterConfigParser.class);

  public AccountLoginTriggerService() {
    super("AccountLoginTriggerService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    LOGGER.debug("onHandle intent");
    Intent newIntent = (Intent) intent.getParcelableExtra("original");
    if (newIntent == null) {
      LOGGER.warn("No original intent supplied");
      return;
    }
    newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    newIntent.setFlags(newIntent.getFlags()
        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ActivityInfo info = newIntent.resolveActivityInfo(getPackageManager(), 0);
    if (info == null || !info.exported || info.permission != null) {
      LOGGER.warn("Original intent does not resolve to a public activity");
      return;
    }
    startActivity(newIntent);
  }

}
