/*
 * Drives enabling backup. onCreate rejects a non-owner user or an inactive backup service with a
 * warning dialog; otherwise it makes sure DM configuration is available, directly or through
 * GetConfigTask, before onDMSuccess runs. onDMSuccess either shows a connection-type dialog or
 * records a ProvisioningStatus from the launch intent and starts ProvisioningBackupFlowActivity
 * for a result. On RESULT_OK, signalSuccessToIntentSource applies the stored goal and origin and
 * clears the status; any other result reports a back-out to the caller. Dialog callbacks and DM
 * failure all end the activity.
 */
package com.htc.backup.oobe;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.htc.backup.CommonUtil;
import com.htc.backup.R;
import com.htc.backup.provider.SettingsModel;
import com.htc.backup.provisioning.ProvisioningBackupFlowActivity;
import com.htc.backup.provisioning.ProvisioningStatus;
import com.htc.backup.provisioning.ProvisioningStatus.Goal;
import com.htc.backup.provisioning.ProvisioningStatus.Origin;
import com.htc.backup.provisioning.ProvisioningUtil;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.util.BIHelper;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.util.HtcCommonUtil.ThemeChangeObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnableHTCBackup extends Activity implements DMConfigurable, DialogFragmentResponseCallback {
    /**
     * Boolean extra in the provisioning flow's result data; when set, a cancel broadcast goes to
     * the backup reset activity.
     */
    private static final String RESET_PHONE = "ResetPhone";
    private static final Logger LOGGER = LoggerFactory
            .getLogger(EnableHTCBackup.class);
    /**
     * Key used both to read the reprovision reason from the launch intent and to forward it to the
     * provisioning flow.
     */
    private static final String INTENT_INTENSION = "Reprovision";
    // request code for the provisioning flow activity
    private static final int PROVISION_ACTION_REQUEST = 96;
    /**
     * Loaded in setProvisioningStatus and consumed by signalSuccessToIntentSource, which rebuilds
     * it if it is null after the activity was recreated.
     */
    private ProvisioningStatus status;
    private DialogFragment warningDialog;
    /**
     * Reprovision reason from the launch intent, such as "connection" or "storage"; null for a
     * plain launch.
     */
    private String reprovision = null;
    private GetConfigTask configTask = null;
    public ThemeChangeObserver themeChangeObserver;
    /**
     * Set by the theme observer and consumed in onResume, which then recreates the activity once.
     */
    boolean isThemeChanged = false;

    /**
     * A restart from the Dropbox notification keeps the status as loaded. Otherwise the origin
     * becomes SETTINGS and the goal follows IntentSource, e.g. "manager" gives BACKUP. An unknown
     * or missing source leaves the loaded goal unchanged, and "backupDelayed" also overrides the
     * origin to FINISHOPTIN.
     */
    private void setProvisioningStatus() {
        final Intent intent = getIntent();
        final String source = intent.getStringExtra("IntentSource");
        LOGGER.debug("provisioning request source: {}", source);

        status = new ProvisioningStatus(this);

        if (!isRestart(intent)) {
            status.setOrigin(ProvisioningStatus.Origin.SETTINGS);

            if ("settings".equals(source)) {
                status.setGoal(Goal.SCHEDULE);
            } else if ("manager".equals(source)) {
                status.setGoal(Goal.BACKUP);
            } else if ("actionable_error".equals(source)) {
                status.setGoal(Goal.SETUP);
            } else if ("backupDelayed".equals(source)) {
                // delayed optIn backup scenario
                status.setGoal(Goal.FINISHOPTIN);
                status.setOrigin(Origin.FINISHOPTIN);
            }
        }
    }

    /**
     * Starts the backup reset activity of another package through an explicit component; NEW_TASK
     * lets a non-activity context start it.
     */
    public static void showBackupReset(final Context context) {
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.htc.backupreset", "com.htc.backupreset.ui.BackupResetActivity"));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void signalSuccessToIntentSource() {
        if (status == null) {
            // Try to restore status if it is null
            LOGGER.debug("EnableHTCBackup activity could have got killed on screen rotation may be");
            status = new ProvisioningStatus(this);
        }

        LOGGER.debug("provisioning completed - {}", status);

        // Goal and origin are read before clear(), so the switches below act on the completed
        // request and not on the cleared status.
        final Goal goal = status.getGoal();
        final Origin origin = status.getOrigin();

        status.clear();

        switch (goal) {
        // SCHEDULE opts the user in and logs the OOBE checkbox event; BACKUP enables settings and
        // at once starts a user-requested backup; FINISHOPTIN opts in and cancels the pending
        // delayed opt-in.
        case SCHEDULE:
            // mark provisioning as successful
            SettingsModel.optUserIntoBackup(this);
            // Report Background Settings OOBE
            BIHelper.logEvent(getApplicationContext(), BIHelper.Event.checkbox_oobe.toString(),
                    Boolean.toString(true), OobeBase.EntryUI.SetupUI.name());
            break;
        case SETUP:
            // noop
            break;
        case BACKUP:
            SettingsModel.setEnabled(this, true);
            startBackup(this);
            break;
        case FINISHOPTIN:
            SettingsModel.optUserIntoBackup(this);
            CommonUtil.cancelDelayBackupOptIn(getApplicationContext());
            break;
        case NONE:
            // noop
            break;
        default:
            LOGGER.warn("Did not expect goal {}", goal);
            break;
        }

        // Only SETTINGS leads to a follow-up screen; any other origin except NONE, such as
        // FINISHOPTIN set for "backupDelayed", only logs a warning.
        switch (origin) {
        case NONE:
            break;
        case SETTINGS:
            showBackupReset(this);
            break;
        default:
            LOGGER.warn("Did not expect origin {}", origin);
            break;
        }
    }

    /**
     * Explicit service intent with action "backup"; the user_requested extra marks the backup as
     * started by the user.
     */
    public static void startBackup(Context c) {
        Intent backupService = new Intent("backup");
        backupService.putExtra("user_requested", true);
        backupService.setClassName("com.htc.backup", "com.htc.backup.BackupRestoreManager");
        c.startService(backupService);
    }

    /**
     * True only when launched from the notification built by DropboxInstallReceiver.
     */
    protected boolean isRestart(final Intent intent) {
        return intent.getBooleanExtra(DropboxInstallReceiver.EXTRA_RESTART_FROM_NOTIFICATION, false);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LOGGER.debug("EHB request code {} / result code {}", requestCode, resultCode);
        switch (requestCode) {
        case PROVISION_ACTION_REQUEST:
            // Any result other than RESULT_OK, including a cancel, is treated as the user backing
            // out.
            if (resultCode == RESULT_OK) {
                signalSuccessToIntentSource();
                finish();
            } else {
                // The caller sees RESULT_BACK_KEY rather than the child's own result code.
                setResult(OobeConstants.RESULT_BACK_KEY);
                // data is null when the child finished without setting a result intent, so it is
                // checked before the extra is read.
                if (data != null && data.getBooleanExtra(RESET_PHONE, false)) {
                    Intent i = new Intent();
                    i.setAction("com.htc.backupreset.CANCEL_BACKUP");
                    i.setComponent(new ComponentName("com.htc.backupreset",
                            "com.htc.backupreset.ui.BackupResetActivity"));
                    getApplicationContext().sendBroadcast(i);
                }
                BIHelper.logProgressEvent(getApplicationContext(), BIHelper.Event.enable_requested, "quit",
                        OobeBase.EntryUI.SetupUI.name(), EnableHTCBackup.class.getName(),
                        OobeConstants.getConstantName(requestCode));
                finish();
            }
            break;
        default:
            // Nothing now
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refreshes the common UI library's shared resource configuration to match the new
        // configuration.
        HtcCommonUtil.updateCommonResConfiguration(getApplicationContext());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback only raises a flag; the actual recreate is deferred to onResume.
        themeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {

            @Override
            public void onThemeChange(int theme) {
                isThemeChanged = true;
            }
        };
        // Registered for theme types 0 and 1, and unregistered for both in onDestroy.
        HtcCommonUtil.registerThemeChangeObserver(getApplicationContext(), 0, themeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(getApplicationContext(), 1, themeChangeObserver);

        HtcCommonUtil.initTheme(new ContextThemeWrapper(this.getApplicationContext(), R.style.Provisioning_AppTheme),
                1);

        final boolean isOwner = Utility.isOwner(getApplicationContext());
        final boolean isBackupActive = Utility.isBackupServiceActive(getApplicationContext());

        // The owner check comes first, so a non-owner sees the owner warning even when the backup
        // service is also inactive.
        if (!isOwner) {
            // The dialogs retain their instance, so on recreation the fragment manager restores
            // the existing one and no second dialog is shown.
            if (savedInstanceState == null) {
                warningDialog = new NotOwnerDialog(1);
                warningDialog.setRetainInstance(true);
                warningDialog.show(getFragmentManager(), "not_owner_warning"); // Show as modal view with only cancel button
            }
        } else if (!isBackupActive) {
            if (savedInstanceState == null) {
                warningDialog = new NoBackupServiceDialog(1);
                warningDialog.setRetainInstance(true);
                warningDialog.show(getFragmentManager(), "no_backup_service_warning"); // Show as modal view with only cancel button
            }
        } else {
            LOGGER.debug("Get config");
            // Create model and wait for configuration
            if (savedInstanceState == null) {
                // Configuration happens in all cases except during config change (model retained)
                try {
                    // checkAvailable throws IllegalStateException when the model is not configured
                    // yet. GetConfigTask then fetches it in the background and calls onDMSuccess
                    // or onDMFailure back on the UI thread; a recreated activity skips this
                    // entirely.
                    DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext()).checkAvailable();
                    onDMSuccess();
                } catch (IllegalStateException e) {
                    // Model not configured yet, lets get the remote...
                    LOGGER.debug("Currently not DM configured,  trigger it. ");
                    configTask = new GetConfigTask(getApplicationContext());
                    configTask.execute(this);
                }
            }
        }
    }

    @Override
    public void onDMFailure(String value) {
        LOGGER.error("DM failure {} ", value);
        this.finish();
    }

    @Override
    public void onDMSuccess() {
        LOGGER.debug("dm configured");
        // Read on every success, including one delivered later by GetConfigTask.
        reprovision = getIntent().getStringExtra(INTENT_INTENSION);

        if (reprovision != null) {
            LOGGER.debug("reprovisioning requested: {}", reprovision);
        } else {
            LOGGER.debug("No reprovisioning extra passed as intent. Must be launched or resumed baseless");
        }
        // When the device is already provisioned and no reason was given, success is signalled at
        // once. Execution then continues, so setProvisioningStatus runs again below, and with a
        // permanent HTC account the activity finishes.
        if (reprovision == null && ProvisioningUtil.isProvisioned(this)) {
            LOGGER.debug("We have a cloud account,  we must be provisioned");
            setProvisioningStatus();
            signalSuccessToIntentSource();
        }

        // The connection reason only shows ConnectionTypeDialog; the status is not set and the
        // flow is not started on this path.
        if ("connection".equals(reprovision)) {
            final DialogFragment dlg = new ConnectionTypeDialog();
            dlg.show(getFragmentManager(), "DIALOG_CONNECTION");
        } else {
            setProvisioningStatus();
            // The flow starts when storage reprovisioning is requested or when either the
            // permanent HTC account or provisioning is missing; e.g. a provisioned device without
            // a permanent HTC account still goes through the flow.
            if (("storage".equals(reprovision)) ||
                    !(OobeUtilities.hasPermHtcAccount(this) &&
                            ProvisioningUtil.isProvisioned(this))) {
                LOGGER.debug("Start for result");
                Intent testLogActivityIntent = new Intent(this, ProvisioningBackupFlowActivity.class);
                testLogActivityIntent.putExtra(INTENT_INTENSION, reprovision);

                // The result comes back in onActivityResult under PROVISION_ACTION_REQUEST.
                startActivityForResult(testLogActivityIntent, PROVISION_ACTION_REQUEST);
            } else {
                // Already provisioned, nothing to do
                LOGGER.warn("Launched from an unexpected source and we are already provisioned.");
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the two registrations in onCreate, so the observer does not outlive the
        // activity.
        HtcCommonUtil.unregisterThemeChangeObserver(0, themeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, themeChangeObserver);
    }

    /**
     * Any dialog closing ends the activity, whatever its tag.
     */
    @Override
    public void onDialogCancel(String tag) {
        LOGGER.debug("onDialogCancel:: " + tag);
        finish();
    }

    @Override
    public void onDialogDismiss(String tag) {
        LOGGER.debug("onDialogDismiss:: " + tag);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isThemeChanged) {
            // Posting to the next animation frame defers recreate until onResume has returned;
            // clearing the flag keeps it to one recreate per theme change.
            getWindow().getDecorView().postOnAnimation(new Runnable() {

                @Override
                public void run() {
                    recreate();

                }
            });
            isThemeChanged = false;
        }
    }

    @Override
    public String returnCallingActivityIntension(){
	return null;
    }
}
