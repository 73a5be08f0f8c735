/*
 * Runs the auto backup promotion notification flow, one intent action at a time: it starts or
 * restarts a promotion timer, shows the promotion when the timer fires, reacts to the user's
 * Never, Later and Now choices, and resumes a postponed backup opt-in. Each intent first passes
 * owner and backup-service checks and then needs fetchConfig() to succeed; if fetchConfig() fails,
 * the same action is retried by an alarm two minutes later. State is shared between intents
 * through default shared preferences ("promoNotificationIsOn", "neverShowPromoNotification",
 * "promoNotificationTriggerTime") and the "brm" preferences' "provisioned" flag. All branches are
 * skipped when Utility.isAndroidM() is true.
 */
package com.htc.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.htc.backup.oobe.EnableHTCBackup;
import com.htc.backup.oobe.OobeUtilities;
import com.htc.backup.provider.SettingsModel;
import com.htc.backup.provisioning.ProvisioningUtil;
import com.htc.backup.receiver.AutoBackupPromotionReceiver;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.BIHelper.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules auto backup promotion notifcations to the user after some n number
 * of days from first time use
 * 
 */
public class AutoBackupNotificationScheduler extends DMConfiguredIntentService {

	private static final String INTENT_ACTION_AUTOBACKUP_NOTIFICATION_TIMER = "com.htc.backup.autoBackupNotificationTimer";
	private static final String INTENT_ACTION_ON_REBOOT_AUTOBACKUP_NOTIFICATION_TIMER = "com.htc.backup.onRebootAutoBackupNotificationTimer";
	private static final String INTENT_ACTION_SCHEDULE_AUTOBACKUP_NOTIFICATION = "com.htc.backup.scheduleAutoBackupNotification";
	private static final String INTENT_ACTION_USER_CLICKED_NEVER = "com.htc.backup.neverShowAutoBackupNotification";
	private static final String INTENT_ACTION_USER_CLICKED_LATER = "com.htc.backup.laterShowAutoBackupNotification";
	private static final String INTENT_ACTION_USER_CLICKED_NOW = "com.htc.backup.nowShowAutoBackupNotification";
	/**
	 * Loaded fresh on each intent before the config check, and used to read the backup-enable
	 * checkbox.
	 */
	private AppModel appModel;
	/**
	 * In-memory copy of the "promoNotificationIsOn" preference. It is reloaded on every intent, so
	 * the click branches see the value stored by an earlier intent.
	 */
	private boolean promoNotificationIsOn;
	private static final Logger LOGGER = LoggerFactory.getLogger(AutoBackupNotificationScheduler.class);

