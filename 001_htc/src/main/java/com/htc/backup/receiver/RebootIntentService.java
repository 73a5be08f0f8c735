/*
 * Runs on a worker thread after ClearEngineStatusReceiver forwards a boot-related broadcast with
 * its action in "originAction". First it makes the "provisioned" flag in "brm" agree with the
 * settings provider. On a full boot or a quick boot it then re-shows the promotion and delayed
 * opt-in notifications, restarts the promotion timer when setup has run and promotion is still
 * allowed, and refreshes the contextual reminder. A quick boot also re-enables the network
 * listener so an interrupted app restore can resume. Every other origin resets "currentState" to
 * "ready" and clears the restore cancel and pause flags.
 */
package com.htc.backup.receiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.htc.backup.AutoBackupNotificationScheduler;
import com.htc.backup.CommonUtil;
import com.htc.backup.device.NetworkStatusListener;
import com.htc.backup.notifications.contextual.ContextualReminderActionsIntentService;
import com.htc.backup.provider.SettingsModel;
import com.htc.backup.task.restore.RestoreWorkflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RebootIntentService extends IntentService{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RebootIntentService.class);
    
    /**
     * The action ClearEngineStatusReceiver sends. Intents with any other action do nothing.
     */
    public static final String INTENT_ACTION_REBOOT_TIGGER = "com.htc.backup.reboot.tigger";
    
    /**
     * Action that makes AutoBackupNotificationScheduler restart the promotion timer after a
     * restart.
     */
    private static final String INTENT_ACTION_ON_REBOOT_AUTOBACKUP_NOTIFICATION_TIMER = "com.htc.backup.onRebootAutoBackupNotificationTimer";
    
    /**
     * The system needs a no-argument constructor to create the service. The name labels the worker
     * thread.
     */
    public RebootIntentService() {
        super("RebootIntentService");
    }
    
    public RebootIntentService(String name) {
        super(name);
    }
    
    /**
     * Asks ContextualReminderActionsIntentService to refresh its reminder notification.
     */
    private void startServiceToUpdateReminder(Context context) {
        LOGGER.debug("start service");
        Intent intent = new Intent(context, ContextualReminderActionsIntentService.class);
        intent.setAction("contextual_reminder_notification_UPDATE");
        context.startService(intent);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (intent != null && INTENT_ACTION_REBOOT_TIGGER.equals(action)) {
            final String originAction = intent.getStringExtra("originAction");
            
            final SharedPreferences prefsForBrm = getSharedPreferences("brm", Context.MODE_PRIVATE);
            // Defaults to false, so a device never provisioned skips the reconciliation below.
            final boolean provisioned =  prefsForBrm.getBoolean("provisioned", false);
            boolean provisionedInProvider = false;
            final SettingsModel model = new SettingsModel(this);
            // Example: pref true and provider enabled() true sets neverShowPromoNotification. Pref
            // true with the provider false, or a RemoteException that leaves it false, resets the
            // pref to false.
            if(provisioned) {
                try {
                    provisionedInProvider = model.enabled();
                } catch(RemoteException re) {
                    LOGGER.error("cannot init settings model, blame DM?", re);
                }
                
                //keep the "provisioned" flag in shared pref consistent with the provider:
                //if the provider is not enabled, reset the shared pref flag to false
                if(provisionedInProvider) {
                    LOGGER.debug("Device got rebooted but backup ia already provisioned: "+provisioned);
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("neverShowPromoNotification", true)
                    .commit();
                } else {
                    LOGGER.debug("provision state is inconsistant between shared pref and provider: {} vs{}" + provisioned, provisionedInProvider);
                    prefsForBrm.edit().putBoolean("provisioned", false).commit();
                }
            }
            
            // Full-boot handling. Because the quick-boot test below fails for this origin, the
            // reset in its else branch also runs afterwards.
            if(Intent.ACTION_BOOT_COMPLETED.equals(originAction)) {
                
                //Handling AutoBackupPromoNotification
                boolean isPromotionNotificationOn= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("promoNotificationIsOn", false);
                if(isPromotionNotificationOn) {
                    LOGGER.debug("Device got deep-rebooted and autobackup promotion notification was present earlier - so retrigger notification");
                    CommonUtil.showBackupPromotionNotification(this);
                }
                
                if(CommonUtil.isProvisioningDelayed(this)) {
                    LOGGER.debug("Device got quick-rebooted, trigger backup delay optin");
                    CommonUtil.showDelayBackupOptinNowNotification(this);
                }
                
                // Restarts the timer only if setup_wizard_has_run is non-zero and
                // neverShowPromoNotification is unset. Devices found provisioned above therefore
                // never restart it.
                if((Settings.System.getInt(getContentResolver(), "setup_wizard_has_run", 0) != 0) && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("neverShowPromoNotification", false)) {
                    LOGGER.debug("Oobe is completed and device got deep-rebooted, re-starting promotion notification timer again");
                    startService( new Intent(INTENT_ACTION_ON_REBOOT_AUTOBACKUP_NOTIFICATION_TIMER)
                    .setClass(this, AutoBackupNotificationScheduler.class));                
                }                
                startServiceToUpdateReminder(this);
            }
            
            // Quick-boot handling, for either the platform or the HTC action.
            if ("android.intent.action.QUICKBOOT_POWERON".equals(originAction)
                    || "com.htc.intent.action.QUICKBOOT_POWERON".equals(originAction)) {
                // Only the AllApps and Prism restore steps turn on NetworkStatusListener to resume
                // the restore.
                final String brmState = RestoreWorkflow.getCurrentRestoreStep(this);
                if (brmState.equals(RestoreWorkflow.RestoreStep.AllApps.name())
                        || brmState.equals(RestoreWorkflow.RestoreStep.Prism.name())) {
                    LOGGER.debug("current step {}, enabling nextworkstatus to resume app restore", brmState, intent);
                    NetworkStatusListener.enable(this);
                }
                
                // Unlike a full boot, a quick boot also starts the delay opt-in scheduler before
                // showing the notification.
                if(CommonUtil.isProvisioningDelayed(this)) {
                    LOGGER.debug("Device got quick-rebooted, trigger backup delay optin");
                    startService( new Intent("com.htc.backup.delayBackupOptIn")
                            .setClass(this, AutoBackupNotificationScheduler.class));
                    CommonUtil.showDelayBackupOptinNowNotification(this);
                }
                
                //Handling AutoBackupPromotion Notification
                boolean isPromotionNotificationOn= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("promoNotificationIsOn", false);
                if(isPromotionNotificationOn) {
                    LOGGER.debug("Device got quick-rebooted and autobackup promotion notification was present earlier - so retrigger notification");
                    CommonUtil.showBackupPromotionNotification(this);
                }
                
                startServiceToUpdateReminder(this);
                
                if((Settings.System.getInt(getContentResolver(), "setup_wizard_has_run", 0) != 0) && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("neverShowPromoNotification", false)) {
                    LOGGER.debug("OOBE is completed and device got quick-rebooted, re-starting promotion notification timer again");
                    startService( new Intent(INTENT_ACTION_ON_REBOOT_AUTOBACKUP_NOTIFICATION_TIMER)
                    .setClass(this, AutoBackupNotificationScheduler.class));                
                }
                
            } else {
                // Reached for every origin except quick boot: a full boot, a dismissed restore
                // notification, or a missing extra.
                LOGGER.debug("cannot resume, reset state to ready");

                // reset states
                prefsForBrm.edit()
                        .putString("currentState", "ready").commit();

                // reset restore pause and cancel
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean("restoreCancel", false)
                        .commit();
                // Each flag is written in its own edit and committed synchronously.
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean("restorePaused", false)
                        .commit();
            }

        }    
    }
}
