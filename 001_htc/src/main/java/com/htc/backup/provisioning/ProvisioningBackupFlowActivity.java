/*
 * Drives the backup step of setup through a small state machine held in currentProvisioningState.
 * Each step sets the next state and calls doProvisioningAction, which either moves on at once or
 * hands off to a presenter, the cloud account picker or a lifecycle callback. The four presenters
 * are built in onCreate and report back through the view interfaces this activity implements:
 * success callbacks move to COMPLETE and failure callbacks to FAILED. onResume re-runs the current
 * state, so a step that opens another screen continues when the user returns. The flow ends with
 * finish(), returning RESULT_OK on completion, or OobeConstants.RESULT_BACK_KEY on failure or
 * back.
 */
package com.htc.backup.provisioning;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.htc.backup.CommonUtil;
import com.htc.backup.R;
import com.htc.backup.notifications.contextual.ContextualReminderScheduler;
import com.htc.backup.oobe.OobeBase;
import com.htc.backup.oobe.OobeConstants;
import com.htc.backup.oobe.OobeUtilities;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.cs.backup.util.BIHelper;
import com.htc.lib1.cc.app.HtcProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is called during OOBE backup flow.
 * 1. it starts the cloud account picker to select an existing cloud account
 * 2. add HTC account to the the Android device.
 * 3. authorize the access of the selected cloud storage.
 */
