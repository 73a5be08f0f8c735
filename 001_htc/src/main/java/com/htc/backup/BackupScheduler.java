/*
 * Runs an intent service that schedules and launches automatic backups. It keeps two wake-up
 * alarms that point back at this service through private actions: a repeating one for periodic
 * backups and a one-shot one for retries. onCreate sets up the collaborators only when the device
 * is in owner mode and the backup service is active. onHandleIntent checks the same gates, cancels
 * every alarm on Android M or later, and dispatches by action only after fetchConfig succeeds.
 * Start and retry requests end in requestBackup. It checks the network, the battery threshold and
 * the user settings, then either hands off to BackupRestoreManager or records the failure and
 * enables a network or power listener.
 */
package com.htc.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.backup.device.DeviceModel;
import com.htc.backup.device.NetworkStatus;
import com.htc.backup.device.NetworkStatusChangeListenerForAutoBackupRetry;
import com.htc.backup.device.PowerConnectionReceiver;
import com.htc.backup.provider.Settings;
import com.htc.backup.state.BackupStatus;
import com.htc.backup.state.BackupStatus.Error;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.util.NetworkConnectivityChecker;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupScheduler extends DMConfiguredIntentService {
  public static final String ACTION_SCHEDULE_BACKUP = "com.htc.backup.scheduleBackupAction";
  public static final String ACTION_RESCHEDULE_BACKUP = "com.htc.backup.rescheduleBackupAction";
  /**
   * Kept private because this class only builds it as the action of the periodic alarm's
   * PendingIntent.
   */
  private static final String ACTION_START_BACKUP = "com.htc.backup.startBackupAction";
  /**
   * Kept private because this class only builds it as the action of the one-shot retry alarm's
   * PendingIntent.
   */
  private static final String ACTION_RETRY_BACKUP = "com.htc.backup.retryBackupAction";

  public static final String ACTION_RETRY_BACKUP_NETWORK_CHANGE = "com.htc.backup.retryBackupNetworkChange";
  public static final String ACTION_RETRY_BACKUP_POWERLEVEL_CHANGE = "com.htc.backup.retryBackupPowerLevelChange";

  public static final String ACTION_SCHEDULE_BACKUP_RETRY = "com.htc.backup.scheduleBackupRetry";

  private static final String CLASS_SIMPLE_NAME = BackupScheduler.class.getSimpleName();

  private static final Logger LOGGER = LoggerFactory.getLogger(BackupScheduler.class);

  private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss.SSS z");

  private DeviceModel deviceModel;

  /**
   * Static, so a model set through setDeviceModel is picked up by every instance created
   * afterwards, in onCreate.
   */
  private static DeviceModel injectedDeviceModel = null;

  /**
   * These three flags default to false and are set in onCreate; onHandleIntent reads them to
   * decide whether to do anything.
   */
  private boolean mIsOwner;
    private boolean mIsBackupServiceActive;
    private boolean isAndroidM;

    private NetworkStatus networkStatus;

  private BackupStatus backupStatus;

  private AppModel model;

  private DMConfigModelDataBinding dmConfigModel;

  public BackupScheduler() {
    super("com.htc.cs.BackupScheduler");
  }

  private void cancelAlarms() {
    cancelPeriodicBackupAlarm();
    cancelBackupRetryAlarm();
  }

  private void cancelBackupRetryAlarm() {
    LOGGER.debug("Canceling retry alarm");

    Intent i = new Intent(ACTION_RETRY_BACKUP);
    // FLAG_NO_CREATE returns null when no PendingIntent with this action and request code exists.
    // Cancelling is therefore skipped when no retry alarm was set, and the FLAG_UPDATE_CURRENT
    // getter below does not create one just to cancel it.
    PendingIntent pi = PendingIntent.getService(this, -1, i, PendingIntent.FLAG_NO_CREATE);
    if (pi != null) {
      AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

      alarmManager.cancel(getRetryBackupPendingIntent());
    }
  }

  private void cancelPeriodicBackupAlarm() {
    LOGGER.debug("Canceling periodic backup alarm");

    Intent i = new Intent(ACTION_START_BACKUP);
    // Same existence check as for the retry alarm, but for the periodic alarm's action.
    PendingIntent pi = PendingIntent.getService(this, -1, i, PendingIntent.FLAG_NO_CREATE);
    if (pi != null) {
      AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

      alarmManager.cancel(getStartBackupPendingIntent());
    }
  }

  private long getIntervalFromDM() {
    long backupInterval;
    try {
      // The DM config gives the interval in milliseconds; any exception here, including a missing
      // config, falls back to the default below.
      backupInterval = this.dmConfigModel.getConfig().getBackupInterval();
      LOGGER.debug("Interval from DM: {}", backupInterval);
    } catch (Exception e) {
      LOGGER.error("Error occured when retrivieving backup interval from DM settings", e);
      LOGGER.warn("Using default backup interval");
      // 1000 * 60 * 60 * 24 = 86,400,000 ms; the l suffixes keep the multiplication in long
      // arithmetic.
      backupInterval = 1000l * 60l * 60l * 24l; // 24 hours in milliseconds
    }
    LOGGER.debug("interval of backup is {} ms", backupInterval);

    return backupInterval;
  }

  private PendingIntent getRetryBackupPendingIntent() {
    Intent i = new Intent(ACTION_RETRY_BACKUP);
    PendingIntent pi = PendingIntent.getService(this, -1, i, PendingIntent.FLAG_UPDATE_CURRENT);
    return pi;
  }

  private PendingIntent getStartBackupPendingIntent() {
    Intent i = new Intent(ACTION_START_BACKUP);
    PendingIntent pi = PendingIntent.getService(this, -1, i, PendingIntent.FLAG_UPDATE_CURRENT);
    return pi;
  }

  private void handleNetworkChange() {
    // Only the NETWORK_FINE status triggers a backup; any other status leaves the network listener
    // enabled so it can try again on the next change.
    if (NetworkConnectivityChecker.checkNetwork(this).equals(NetworkConnectivityChecker.NetworkStatus.NETWORK_FINE)) {
      NetworkStatusChangeListenerForAutoBackupRetry.disable(this.getApplicationContext());
      startBackup();
    }
  }

  private void handlePowerLevelChange() {
    // The threshold depends on the plug state, and the comparison is strict. For example, with a
    // plugged minimum of 20, a level of 20 does nothing and a level of 21 starts the backup.
    int minPowerLevelRequired = deviceModel.isDevicePlugged() ? this.dmConfigModel.getConfig().getPluggedMinPowerLevel() : dmConfigModel.getConfig().getUnpluggedMinPowerLevel();
    boolean isCurrentBatteryLevelSufficient = (deviceModel.getBatteryLevel() > minPowerLevelRequired);

    if (isCurrentBatteryLevelSufficient) {
      // The listener is disabled before startBackup runs; requestBackup enables it again if the
      // battery check still fails.
      PowerConnectionReceiver.disable(this.getApplicationContext());
      startBackup();
    }
  }

  private void invokeBackupRestoreManager() {
    LOGGER.debug("Invoking BackupRestoreManager.backup...");

    Intent serviceIntent = new Intent();

    // Targets BackupRestoreManager explicitly by package and class name, with the action "backup".
    serviceIntent.setClassName("com.htc.backup", BackupRestoreManager.class.getName());
    serviceIntent.setAction("backup");

    BackupScheduler.this.startService(serviceIntent);
  }

  private boolean isEngineReady() {
    SharedPreferences pref = this.getSharedPreferences("brm", 0);
    // A missing "currentState" key defaults to "ready", so an engine that has never written a
    // state counts as idle.
    String state = pref.getString("currentState", "ready");
    return "ready".equals(state);
  }

  private void requestBackup() {
    LOGGER.info("Requesting a backup...");

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // commit writes the flag synchronously before the backup is started.
    preferences.edit()
    .putBoolean("scheduledBackup", true)
    .commit();

    // log a backup start event
    this.backupStatus.backupStart();

    // Backup goes ahead only if both the general and the scheduled-backup user settings are on.
    Boolean enabled = model.isBackupUserEnabled() && model.isBackupScheduledUserEnabled();

    LOGGER.debug("Is plugged={}, Plugged min power level={}, Unplugged min power level={}", this.deviceModel.isDevicePlugged(), this.dmConfigModel.getConfig().getPluggedMinPowerLevel(), dmConfigModel.getConfig().getUnpluggedMinPowerLevel());

    int minPowerLevelRequired = deviceModel.isDevicePlugged() ? this.dmConfigModel.getConfig().getPluggedMinPowerLevel() : dmConfigModel.getConfig().getUnpluggedMinPowerLevel();
    int currentPowerLevel = deviceModel.getBatteryLevel();
    boolean isCurrentBatteryLevelSufficient = (currentPowerLevel > minPowerLevelRequired);

    LOGGER.debug("Min power level requirement={}, current power level={}, isSufficient={}", minPowerLevelRequired, currentPowerLevel, isCurrentBatteryLevelSufficient);

    LOGGER.info("network {} && isCurrentBatteryLevelSufficient {} && enabled {}", this.networkStatus.isNetworkAvailable(), isCurrentBatteryLevelSufficient, enabled);

    // All three conditions are required. In the else-if branch the network and battery checks are
    // independent, so both failures can be recorded and both listeners enabled in one pass.
    if (this.networkStatus.isNetworkAvailable() && isCurrentBatteryLevelSufficient && enabled) {

      invokeBackupRestoreManager();

    } else if (enabled) {

      if (!this.networkStatus.isNetworkAvailable()) {
        LOGGER.info("Skipping backup since WiFi is not available.");

        LOGGER.debug("Is backup user rquested  {} ", this.backupStatus.isBackupUserRequested());

        // The no-network failure and its notification are recorded only for a user-requested
        // backup; the network listener is enabled either way.
        if (this.backupStatus.isBackupUserRequested()) {
          this.backupStatus.backupFailed(Error.NO_WIFI, CLASS_SIMPLE_NAME);
          this.backupStatus.setBackupUserRequested(this.backupStatus.isBackupUserRequested());
          CommonUtil.showBackupUnsuccessfulNotification(this, this.backupStatus);
        }

        NetworkStatusChangeListenerForAutoBackupRetry.enable(this.getApplicationContext());
      }

      if (!isCurrentBatteryLevelSufficient) {
        LOGGER.info("Skipping backup since current device battery level is insufficient (min required power level={} current power level={})", minPowerLevelRequired, currentPowerLevel);

        // log a backup fail event
        this.backupStatus.backupFailed(Error.LOW_BATT, CLASS_SIMPLE_NAME);
        // Unlike the no-network case, the low-battery failure is always recorded and then clears
        // the user-requested flag.
        this.backupStatus.setBackupUserRequested(false);
        CommonUtil.showBackupUnsuccessfulNotification(this, this.backupStatus);

        PowerConnectionReceiver.enable(this.getApplicationContext());
      }

      Settings.notifyUpdate(this);
    } else {
      LOGGER.error("HTC Backup is not enabled and scheduled backup alarms are not cancelled. This is not expected.");
      // Backup is disabled, so both alarms are dropped and no further periodic intents reach this
      // service.
      cancelAlarms();
    }
  }

  private void rescheduleBackup() {
    LOGGER.info("*** Reschedule backup...");

    // Both alarms are cleared first, so the new repeating alarm replaces the old one and any
    // pending retry is dropped. If backup is disabled, nothing is scheduled again.
    cancelAlarms();

    if (model.isBackupUserEnabled() && model.isBackupScheduledUserEnabled()) {
      long interval = getIntervalFromDM();
      // With a 24-hour interval and the current time T, the first alarm fires near T+24h and then
      // roughly every 24h after that.
      long nextBackupTime = System.currentTimeMillis() + interval;
      LOGGER.info("Rescheduling scheduled backup for next interval: interval start=[{}] interval end=[{}]", DATE_FORMATTER.format(nextBackupTime), DATE_FORMATTER.format(nextBackupTime + interval));

      // Stored so that a later scheduleBackup reuses this time instead of computing a new one.
      BackupStatus.getInstance(getApplicationContext()).setNextBackupScheduleTimestamp(nextBackupTime);

      setPeriodicBackupAlarm(nextBackupTime, interval);
    }
  }

  private void retryBackup() {
    LOGGER.info("*** Retry backup...");

    // A busy engine skips the retry without using up a retry attempt.
    if (!isEngineReady()) {
      LOGGER.info("Skipping backup retry since it appears that the engine is not ready.");
    } else {
      int retryCount = backupStatus.getRetryCount();
      // The count is checked before it is incremented. With a maximum of 3, stored counts 0, 1 and
      // 2 go ahead and become 1, 2 and 3; at 3 it gives up. A maximum of 0 allows no retries.
      if (retryCount >= dmConfigModel.getConfig().getMaxBackupRetries()) {
        LOGGER.info("Max backup retry count ({}) exceeded.  Giving up on retry.", dmConfigModel.getConfig().getMaxBackupRetries());
      } else {
        ++retryCount;
        backupStatus.setRetryCount(retryCount);
        LOGGER.info("Retry backup: retry count={}", retryCount);

        requestBackup();
      }
    }
  }

  private void scheduleBackup() {
    LOGGER.info("*** Schedule backup...");

    // Unlike rescheduleBackup, this does not check the user settings before setting the periodic
    // alarm.
    cancelAlarms();

    BackupStatus backupStatus = BackupStatus.getInstance(getApplicationContext());
    long nextBakupTime = backupStatus.getNextBackupScheduleTimestamp();
    long interval = getIntervalFromDM();

    // Zero means no time is stored. The first schedule then sets a time 24 hours ahead and saves
    // it. A stored time in the past is moved to 900,000 ms (15 minutes) from now but not saved; a
    // future stored time is used as is.
    if (nextBakupTime != 0) {
      if (nextBakupTime < System.currentTimeMillis()) {
        nextBakupTime = System.currentTimeMillis() + 1000l * 60l * 15l; // 15 minutes
      }
    } else {
      nextBakupTime = System.currentTimeMillis() + 1000l * 60l * 60l * 24l; // 24 hours
      backupStatus.setNextBackupScheduleTimestamp(nextBakupTime);
    }

    LOGGER.info("Scheduling scheduled backup: interval start=[{}] ", DATE_FORMATTER.format(nextBakupTime));
    setPeriodicBackupAlarm(nextBakupTime, interval);
  }

  private void scheduleBackupRetry() {
    cancelAlarms();

    // Both alarms were cancelled above. The error cases below that set nothing therefore leave no
    // periodic alarm until something schedules one again.
    if (model.isBackupUserEnabled() && model.isBackupScheduledUserEnabled()) {

      Error lastError = this.backupStatus.getLastError();

      switch (lastError) {
        case INVALID_HTCACCOUNT_AUTHTOKEN:
          break;
        case LOCAL_STORAGE_FULL:
          break;
        case NEEDS_UPDATE:
          break;
        case REMOTE_STORAGE_FULL:
          break;
        // Retries on connectivity change through the network listener instead of a timed alarm.
        case NO_WIFI:
          NetworkStatusChangeListenerForAutoBackupRetry.enable(this.getApplicationContext());
          break;
        // Retries on power change through the power receiver instead of a timed alarm.
        case LOW_BATT:
          PowerConnectionReceiver.enable(this.getApplicationContext());
          break;
        default:
          // With a retry interval of 1h, a periodic interval of 24h and the current time T, the
          // retry fires at T+1h and periodic backups resume at about T+25h.
          long retryBackupTime = dmConfigModel.getConfig().getBackupRetryInterval() + System.currentTimeMillis();

          LOGGER.info("Scheduling backup retry: {}", DATE_FORMATTER.format(retryBackupTime));
          setBackupRetryAlarm(retryBackupTime);

          // Sets scheduled backup for after retry interval + scheduled interval
          long interval = getIntervalFromDM();
          long nextBackupTime = retryBackupTime + interval;
          LOGGER.info("Rescheduling scheduled backup for next interval after retry: interval start=[{}] interval end=[{}]", DATE_FORMATTER.format(nextBackupTime), DATE_FORMATTER.format(nextBackupTime + interval));
          setPeriodicBackupAlarm(nextBackupTime, interval);
          break;
      }
    }
  }

  private void setBackupRetryAlarm(long triggerTime) {
    LOGGER.debug("Scheduling retry backup alarm: triggerTime={} ({} ms)", DATE_FORMATTER.format(triggerTime), triggerTime);

    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    // One-shot wall-clock alarm that wakes the device; it replaces any earlier retry alarm because
    // the PendingIntent matches.
    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, getRetryBackupPendingIntent());
  }

  public static void setDeviceModel(DeviceModel model) {
    injectedDeviceModel = model;
  }

  private void setPeriodicBackupAlarm(long triggerTime, long interval) {
    LOGGER.debug("Scheduling periodic backup alarm: triggerTime={} ({} ms); interval={} ms", DATE_FORMATTER.format(triggerTime), triggerTime, interval);

    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    // An inexact repeating alarm lets the system batch wake-ups, so firing times can drift within
    // each interval.
    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, interval, getStartBackupPendingIntent());
  }

  private void startBackup() {
    LOGGER.info("*** Start backup...");

    if (!isEngineReady()) {
      LOGGER.info("Skipping backup since it appears the engine is busy.");
    } else {
      // A fresh start cancels any pending retry and resets the retry count, so retries for this
      // run begin at zero.
      cancelBackupRetryAlarm();

      backupStatus.setRetryCount(0);

      requestBackup();
    }
  }
  
  @Override
  public void onCreate() {
      super.onCreate();

      // A model set through setDeviceModel takes precedence over one built from this context.
      if (injectedDeviceModel != null) {
          this.deviceModel = injectedDeviceModel;
      }
      else {
          this.deviceModel = new DeviceModel(this);
      }


        mIsOwner = Utility.isOwner(getApplicationContext());
        if (!mIsOwner) {
            LOGGER.debug("not in owner mode.");
            // Returning early leaves model, dmConfigModel, backupStatus and networkStatus null.
            // onHandleIntent checks the same flags first, so they are never used in that state.
            return;
        }

        mIsBackupServiceActive = Utility.isBackupServiceActive(getApplicationContext());
        if (!mIsBackupServiceActive) {
            LOGGER.debug("backup service is not active.");
            return;
        }

        isAndroidM = Utility.isAndroidM();
      this.model = AppModel.get(this);

      this.dmConfigModel = DMConfigModelDataBinding.getAppDMConfigModel(this.getApplicationContext());
      this.backupStatus = BackupStatus.getInstance(this);

        this.networkStatus = new NetworkStatus(this);
  }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!mIsOwner) {
            LOGGER.debug("not in owner mode.");
            return;
        }

        if (!mIsBackupServiceActive) {
            LOGGER.debug("backup service is not active.");
            return;
        }

        // On Android M or later every intent only clears the alarms, so no backup is scheduled or
        // started from here.
        if (isAndroidM) {
            LOGGER.debug("cancel alarms when android upgrades to M or above.");
            cancelAlarms();
            return;
        }

      // Actions are dispatched only when fetchConfig returns true. The DM config getters used by
      // the handlers are read after this call.
      if (fetchConfig()) {
          String action = intent.getAction();
          LOGGER.info("Receiver scheduled backup event with action {} ", action);
          if (ACTION_SCHEDULE_BACKUP.equals(action)) {
              scheduleBackup();
          } else if (ACTION_RESCHEDULE_BACKUP.equals(action)) {
              rescheduleBackup();
          } else if (ACTION_START_BACKUP.equals(action)) {
              startBackup();
          } else if (ACTION_RETRY_BACKUP.equals(action)) {
              retryBackup();
          } else if (ACTION_RETRY_BACKUP_NETWORK_CHANGE.equals(action)) {
              handleNetworkChange();
          } else if (ACTION_RETRY_BACKUP_POWERLEVEL_CHANGE.equals(action)) {
              handlePowerLevelChange();
          } else if (ACTION_SCHEDULE_BACKUP_RETRY.equals(action)) {
              scheduleBackupRetry();
          } else {
              // Unknown or null actions are logged and ignored.
              LOGGER.error("Unknown backup action: {} (ignoring)", action);
          }
      } else {
          LOGGER.debug("Can not initialze DM, not doing anything.");
      }

    }
}