	public AutoBackupNotificationScheduler() {
		super("com.htc.cs.BackupNotificationScheduler");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// These early returns schedule no retry alarm, unlike a failed fetchConfig(), so the
		// intent is simply dropped.
		if (!Utility.isOwner(getApplicationContext())) {
			LOGGER.debug("not in owner mode.");
			return;
		}
		if (!Utility.isBackupServiceActive(getApplicationContext())) {
			LOGGER.debug("backup service is not active");
			return;
		}
		appModel = AppModel.get(getApplicationContext());
        if (fetchConfig()) {
        	DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext());
	        String action = intent.getAction();
	        LOGGER.debug("Intent action {}", action);
	        LOGGER.debug("Autobackup checkbox enabled: {}", CommonUtil.getCurrentValueForBackupEnableCheckBox(appModel, getApplicationContext()));
			promoNotificationIsOn = PreferenceManager.getDefaultSharedPreferences(
			        getApplicationContext()).getBoolean("promoNotificationIsOn", false);
			LOGGER.debug("promoNotificationIsOn: {}", promoNotificationIsOn);
			// Defaults to false, so a device with no stored flag counts as not provisioned and
			// stays eligible for the promotion.
			boolean isDeviceProvisioned =
			        getApplicationContext().getSharedPreferences("brm", Context.MODE_PRIVATE)
			                .getBoolean("provisioned", false);
			LOGGER.debug("device is provisioned: {}", isDeviceProvisioned);
			if (Utility.isAndroidM()) {
				LOGGER.debug("Stop supporting backup function if OS is Android M or above. Skip all notifications");
			} else {
				// Only the first match in this chain runs. For example, a reboot intent while the
				// checkbox is on falls through to the final else; because its action matches none
				// of the click actions, nothing happens.
				if (INTENT_ACTION_AUTOBACKUP_NOTIFICATION_TIMER.equals(action) && !isDeviceProvisioned) {
					LOGGER.debug("Starting timer to schedule backup promotion notifcation after 7 days ");
					// Disable the promotion notification receiver
					ComponentName receiver = new ComponentName(getApplicationContext(), AutoBackupPromotionReceiver.class);
					PackageManager pm = getPackageManager();
					// Disables AutoBackupPromotionReceiver before the timer starts. DONT_KILL_APP
					// keeps the running process alive while the component state changes.
					pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					        PackageManager.DONT_KILL_APP);
					// Start timer to schedule backup promotion notification
					// after a week
					CommonUtil.scheduleAutoBackupNotificationTimer(getApplicationContext(), System.currentTimeMillis());
				} else if ("com.htc.backup.delayBackupOptIn".equals(action)) {
					LOGGER.info("Start provisioing for postponed legacy restore");
					SettingsModel setting = new SettingsModel(this);
					try {
						// If backup settings are already enabled, the earlier opt-in finished the
						// restore and nothing is left to do. A RemoteException is only logged, and
						// the flow goes on as if settings were not enabled.
						if (setting.enabled()) {
							// restore is done with previous opt in workflow, do nothing
							return;
						}
					} catch (RemoteException e) {
						LOGGER.error("not able to check settings modle", e);
					}
					// check if opt in workflow is delayed. if yes, set cloud as
					// care.
					if (CommonUtil.isProvisioningDelayed(this)) {
						if (CommonUtil.isCareAccountSignedIn(getApplicationContext())) {
							// The opt-in is restarted only when the device is not provisioned or
							// its storage account does not match the care account. If both hold,
							// it only logs.
							if (!(ProvisioningUtil.isProvisioned(getApplicationContext()) && CommonUtil
							        .isStorageAccountMatchingCare(getApplicationContext()))) {
								// The user-selected storage is cleared first and then set to
								// GDRIVE, before the opt-in activity is started.
								StorageFactory.setUserSelectedStorage(getApplicationContext(), null);
								StorageFactory.setUserSelectedStorage(getApplicationContext(), StorageSolution.GDRIVE);
								LOGGER.debug("doNext - schedule care account as cloud storage");

								Intent backupIntent = new Intent(this, EnableHTCBackup.class);
								backupIntent.setAction("com.htc.backup.delayBackupOptIn");
								backupIntent.putExtra("IntentSource", "backupDelayed");
								// NEW_TASK is required to start an activity from a service
								// context. CLEAR_TASK and CLEAR_TOP make EnableHTCBackup start in
								// a fresh task instead of on top of an existing one.
								backupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								backupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								backupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(backupIntent);
							} else {
								LOGGER.info("care is signin, good to go");
							}
						} else {
							StorageSolution activeStorage = StorageFactory.activeStorage(getApplicationContext());
							// With no care sign-in, the notification is shown only if there is no
							// permanent HTC account or no usable active storage (null or UNKNOWN).
							// Otherwise nothing is done.
							if (!OobeUtilities.hasPermHtcAccount(this)
							        || (activeStorage == null || activeStorage.equals(StorageSolution.UNKNOWN))) {
								// If care account is not sign in yet, remove
								// care as storage, then show notification.
								StorageFactory.setUserSelectedStorage(getApplicationContext(), null);
								LOGGER.debug("notification of provisioning");
								CommonUtil.showDelayBackupOptinNowNotification(getApplicationContext());
							}

						}
					} else {
						LOGGER.info("user has not chosen to opt in, quit");
					}
				} else if (INTENT_ACTION_ON_REBOOT_AUTOBACKUP_NOTIFICATION_TIMER.equals(action) && 
						!CommonUtil.getCurrentValueForBackupEnableCheckBox(appModel, getApplicationContext())
						&& !isDeviceProvisioned) {
					LOGGER.debug("Device got rebooted, re-starting the promotion notification timer to "
							+ "start from where it had stopped earlier");

					// Restarts from the stored trigger time so the countdown continues rather than
					// resetting. If no time was stored, the current time is the base, so it
					// behaves like a fresh start.
					CommonUtil.scheduleAutoBackupNotificationTimer(getApplicationContext(), PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()).getLong(
									"promoNotificationTriggerTime",
							System.currentTimeMillis()));
				} else if (INTENT_ACTION_SCHEDULE_AUTOBACKUP_NOTIFICATION.equals(action)) {
					// Re-checked when the timer fires, because the user may have enabled backup or
					// the device may have been provisioned in the meantime. In that case the alarm
					// is cancelled and nothing is shown.
					if (!CommonUtil.getCurrentValueForBackupEnableCheckBox(appModel,
				        getApplicationContext()) && !isDeviceProvisioned) {
				        LOGGER.debug("7 days have passed and user has not signed up for backup yet - Send promotion notification");
				        // Show the promotion autobackup notification
				        CommonUtil.showBackupPromotionNotification(getApplicationContext());
				        promoNotificationIsOn = true;
				        // Set shared preference flag
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
							.edit().putBoolean("promoNotificationIsOn", promoNotificationIsOn).commit();
						LOGGER.debug("promoNotificationIsOn: {}", promoNotificationIsOn);
				        BIHelper.logEvent(getApplicationContext(), Event.autobackup_promotion_notification.toString(), Boolean.TRUE.toString(),
				                "autobackup_promotion_notification_ON");
					} else {
					    // autobackup is ON or the device is provisioned at this point
					    CommonUtil.cancelAutoBackupNotificationAlarm(getApplicationContext());
			        }
				} else {
					// Clicks count only while a promotion is recorded as shown. For example, a
					// Later click arriving after Never already cleared the flag is ignored.
					if (promoNotificationIsOn) {
				        if (INTENT_ACTION_USER_CLICKED_NEVER.equals(action)) {
							BIHelper.logEvent(getApplicationContext(), Event.autobackup_promotion_notification.toString(), Boolean.TRUE.toString(),
							        "user_clicked_NEVER");
							LOGGER.debug("Use clicked on Never in Autobackup promotion notification");
					        CommonUtil.cancelAutoBackupNotification(getApplicationContext());
							// Never clears the shown flag, sets neverShowPromoNotification, and
							// cancels the alarm, so no timer is left to fire again.
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.edit().putBoolean("promoNotificationIsOn", false).commit();
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
							        .putBoolean("neverShowPromoNotification", true).commit();
					        CommonUtil.cancelAutoBackupNotificationAlarm(getApplicationContext());
				        } else if (INTENT_ACTION_USER_CLICKED_LATER.equals(action)) {
							BIHelper.logEvent(getApplicationContext(), Event.autobackup_promotion_notification.toString(), Boolean.TRUE.toString(),
							        "user_clicked_LATER");
							LOGGER.debug("User clicked on Later in Autobackup promotion notification");
					        CommonUtil.cancelAutoBackupNotification(getApplicationContext());
							// Later does not cancel the alarm; it restarts the timer with the
							// current time as the new base.
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.edit().putBoolean("promoNotificationIsOn", false).commit();
				            CommonUtil.scheduleAutoBackupNotificationTimer(getApplicationContext(), System.currentTimeMillis());
				        } else if (INTENT_ACTION_USER_CLICKED_NOW.equals(action)) {
				            LOGGER.debug("Clicked on Sign-up now Autobackup promotion notification");
				            // Now only clears the flag. It does not dismiss the notification,
				            // cancel the alarm or log a BI event here.
				            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.edit().putBoolean("promoNotificationIsOn", false).commit();
				        }
					}
				}
			}
        } else {
        	LOGGER.error("cannot init app");
        	LOGGER.debug("Schedule an alarm to wake up and check again");
            // Retry path for a failed fetchConfig(). The retry intent copies only the action, not
            // any extras.
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(this, AutoBackupNotificationScheduler.class);
            i.setAction(intent.getAction());
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each
            // failure. Cancelling it first leaves at most one retry pending.
            PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP fires at wall-clock time even if the device is asleep. For example, a
            // failure at time T schedules the retry at T + 120000 ms.
            am.cancel(pi);
            // Schedule after two minutes
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2 * DateUtils.MINUTE_IN_MILLIS, pi);
		}

	}

}