public class ProvisioningBackupFlowActivity
        extends OobeBase
        implements
        IDropboxAccountProvisioningView,
        IGoogleAccountProvisioningView,
        IHTCAccountProvisioningView,
        IWeiboAccountProvisioningView {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProvisioningBackupFlowActivity.class);
    /**
     * Value of the "Reprovision" intent extra that makes START go straight to the cloud account
     * picker.
     */
    private static final String REPROVISION_STORAGE = "storage";
    private GoogleAccountProvisioningPresenter gapp;
    private HTCAccountProvisioningPresenter htcAccountProvisioningPresenter;
    /**
     * Current step of the flow; it is written only through setProvisioningState and read on every
     * doProvisioningAction pass.
     */
    private ProvisioningState currentProvisioningState;
    /**
     * At most one progress dialog exists at a time; null means none is showing.
     */
    private Dialog waitDialog;
    private DropboxAccountProvisioningPresenter dapp;
    private WeiboAccountProvisioningPresenter wapp;

    /**
     * ask the BackupRestoreManager service for the last successful backup.
     */
    private void checkLastbackup() {
        // The service is addressed by explicit component; this activity does not read any result
        // from it.
        Intent intent = new Intent("getLastSuccessfullBackup");
        intent.setClassName("com.htc.backup", "com.htc.backup.BackupRestoreManager");
        startService(intent);
    }

    private void onProvisionComplete() {

        // Logs whether an account of type com.htc.cs exists and which storage ended up active,
        // each tagged with the entry point from getEntry().
        BIHelper.logEvent(this,
                BIHelper.Event.htc_account.toString(),
                Boolean.toString(OobeUtilities.hasAccount(this, "com.htc.cs")),
                getEntry().name());

        StorageSolution sel = StorageFactory.activeStorage(this);
        BIHelper.logEvent(this,
                BIHelper.Event.cloud_account.toString(),
                sel.name(),
                getEntry().name());

        checkLastbackup();
        // whenever Cloud account is provisioned. Clear the Delay OOBE notification
        CommonUtil.clearDelayBackupOptInNotification(this);
        // if provision succeed clear the contextual notification
        ContextualReminderScheduler.clearContextualReminderNotification(this);
        // RESULT_OK tells the launching screen that provisioning finished.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shared exit for the FAILED and BACK_KEY states: it logs the given progress and reason, then
     * returns RESULT_BACK_KEY in both cases.
     */
    private void onProvisionNotComplete(String progress, String reason) {
        /*
         * if user doing reprovision but didn't provision cloud account 
         * Delay OOBE notification will not be removed
         * also not remove the contextual notification
         */

        BIHelper.logProgressEvent(getApplicationContext(),
                BIHelper.Event.provisioning,
                progress,
                getEntry().name(),
                ProvisioningBackupFlowActivity.class.getName(),
                reason);
        setResult(OobeConstants.RESULT_BACK_KEY);
        finish();
    }

    /**
     * start Google account provisioning sequence by looking up the HTC account name.
     */
    private void provisionGoogleDrive() {
        // This is only the first link of the Google chain: onGetHTCAccountNameSuccess authorizes
        // the returned name, and onGetHTCAccountNameFailure falls back to the Google accounts on
        // the device.
        htcAccountProvisioningPresenter.getHTCAccountName(this);
    }

    private void removeWaitDialog() {
        // Nulling the field lets showWaitDialog create a fresh dialog later, for example after
        // onPause removed it and onResume re-enters the flow.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    private void showWaitDialog() {
        // The guard stops repeated START and INPROGRESS passes from stacking one dialog on
        // another.
        if (waitDialog == null) {
            waitDialog = HtcProgressDialog.show(this, null, getString(R.string.loading));
        }
    }

    private void startCloudAccountPicker() {
        Intent intent = new Intent(this, CloudAccountPickerActivity.class);
        Intent queryIntent = getIntent();
        // Progress extras are copied only when present, so the picker never receives a 0 that the
        // caller did not send.
        if (queryIntent.hasExtra("ProgressBarNumber")) {
            intent.putExtra("ProgressBarNumber", queryIntent.getIntExtra("ProgressBarNumber", 0));
        }

        if (queryIntent.hasExtra("ProgressBarMaxNumber")) {
            intent.putExtra("ProgressBarMaxNumber", queryIntent.getIntExtra("ProgressBarMaxNumber", 0));
        }

        // The picker's result arrives in onActivityResult; the state was already set to INPROGRESS
        // before this call.
        startActivityForResult(intent, OobeConstants.CLOUD_STORAGE_PICKER_REQ);
    }

    /**
     * handle Back key event.
     * 
     * @param view
     */
    @Override
    public void doBack(View view) {
        setProvisioningState(ProvisioningState.BACK_KEY);
        doProvisioningAction();
    }

    /**
     * do next.
     */
    @Override
    public void doNext(View view) {
        // Calling onResume re-evaluates whatever state is current.
        onResume();
    }

    /**
     * Dispatches on currentProvisioningState; states that settle at once recurse through
     * setProvisioningState and another call. No branch handles INPROGRESS_WEIBO, so a pass in that
     * state does nothing. Example: on the first onResume outside China with no Reprovision extra,
     * the flow goes from START to INPROGRESS within the same call.
     */
    public void doProvisioningAction() {
        LOGGER.debug("Backup flow : status = " + currentProvisioningState);
        if (currentProvisioningState.equals(ProvisioningState.START)) {
            showWaitDialog();
            // Outside China the Reprovision extra chooses between the picker and the normal path;
            // in China VDISK is forced and START never opens the picker.
            if (!StorageFactory.isChina(getApplicationContext())) {
                if (REPROVISION_STORAGE.equals(getIntent().getStringExtra("Reprovision"))) {
                    setProvisioningState(ProvisioningState.START_CLOUD_ACCOUNT_PICKER);
                    doProvisioningAction();
                } else {
                    setProvisioningState(ProvisioningState.INPROGRESS);
                    doProvisioningAction();
                }
            } else {
                StorageFactory.setUserSelectedStorage(this, StorageSolution.VDISK);
                setProvisioningState(ProvisioningState.INPROGRESS);
                doProvisioningAction();
            }
        } else if (currentProvisioningState.equals(ProvisioningState.INPROGRESS)) {
            showWaitDialog();
            if (OobeUtilities.hasPermHtcAccount(this)) {
                // If storage is already initialized with a cloud account, there is nothing to
                // provision, so the flow finishes directly.
                if (StorageFactory.getStorage(this, true).isInitialized()
                        && StorageFactory.getStorage(getApplicationContext(), true).getCloudAccount() != null) {
                    setProvisioningState(ProvisioningState.COMPLETE);
                    doProvisioningAction();
                } else if (StorageFactory.storageSelected(this)) {
                    if (StorageFactory.useGDrive(this)) {
                        provisionGoogleDrive();
                    } else if (StorageFactory.useDropbox(this)) {
                        dapp.provisionDropboxForHTCBackupStorage(this);
                    } else if (StorageFactory.useVdisk(this)) {
                        // The state is set before the call, so a resume during Weibo provisioning
                        // hits no branch instead of starting it again.
                        setProvisioningState(ProvisioningState.INPROGRESS_WEIBO);
                        wapp.provisionWeiboForHTCBackupStorage(this);
                    } else {
                        setProvisioningState(ProvisioningState.START_CLOUD_ACCOUNT_PICKER);
                        doProvisioningAction();
                    }
                } else if (GoogleAccountProvisioningPresenter.isGoogleAccountExists(this)) {
                    // With no selection but a Google account on the device, Google Drive is chosen
                    // without asking the user.
                    StorageFactory.setUserSelectedStorage(this, StorageSolution.GDRIVE);
                    provisionGoogleDrive();
                    return;
                } else {
                    // With no selection and no Google account, the user chooses in the picker.
                    setProvisioningState(ProvisioningState.START_CLOUD_ACCOUNT_PICKER);
                    doProvisioningAction();
                }
            } else {
                // no HTC account yet: reset the storage selection and add the HTC account first
                StorageFactory.getStorage(this, true).switchAccount(true);
                StorageFactory.clearPreviousStorageSolution();

                // In China VDISK is preselected; elsewhere the selection is cleared so storage is
                // chosen again once the account exists.
                if (StorageFactory.isChina(getApplicationContext())) {
                    StorageFactory.setUserSelectedStorage(getApplicationContext(), StorageSolution.VDISK);
                } else {
                    StorageFactory.setUserSelectedStorage(this, null);
                }
                // Success comes back through onAddHTCAccountSuccess, which does nothing; the state
                // stays INPROGRESS, so the next onResume re-enters this branch and now takes the
                // account-present path.
                htcAccountProvisioningPresenter.addHTCAccount(this);
            }

        } else if (currentProvisioningState.equals(ProvisioningState.START_CLOUD_ACCOUNT_PICKER)) {
            removeWaitDialog();
            // INPROGRESS is set before launching, so returning from the picker re-checks storage
            // with the new choice.
            setProvisioningState(ProvisioningState.INPROGRESS);
            startCloudAccountPicker();
        } else if (currentProvisioningState.equals(ProvisioningState.COMPLETE)) {
            removeWaitDialog();
            onProvisionComplete();
        } else if (currentProvisioningState.equals(ProvisioningState.FAILED)) {
            // When VDISK is the storage, the Weibo provisioning started in INPROGRESS is cancelled
            // before the activity exits.
            if (StorageFactory.useVdisk(this)) {
                wapp.cancelProvisioningWeiboForHTCBackupStorage(this);
            }
            removeWaitDialog();
            onProvisionNotComplete("Provisioning", "Add Account Failed");

        } else if (currentProvisioningState.equals(ProvisioningState.BACK_KEY)) {
            removeWaitDialog();
            onProvisionNotComplete("Provisioning", "Back Key Pressed");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOGGER.debug("ProvisioningBackupFlowActivity request code {} / result code {}",
                requestCode,
                resultCode);

        // continue provisioning with the account chosen in the cloud account picker
        if (resultCode == 91) {

            // The state is INPROGRESS here, because it was set before the picker was launched.
            doProvisioningAction();
        }
        // handle back key
        if ((resultCode == 2) || (resultCode == RESULT_CANCELED) || (resultCode == 101)) {
            // These result codes and a cancelled picker end the flow as if Back had been pressed.
            setProvisioningState(ProvisioningState.BACK_KEY);
            doProvisioningAction();
        }
    }

    @Override
    public void onAddDropboxAccountFailure() {
        LOGGER.debug("Inside ProvisioningBackupFlowActivity onAddDropboxAccountFailure");
        // Every presenter failure goes through FAILED, which dismisses the dialog and exits with
        // RESULT_BACK_KEY.
        setProvisioningState(ProvisioningState.FAILED);
        doProvisioningAction();
    }

    @Override
    public void onAddGoogleAccountFailure() {
        LOGGER.debug("Inside ProvisioningBackupFlowActivity onAddGoogleAccountFailure");
        setProvisioningState(ProvisioningState.FAILED);
        doProvisioningAction();
    }

    @Override
    public void onAddHTCAccountFailure() {
        LOGGER.debug("Inside ProvisioningBackupFlowActivity onAddHTCAccountFailure");
        setProvisioningState(ProvisioningState.FAILED);
        doProvisioningAction();
    }

    @Override
    public void onAddHTCAccountSuccess() {
        LOGGER.debug("Inside ProvisioningBackupFlowActivity onAddHTCAccountSuccess");
        // do nothing. handle it in the next onResume().
    }

    @Override
    public void onAddLegacyHTCAccountSuccess(TempLegacyHTCAccount acc) {
        // legacy HTC accounts are ignored here
    }

    @Override
    public void onAddWeiboAccountFailure() {
        LOGGER.error("Inside ProvisioningBackupFlowActivity onAddWeiboAccountFailure");
        setProvisioningState(ProvisioningState.FAILED);
        doProvisioningAction();
    }

    @Override
    public void onAddWeiboAccountSuccess() {
        // Weibo success moves the flow from INPROGRESS_WEIBO to COMPLETE, which ends it.
        setProvisioningState(ProvisioningState.COMPLETE);
        doProvisioningAction();
    }

    @Override
    public void onAddingDropboxAccountForHTCBackupStorage() {
        // Dropbox and Google have no waiting state of their own; their success callbacks go
        // straight to COMPLETE.
        setProvisioningState(ProvisioningState.COMPLETE);
        doProvisioningAction();
    }

    @Override
    public void onAddingGoogleAccountForHTCBackupStorage() {
        LOGGER.debug("Inside ProvisioningBackupFlowActivity onAddingGoogleAccountForHTCBackupStorage");
        setProvisioningState(ProvisioningState.COMPLETE);
        doProvisioningAction();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The page position for the setup header comes from the intent and defaults to page 1 of
        // 6.
        super.onCreate(bundle, getIntent().getIntExtra("CurrentPage", 1),
                getIntent().getIntExtra("TotalPages", 6));
        // The flow continues only for the device owner with an active backup service; if either
        // check fails, finish() is called.
        if (!Utility.isOwner(getApplicationContext())) {
            LOGGER.debug("not in owner mode.");
            finish();
        }
        if (!Utility.isBackupServiceActive(getApplicationContext())) {
            LOGGER.debug("backup service is not active");
            finish();
        }

        setTitleText(R.string.backup_header);
        // Each presenter receives this activity both as its context and as the view it reports
        // back to.
        htcAccountProvisioningPresenter = new HTCAccountProvisioningPresenter(this, this);
        gapp = new GoogleAccountProvisioningPresenter(this, this);
        dapp = new DropboxAccountProvisioningPresenter(this, this);
        wapp = new WeiboAccountProvisioningPresenter(this, this);
        // START is acted on in the first onResume, not here.
        setProvisioningState(ProvisioningState.START);
    }

    @Override
    public void onGetHTCAccountNameFailure() {
        // google account picker
        if (GoogleAccountProvisioningPresenter.getExistingGoogleAccountCount(this) == 1) {
            LOGGER.debug("calling useExistingGoogleAccountForHTCBackupStorage");
            gapp.useExistingGoogleAccountForHTCBackupStorage(this);
        } else if (GoogleAccountProvisioningPresenter.getExistingGoogleAccountCount(this) > 1) {
            LOGGER.debug("calling start cloud account picker");
            setProvisioningState(ProvisioningState.START_CLOUD_ACCOUNT_PICKER);
            doProvisioningAction();
        }
    }

    @Override
    public void onGetHTCAccountNameSuccess(String accountName) {
        LOGGER.debug("calling authorizeGoogleAccountForHTCBackupStorage with gmail account name : " + accountName);
        // Authorizes the account name that was found, for use as Google Drive backup storage.
        gapp.authorizeGoogleAccountForHTCBackupStorage(this, accountName);
    }

    @Override
    protected void onPause() {
        // The dialog is dropped on every pause; onResume re-runs the flow, which shows it again
        // for START and INPROGRESS.
        removeWaitDialog();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first one and each return from the picker or an account
        // screen, re-runs the current state.
        doProvisioningAction();
    }

    @Override
    public void onSelectedGoogleAccountNotInDevice() {
        LOGGER.debug("Inside ProvisioningBackupFlowActivity onSelectedGoogleAccountNotInDevice");
        // When the selected Google account is missing from the device, the user is sent back to
        // the picker to choose again.
        setProvisioningState(ProvisioningState.START_CLOUD_ACCOUNT_PICKER);
        doProvisioningAction();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * This only records the state; callers must call doProvisioningAction themselves to act on it.
     */
    public void setProvisioningState(ProvisioningState currentProvisioningState) {
        LOGGER.debug("setProvisioningState={}", currentProvisioningState);
        this.currentProvisioningState = currentProvisioningState;
    }

    /**
     * START and START_CLOUD_ACCOUNT_PICKER move on at once, INPROGRESS waits for a presenter or a
     * resume, INPROGRESS_WEIBO has no branch, and COMPLETE, FAILED and BACK_KEY end the activity.
     */
    enum ProvisioningState {
        START,
        START_CLOUD_ACCOUNT_PICKER,
        INPROGRESS,
        INPROGRESS_WEIBO,
        COMPLETE,
        FAILED,
        BACK_KEY;

    }
}
