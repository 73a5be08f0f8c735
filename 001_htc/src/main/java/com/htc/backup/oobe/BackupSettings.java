/*
 * Shows the backup opt-in screen: a checkbox, a description of where backups go, and counts of
 * apps, accounts, contacts and messages. onCreate first blocks a non-owner user or an inactive
 * backup service with a retained warning dialog. Otherwise it waits for the DM configuration,
 * which is either already available or requested through GetConfigTask with this activity as its
 * DMConfigurable callback. onDMSuccess builds the checkbox state in EnableScheduleBackupObject and
 * starts PromotionContentAysncTask to fill in the counts. doNext then disables backup, opts in at
 * once through continueFlow, or launches ProvisioningBackupFlowActivity, whose result also leads
 * to continueFlow. The shared ProvisioningStatus records origin and goal, so continueFlow knows
 * whether to opt the user in and where to send them afterwards.
 */
package com.htc.backup.oobe;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.backup.CommonUtil;
import com.htc.backup.provider.SettingsModel;
import com.htc.backup.provisioning.ProvisioningBackupFlowActivity;
import com.htc.backup.provisioning.ProvisioningStatus;
import com.htc.backup.provisioning.ProvisioningUtil;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.HtcCheckBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupSettings extends OobeBase implements DMConfigurable, DialogFragmentResponseCallback {
    static final Logger LOGGER = LoggerFactory.getLogger(BackupSettings.class);

    /**
     * Boolean intent extra; when true, the checkbox starts checked whatever the stored user choice
     * is (see getDefaultValueForBackupEnableCheckBox).
     */
    public static final String EXTRA_DEFAULT_ON = "default_backup_on";

    /**
     * Retained dialog shown in place of the normal flow when the user is not the owner or the
     * backup service is inactive.
     */
    private DialogFragment warningDialog;
    HtcCheckBox backupCheckBox1;
    private TextView backupCheckboxSecondary;
    private LinearLayout backupPromotionalContent;
    private TableRow appsRow;
    private TextView appsCount;
    private TextView socialAccountsCount;
    private TextView contactsCount;
    private TextView mailAccountsCount;
    private TextView textMessagesCount;
    private LinearLayout storageProviderLayout;

    /**
     * Logical checkbox state, null until onDMSuccess runs; the click listener, doNext,
     * onSaveInstanceState and onRestoreInstanceState all check for null before using it.
     */
    EnableScheduleBackupObject backupEnabledStateObj;
    /**
     * Origin and goal of this opt-in, filled by setProvisioningStatus during onCreate and read,
     * then cleared, by continueFlow.
     */
    ProvisioningStatus status;

    /**
     * Created only when the DM config is not yet available during onCreate.
     */
    private GetConfigTask configTask = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        LOGGER.warn("BackupSettings onCreate");
        super.onCreate(savedInstanceState, 1, 4);

        // The entry point is resolved before anything else, because getEntry() selects the dialog
        // variant below and is logged with every BI event.
        findEntry(getIntent());
        setTitleText(R.string.provisioning_backupsettings_subtitle);
        setSubContentView(R.layout.backup_settings_v3_gingerbread);
        setProvisioningStatus();
        
        backupPromotionalContent = (LinearLayout) findViewById(R.id.backup_promotion_content);
        appsRow = (TableRow) findViewById(R.id.promotion_item_installed_apps_row);
        appsCount = (TextView) findViewById(R.id.promotion_item_num_installed_apps);
        socialAccountsCount = (TextView) findViewById(R.id.promotion_item_num_social_accounts);
        contactsCount = (TextView) findViewById(R.id.promotion_item_num_contacts);
        mailAccountsCount = (TextView) findViewById(R.id.promotion_item_num_mail_accounts);
        textMessagesCount = (TextView) findViewById(R.id.promotion_item_num_text_messages);
        storageProviderLayout = (LinearLayout) findViewById(R.id.storage_info);
        ((TextView) findViewById(R.id.storage_info_description)).setText(R.string.provisioning_backupsettings_migratestorage_info);
        backupCheckBox1 = (HtcCheckBox) findViewById(R.id.backup_enabled_checkbox_1);
        backupCheckboxSecondary = (TextView) findViewById(R.id.backup_enabled_checkbox_secondary);

        // The checks run in order: a non-owner gets only the not-owner dialog even if the service
        // is also inactive, and the DM config is touched only when both checks pass.
        boolean isOwner = Utility.isOwner(getApplicationContext());
        boolean isBackupActive = Utility.isBackupServiceActive(getApplicationContext());

        if (!isOwner) {
            // Dialog argument 2 is used for OOBE and SetupWizard entries and 1 for every other
            // entry; the same rule applies to the no-service dialog.
            if (getEntry() == OobeBase.EntryUI.OOBE || getEntry() == OobeBase.EntryUI.SetupWizard) {
                warningDialog = new NotOwnerDialog(2);
            } else {
                warningDialog = new NotOwnerDialog(1);
            }
            warningDialog.setRetainInstance(true);
            // The tag lookup keeps a second copy from being shown when the activity is recreated
            // and the retained fragment is already attached.
            if (getFragmentManager().findFragmentByTag("not_owner_warning") == null) warningDialog.show(getFragmentManager(), "not_owner_warning");
        } else if (!isBackupActive) {
            if (getEntry() == OobeBase.EntryUI.OOBE || getEntry() == OobeBase.EntryUI.SetupWizard) {
                warningDialog = new NoBackupServiceDialog(2);
            } else {
                warningDialog = new NoBackupServiceDialog(1);
            }
            warningDialog.setRetainInstance(true);
            if (getFragmentManager().findFragmentByTag("no_backup_service_warning") == null) warningDialog.show(getFragmentManager(), "no_backup_service_warning");
        } else {
            LOGGER.debug("Get config");
            try {
                // checkAvailable reports a missing config by throwing IllegalStateException, which
                // selects the asynchronous path in the catch block.
                DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext()).checkAvailable();
                onDMSuccess();
            } catch (final IllegalStateException ex) {
                LOGGER.debug("Currently not DM configured,  trigger it. ");
                // Until onDMSuccess runs on this path, backupEnabledStateObj stays null, so taps
                // on Next do nothing.
                configTask = new GetConfigTask(getApplicationContext());
                configTask.execute(this);
            }

            LOGGER.info("on create done for backupsettings");
        }
    }

    @Override
    public void onDMSuccess() {
        LOGGER.debug("DM success");
        TextView storage1 = (TextView) findViewById(R.id.backup_enabled_checkbox_secondary);
        // Description choice, traced: with a storage selected, APK backup enabled gives cpm and
        // disabled gives direct; with no storage selected, China gives direct and everywhere else
        // gives cpm.
        if (StorageFactory.storageSelected(getApplicationContext())) {
            if (DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext()).getConfig().isApkBackupEnabled()) {
                storage1.setText(R.string.backup_description_cpm);
            } else {
                storage1.setText(R.string.backup_description_direct);
            }
        } else {
            if (StorageFactory.isChina(getApplicationContext())) {
                storage1.setText(R.string.backup_description_direct);
            } else {
                storage1.setText(R.string.backup_description_cpm);
            }
        }
        // The state object and the view get the same default, so they agree before the first tap.
        backupEnabledStateObj = new EnableScheduleBackupObject(this, getDefaultValueForBackupEnableCheckBox());
        backupCheckBox1.setChecked(getDefaultValueForBackupEnableCheckBox());
        backupCheckBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backupEnabledStateObj != null) {
                    // The state object holds the real value: the flipped value is written back to
                    // the view instead of being read from it.
                    boolean enabled = backupEnabledStateObj.flipStateForBackupEnableCheckBox();
                    backupCheckBox1.setChecked(backupEnabledStateObj.isbackupEnabledCheckBoxChecked);
                    BIHelper.logEvent(getApplicationContext(), BIHelper.Event.checkbox_oobe.toString(), Boolean.toString(enabled), getEntry().name());
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("opt in checkbox toggled: {}", enabled);
                } else {
                    LOGGER.debug("tapped on storage provider display. But backupEnabledStateObj is null. That is onDMSuccess() is not yet called.");
                }
            }
        });
        // Passing null first shows dashes and makes both sections visible at once; the async task
        // later overwrites the dashes with real counts.
        setContentForBackupPromotion(null);
        new PromotionContentAysncTask(this).execute();
        // Runs the onNewIntent logic on the launch intent too, so the notification cancel and the
        // restart redirect also apply on first start, now that the state exists.
        onNewIntent(getIntent());//trigger redirect logic
    }

    @Override
    public void onDMFailure(String msg) {
        LOGGER.error("DM configuration failed {} ", msg);
        // The screen is populated only through onDMSuccess, so on failure it simply closes.
        finish();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        LOGGER.info("backupsetting onNewIntent");
        // Only intents that carry an action trigger the notification cancel; the result of
        // AppModel.get is discarded.
        if (intent.getAction() != null) {
            AppModel.get(getApplicationContext());
            CommonUtil.cancelNotifcationIfNeeded(getApplicationContext(), intent);
        }

        // A restart skips the opt-in choice and returns straight to the provisioner.
        if (isRestart(intent)) {// restart
            startProvisioner();
        }
    }

    void setProvisioningStatus() {
        status = new ProvisioningStatus(this);

        // On a restart the fresh ProvisioningStatus is left as constructed. Otherwise a non-OOBE
        // intent with contextual_reminder_backup_signup=true gives origin CONTEXTUAL, any other
        // non-OOBE entry gives LAUNCHER and OOBE gives OOBE, and the goal is SCHEDULE in all three
        // cases.
        if (isRestart(getIntent())) {
            // no activity passing data to us
        } else {//into workflow
            if (isNonOobe()) {
                if (getIntent().getBooleanExtra("contextual_reminder_backup_signup", false)) {
                    status.setOrigin(ProvisioningStatus.Origin.CONTEXTUAL);
                } else {
                    status.setOrigin(ProvisioningStatus.Origin.LAUNCHER);
                }
            } else {//OOBE
                status.setOrigin(ProvisioningStatus.Origin.OOBE);

            }
            status.setGoal(ProvisioningStatus.Goal.SCHEDULE);
        }
    }

    /**
     * Precondition: onDMSuccess has run, otherwise backupEnabledStateObj is null.
     */
    private boolean isChecked() {
        return backupEnabledStateObj.isBackupEnabledCheckBoxChecked();
    }

    /**
     * Replaces the counts with dashes. The apps count is left alone when availableApp is true,
     * which the China layout passes because it hides the apps row.
     */
    private void hideCountInfo(boolean availableApp) {
        if (! availableApp) {
            appsCount.setText("-");
        }
        socialAccountsCount.setText("-");
        contactsCount.setText("-");
        mailAccountsCount.setText("-");
        textMessagesCount.setText("-");
    }

    /*
     * Collects the counts shown in the promotion content.
     */
    final PromotionContent getContentForBackupPromotion(final Context context) {
        // Runs on the AsyncTask's background thread; it only queries through CommonUtil and
        // touches no views.
        LOGGER.debug("Collecting statistics for promotion content");
        PromotionContent obj = new PromotionContent(this);
        obj.phoneContacts = CommonUtil.getContactsCount(context);
        obj.conversations = CommonUtil.getConversationsCount(context);
        obj.accountsOnDevice = CommonUtil.getAccountsCount(context);
        obj.installedApps = CommonUtil.getAppsCount(context);
        return obj;
    }

    final void setContentForBackupPromotion(final PromotionContent obj) {
        LOGGER.debug("setting promotion content onPostExecute");
        // The China layout hides the apps row and forces the direct description. Elsewhere the
        // apps count is shown and the description chosen in onDMSuccess is kept.
        if (StorageFactory.isChina(getApplicationContext())) {
            appsRow.setVisibility(View.GONE);
            
            if (obj != null) {
                // accountsOnDevice needs at least two entries: index 0 feeds the social-account
                // count and index 1 the mail-account count.
                socialAccountsCount.setText(Integer.toString(obj.accountsOnDevice[0]));
                contactsCount.setText(Integer.toString(obj.phoneContacts));
                mailAccountsCount.setText(Integer.toString(obj.accountsOnDevice[1]));
                textMessagesCount.setText(Integer.toString(obj.conversations));
                backupCheckboxSecondary.setText(R.string.backup_description_direct);
            } else {
                hideCountInfo(true);
            }
        } else {
            if (obj != null) {
                appsCount.setText(Integer.toString(obj.installedApps));
                socialAccountsCount.setText(Integer.toString(obj.accountsOnDevice[0]));
                contactsCount.setText(Integer.toString(obj.phoneContacts));
                mailAccountsCount.setText(Integer.toString(obj.accountsOnDevice[1]));
                textMessagesCount.setText(Integer.toString(obj.conversations));
                // The description stays as onDMSuccess, which starts this task, chose it.
            } else {
                hideCountInfo(false);
            }
        }
        
        // Both sections become visible on the first (null) call, so the user sees dashes instead
        // of an empty area while the counts load.
        backupPromotionalContent.setVisibility(View.VISIBLE);
        storageProviderLayout.setVisibility(View.VISIBLE);
        
        // A signed-in care account forces the box checked on both calls, overriding the default
        // computed in onDMSuccess.
        if (CommonUtil.isCareAccountSignedIn(getApplicationContext())) {
            backupEnabledStateObj.setBackupEnabledCheckBoxChecked(true);
            backupCheckBox1.setChecked(true);
        }
    }

    @Override
    public void doBack(View v) {
        // Reports OobeConstants.RESULT_BACK_KEY instead of RESULT_OK and logs the step as a quit.
        setResult(OobeConstants.RESULT_BACK_KEY);
        BIHelper.logProgressEvent(getApplicationContext(), BIHelper.Event.enable_requested, "quit", getEntry().name(), BackupSettings.class.getName(), "back");
        finish();
    }

    @Override
    public void doNext(View v) {
        // Ignored until onDMSuccess has created the checkbox state.
        if (backupEnabledStateObj == null) {
            return;
        }
        // Checked path, in order: a pending legacy restore defers the opt-in. With a care account,
        // the flow continues directly only if the device is provisioned and its storage account
        // matches care, and otherwise provisions. Without one, a provisioned device with a
        // permanent HTC account continues directly and every other case provisions.
        if (isChecked()) {
            if (ManifestManager.hasTemporaryAccountForRestore()) {
                LOGGER.info("Legacy restore is in progress, delay provisioning");
                // No setResult is made before finish, so the caller gets the activity's default
                // canceled result.
                CommonUtil.scheduleDelayBackupOptIn(this);
                finish();
            } else if (CommonUtil.isCareAccountSignedIn(getApplicationContext())) { // Care ID:
                if (ProvisioningUtil.isProvisioned(getApplicationContext()) && CommonUtil.isStorageAccountMatchingCare(getApplicationContext())) {
                    continueFlow();
                } else {
                    // The selected storage is reset only when the intent carries
                    // ProgressBarNumber, and in China it is then set to VDISK; other launches keep
                    // their current selection.
                    if (getIntent().hasExtra("ProgressBarNumber")) {
                        StorageFactory.setUserSelectedStorage(getApplicationContext(), null);
                        if (StorageFactory.isChina(getApplicationContext())) {
                            LOGGER.debug("setup wizard or oobe, clearup for VDISK");
                            StorageFactory.setUserSelectedStorage(getApplicationContext(), StorageFactory.StorageSolution.VDISK);
                        } else {
                            LOGGER.debug("non-china, do not force storage selection");
                        }
                    }
                    LOGGER.debug("doNext - schedule care account as cloud storage");
                    startProvisioner();
                }
            } else { // Htc Account or without any account
                if (ProvisioningUtil.isProvisioned(getApplicationContext())) {
                    if (OobeUtilities.hasPermHtcAccount(getApplicationContext())) {
                        continueFlow();
                    } else {
                        StorageFactory.setUserSelectedStorage(getApplicationContext(), null);
                        LOGGER.debug("doNext - scheduled box is checked");
                        startProvisioner();
                    }
                } else {
                    LOGGER.debug("doNext - scheduled box is checked");
                    // The selected storage is cleared only while OOBE is not yet completed.
                    if (!completedOobe()) {
                        StorageFactory.setUserSelectedStorage(getApplicationContext(), null);
                    }
                    startProvisioner();
                }
            }
        } else {
            LOGGER.debug("doNext - scheduled box is NOT checked");
            // Declining disables backup but still finishes with RESULT_OK, so the caller sees this
            // step as done.
            SettingsModel.setEnabled(this, false);
            BIHelper.logEvent(getApplicationContext(), BIHelper.Event.enable_requested.toString(), Boolean.FALSE.toString(), getEntry().name());
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public String returnCallingActivityIntension() {
        return null;
    }

    @Override
    public void onDialogDismiss(final String msg) {
        LOGGER.debug("onDialogDismiss:: " + msg);

        if (msg == "notOwnerCancel") {
            doBack(null);
        } else {
            finish();
        }
    }

    @Override
    public void onDialogCancel(final String msg) {
        LOGGER.debug("onDialogCancel:: " + msg);
        finish();
    }

    @Override
    protected void onResume() {
        LOGGER.warn("BackupSettings onResume");
        super.onResume();

        // The entry point is read again from getIntent() on each resume.
        findEntry(getIntent());
    }

    private void startProvisioner() {
        Intent intent = new Intent(this, ProvisioningBackupFlowActivity.class);
        
        // forward the progress bar number
        Intent lastIntent = getIntent();
    	// Progress extras are forwarded only when present; the 0 defaults are never used because
    	// hasExtra is checked first.
    	if (lastIntent.hasExtra("ProgressBarNumber")) {
    		intent.putExtra("ProgressBarNumber", lastIntent.getIntExtra("ProgressBarNumber", 0));
    	}
    	// forward the progress bar max number
    	if (lastIntent.hasExtra("ProgressBarMaxNumber")) {
    		intent.putExtra("ProgressBarMaxNumber", lastIntent.getIntExtra("ProgressBarMaxNumber", 0));
    	}
        
        // The result comes back in onActivityResult under PROVISIONER_REQ.
        startActivityForResult(intent, OobeConstants.PROVISIONER_REQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOGGER.debug("BS request code {} / result code {}", requestCode, resultCode);
        switch (requestCode) {
        case OobeConstants.PROVISIONER_REQ:
            // A failed or canceled provisioning leaves this screen open; only the CONTEXTUAL
            // origin shows a failure toast.
            if (resultCode != RESULT_OK) {
                BIHelper.logProgressEvent(getApplicationContext(), BIHelper.Event.enable_requested, "quit", getEntry().name(), BackupSettings.class.getName(), OobeConstants.getConstantName(requestCode));
                if (status.getOrigin()==ProvisioningStatus.Origin.CONTEXTUAL) {
                    showToast(false);
                }
                return;
            }
            continueFlow();
            break;
            
        case OobeConstants.CLOUD_STORAGE_PICKER_REQ: 
            // Returning from the storage picker with OK runs doNext again, but only if the box is
            // still checked.
            if (resultCode == RESULT_OK && isChecked()) {
                doNext(null);
            }
            break;
            
        default:
            break;
        }
    }

    private void continueFlow() {
        LOGGER.debug("continuing - {}", status);
        // Goal and origin are copied before status.clear(), so the switches below use the values
        // as they were.
        ProvisioningStatus.Goal goal = status.getGoal();
        ProvisioningStatus.Origin origin=status.getOrigin();
        status.clear();
 
        switch (goal) {
            case NONE:
                break;
            case SCHEDULE:
                // SCHEDULE opts the user in and logs the same checkbox_oobe event as a checkbox
                // tap, with the value true.
                SettingsModel.optUserIntoBackup(this);
                BIHelper.logEvent(getApplicationContext(), BIHelper.Event.checkbox_oobe.toString(), Boolean.toString(true), getEntry().name());
                break;
            default:
                LOGGER.warn("Did not expect goal " + goal);
                break;
        }
        
        switch (origin) {
            case NONE:
            case OOBE:
                break;
            case SETTINGS:
            case CONTEXTUAL:
                showToast(true);
                break;
            case LAUNCHER:
                LOGGER.debug("jumping to Backup & Reset settings screen");
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // commit() writes synchronously, so the comeFromLauncher flag is stored before the
                // Backup & Reset screen opens.
                pref.edit().putBoolean("comeFromLauncher", true).commit();
                EnableHTCBackup.showBackupReset(this);
                break;
            default:
                LOGGER.warn("Did not expect origin " + origin);
                break;
        }
        
        // Every goal and origin ends here with RESULT_OK and finish, including unexpected ones.
        setResult(RESULT_OK);
        finish();
    }
    
    private void showToast(boolean success) {
        Toast toast = null;
        // success picks the enabled or the failed message; both are long toasts placed at the
        // bottom.
        if (success) {
            toast = Toast.makeText(getApplicationContext(),R.string.backup_enable_successfully, Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(getApplicationContext(),R.string.backup_enable_failed, Toast.LENGTH_LONG);
        }
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    // Initial checkbox state: on when requested by the intent, otherwise the
    // stored user choice if one exists
    boolean getDefaultValueForBackupEnableCheckBox() {
        // Example: default_backup_on=true gives true. Without that extra and with no
        // isBackupScheduledUserEnabled preference, the result is false. When the preference
        // exists, the value comes from CommonUtil.getCurrentValueForBackupEnableCheckBox.
        boolean checkedFlag = getIntent().getBooleanExtra(EXTRA_DEFAULT_ON, false);
        if (checkedFlag)
            checkedFlag = true;
        else {
            AppModel model = AppModel.get(this);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (preferences.contains("isBackupScheduledUserEnabled")) {
                checkedFlag = CommonUtil.getCurrentValueForBackupEnableCheckBox(model, getApplicationContext());
            }
        }
        return checkedFlag;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once onDMSuccess has created state to keep.
        if (backupEnabledStateObj != null) {
            outState.putBoolean("enabled_backup_saved_state", backupEnabledStateObj.isbackupEnabledCheckBoxChecked);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored only when the DM config is available and the state object already exists;
        // otherwise the saved choice is dropped and the default set in onDMSuccess stands.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            if (DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext()).isAvailable()) {
                boolean checkedFlag = savedInstanceState.getBoolean("enabled_backup_saved_state");
                if (backupEnabledStateObj != null) {
                    backupEnabledStateObj.setBackupEnabledCheckBoxChecked(checkedFlag);
                    backupCheckBox1.setChecked(backupEnabledStateObj.isbackupEnabledCheckBoxChecked);
                }
            }
        }
    }
}
