/*
 * A long-lived service that watches contacts, sent SMS and app installs so each can trigger a
 * backup signup reminder, but only while the DM configuration is loaded and backup is available
 * but not turned on. onCreate starts GetConfigTask, and until onDMSuccess stores the model,
 * onStartCommand only records the on/off preference and returns 0. The START action either calls
 * registerAll to add the observers and enable AppAddingReceiver, or schedules the contextual timer
 * when backup is already enabled; the END action tears everything down and stops the service. The
 * observers are static fields, and onDestroy uses their non-null state to restart the flow through
 * ContextualReminderTimeUp.
 */
package com.htc.backup.observer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.htc.backup.CommonUtil;
import com.htc.backup.oobe.DMConfigurable;
import com.htc.backup.oobe.GetConfigTask;
import com.htc.backup.provider.SettingsModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextualReminderService extends Service implements DMConfigurable
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ContextualReminderService.class);
    /**
     * Static, so registration outlives a single service instance; unregisterAll sets it back to
     * null, and onDestroy reads non-null as "still listening".
     */
    private static ContactObserver contactObserver;
    private static SMSObserver smsObserver;
    /**
     * Only sent messages are observed, so received SMS never trigger a reminder.
     */
    private Uri uriSms = Uri.parse("content://sms/sent");
	/**
	 * Null until onDMSuccess loads it; while it is null, onStartCommand does nothing beyond the
	 * preference write.
	 */
	private DMConfigModelDataBinding dmConfigModel = null;

    @Override
    public void onCreate() {
		super.onCreate();

		// The task reports back through onDMSuccess or onDMFailure on this service, and success
		// re-runs onStartCommand with a null intent.
		GetConfigTask task = new GetConfigTask(this);
		task.execute(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flag, final int startId) {
    	// Stays 0 while the configuration is not loaded, instead of taking the value from
    	// super.onStartCommand.
    	int retVal = 0;
		// The on/off flag is saved before the configuration check, so a START or END that arrives
		// early is not lost; the null-intent branch below reads it later.
		if (null != intent) {
			if ("contextual_reminder_SERVICE_START".equalsIgnoreCase(intent.getAction())) {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("contextual_reminder_on", true).commit();
			}
			else if ("contextual_reminder_SERVICE_END".equalsIgnoreCase(intent.getAction())) {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("contextual_reminder_on", false).commit();
			}
		}

		if (null == dmConfigModel) {
			LOGGER.warn("DM is not yet configured.  Try later.");
		}
		else {
			try {
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
						"contextualReminderNeverShow", false)) {
					LOGGER.info("User chose not to show reminder any more, will skip the rest");
				}
				else if (intent != null && intent.getAction() != null) {
					if ("contextual_reminder_SERVICE_START".equalsIgnoreCase(intent.getAction())) {
						boolean isAuthorized = dmConfigModel.getAuthorizationCode() == 0;
						if (!isAuthorized)
						{
							super.onStartCommand(intent, flag, startId);
						}
						
						// Authorization needs both an available model and code 0; for example, an
						// available model with code 3 counts as not authorized, and nothing is
						// registered.
						if (dmConfigModel.isAvailable() && dmConfigModel.getAuthorizationCode() == 0) {
							isAuthorized = true;
						}
						else {
							isAuthorized = false;
						}

						if (!isAuthorized) {
							LOGGER.info("Not authorized");
						}
						else {
							SettingsModel settings = new SettingsModel(getApplicationContext());
							try {
								// A RemoteException from either settings query lands in the catch
								// below and leaves any existing observers as they were.
								if (settings.backupFeatureAvailable() && !settings.enabled()) {
									// backup feature is available and backup is not enabled:
									// listen to contextual events
									registerAll();
								} else {
									// only schedule the contextual timer instead
									CommonUtil.scheduleContextualTimer(getApplicationContext(), Calendar
											.getInstance().getTimeInMillis()
											+ dmConfigModel.getConfig().getContextualInterval());
								}
							} catch (RemoteException ex) {
								LOGGER.error("SettingModel is not initialzed");

							}
						}
					} else if ("contextual_reminder_SERVICE_END".equalsIgnoreCase(intent
							.getAction())) {
						unregisterAll();
						stopSelf();
					}
				} else {
					// A null intent comes, for example, from onDMSuccess; if the reminder was
					// switched on, ContextualReminderTimeUp is started, and it sends START back to
					// this service.
					LOGGER.debug("intent or action is null");
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
							"contextual_reminder_on", false)) {
						LOGGER.debug("going to file CONTEXTUAL_REMINDER_TIME_UP");
						Intent contextualIntent = new Intent("contextual_reminder_time_up");
						contextualIntent.setClass(this, ContextualReminderTimeUp.class);
						startService(contextualIntent);
					}

				}
			} catch (Exception e) {
				// Any exception here, including one from the preference reads, is only logged, so
				// the service keeps running.
				LOGGER.error("Cannot register listers", e);
			}
			// The base class result decides how the system restarts the service after it is
			// killed.
			retVal = super.onStartCommand(intent, flag, startId);
		}
		
        return retVal;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        if (null != intent.getAction())
        {
            
        }

        return null;
    }

    @Override
    public void onDestroy() {
        LOGGER.debug("destory");
        super.onDestroy();

        // Checked before unregisterAll clears the fields: live observers mean the reminder was
        // active, so the flow is restarted through ContextualReminderTimeUp.
        if (null != contactObserver || null != smsObserver) {
            LOGGER.debug("revive service");

            Intent contextualIntent = new Intent(getApplicationContext(), ContextualReminderTimeUp.class);
            contextualIntent.setAction("contextual_reminder_time_up");
            getApplicationContext().startService(contextualIntent);
        }

        unregisterAll();
    }

    /**
     * Can be called when nothing is registered: the receiver is always disabled, and each observer
     * is unregistered only if it is set.
     */
    private void unregisterAll() {
        LOGGER.debug("unregister all");

        // unregister broadcast receiver
        ComponentName receiver = new ComponentName(getApplicationContext(), AppAddingReceiver.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        // DONT_KILL_APP keeps the app process running while the component state changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        if (null != contactObserver) {
            getContentResolver().unregisterContentObserver(contactObserver);
            contactObserver = null;
        }

        if (null != smsObserver) {
            getContentResolver().unregisterContentObserver(smsObserver);
            smsObserver = null;
        }
    }

    private void registerAll() {
        // Clearing first means a second START does not leave duplicate observers registered.
        unregisterAll();

        LOGGER.debug("register observers");
        // new Handler() binds to the calling thread's looper, so observer callbacks come back on
        // the thread that ran onStartCommand.
        contactObserver = new ContactObserver(new Handler(), getApplicationContext());
        getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, contactObserver);

        // start SMS observer
        smsObserver = new SMSObserver(new Handler(), getApplicationContext());
        getContentResolver().registerContentObserver(uriSms, true, smsObserver);

        // activate App added Receiver
        ComponentName receiver = new ComponentName(getApplicationContext(), AppAddingReceiver.class);
        PackageManager pm = getApplicationContext().getPackageManager();

        // AppAddingReceiver receives package-added broadcasts only while it is enabled here.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

	@Override
	public void onDMSuccess() {
		LOGGER.debug("DM configured");

		// Loads the model, then replays onStartCommand with no intent, so only the null-intent
		// branch runs and a START or END saved earlier takes effect through the preference.
		dmConfigModel = DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext());
		onStartCommand(null, 0, 0);
	}

	@Override
	public void onDMFailure(String reason) {
		// Nothing is retried; dmConfigModel stays null, and later starts keep logging the warning.
		LOGGER.error("DM configuration failed {} ", reason);

	}
}
