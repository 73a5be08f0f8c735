/*
 * Runs the account-provisioning step of the restore flow as a state machine. doProvisioningAction
 * reads currentProvisioningState and does the matching step. It then either waits for a callback
 * or sets the next state and calls itself again. onCreate builds the HTC, Google, Dropbox and
 * Weibo presenters with this activity as their view, and their callbacks and onActivityResult set
 * a state and re-enter doProvisioningAction. onResume shows a wait dialog and runs whatever state
 * is current. The COMPLETE, LEGACY_RESTORE_COMPLETE, FAILED and BACK_KEY states log analytics
 * events, set a result and finish.
 */
package com.htc.backup.provisioning;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.htc.backup.R;
import com.htc.backup.oobe.OobeBase;
import com.htc.backup.oobe.OobeConstants;
import com.htc.backup.oobe.OobeUtilities;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib1.cc.app.HtcProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvisioningRestoreFlowActivity extends OobeBase
implements
IDropboxAccountProvisioningView, IGoogleAccountProvisioningView, IHTCAccountProvisioningView, IWeiboAccountProvisioningView {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProvisioningRestoreFlowActivity.class);
    private HTCAccountProvisioningPresenter htcAccountProvisioningPresenter;
    private GoogleAccountProvisioningPresenter gapp;
    private DropboxAccountProvisioningPresenter dapp;
    private WeiboAccountProvisioningPresenter wapp;
    /**
     * Null until onCreate sets START; every branch of doProvisioningAction compares against it, so
     * doProvisioningAction must not run before onCreate.
     */
    private ProvisioningState currentProvisioningState;
    private Dialog waitDialog;
    /**
     * Set only by onAddLegacyHTCAccountSuccess, and read by onLegacyProvisionComplete for its temp
     * token, so the legacy completion must come after that callback.
     */
    private TempLegacyHTCAccount tempLegacyAccount;
    /**
     * True when the launching intent carries FORCE_AUTHENTICATION. It makes the storage step add a
     * Google account even when one exists, and it is passed to the Dropbox presenter. It is
     * cleared after that first attempt so a later re-run of the step does not force again.
     */
    private boolean foreAuthentication = false;

    /**
     * Asks the BackupRestoreManager service for the last successful backup; both success paths
     * call this just before finishing.
     */
    private void checkLastbackup() {
        Intent lastbackup = new Intent("getLastSuccessfullBackup");
        lastbackup.setClassName("com.htc.backup", "com.htc.backup.BackupRestoreManager");
        startService(lastbackup);
    }

    /**
     * Returns RESULT_OK with the legacy account's temp token and the progress-bar extras copied
     * from the launching intent (0 when absent), so the caller can continue its page count. Needs
     * tempLegacyAccount to be non-null.
     */
    private void onLegacyProvisionComplete() {
        LOGGER.debug("onLegacyProvisionComplete start");
        BIHelper.logEvent(this, BIHelper.Event.htc_account.toString(),
                Boolean.toString(OobeUtilities.hasAccount(this, "com.htc.cs")),
                getEntry().name());
        BIHelper.logEvent(this, BIHelper.Event.cloud_account.toString(),
                StorageFactory.activeStorage(this).name(),
                getEntry().name());
        checkLastbackup();
        Intent result = new Intent();
        result.putExtra("tempToken", tempLegacyAccount.getAccountTempToken());
        //provide the correct UI progress bar value
        result.putExtra("ProgressBarNumber", getIntent().getIntExtra("ProgressBarNumber", 0));
        result.putExtra("ProgressBarMaxNumber", getIntent().getIntExtra("ProgressBarMaxNumber", 0));
        setResult(RESULT_OK,result);
        finish();
    }

    private void onProvisionComplete() {
        BIHelper.logEvent(this, BIHelper.Event.htc_account.toString(),
                Boolean.toString(OobeUtilities.hasAccount(this, "com.htc.cs")),
                getEntry().name());
        BIHelper.logEvent(this, BIHelper.Event.cloud_account.toString(),
                StorageFactory.activeStorage(this).name(),
                getEntry().name());
        checkLastbackup();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Logs component and errorCode as a provisioning progress event. It returns RESULT_BACK_KEY
     * for both failure and the back key, so the caller sees the same result code for either.
     */
    private void onProvisionNotComplete(String component, String errorCode) {
        BIHelper.logEvent(this, BIHelper.Event.htc_account.toString(),
                Boolean.toString(OobeUtilities.hasAccount(this, "com.htc.cs")),
                getEntry().name());
        BIHelper.logEvent(this, BIHelper.Event.cloud_account.toString(),
                StorageFactory.activeStorage(this).name(),
                getEntry().name());
        BIHelper.logProgressEvent(getApplicationContext(),
                BIHelper.Event.provisioning,
                component, getEntry()
                .name(), ProvisioningRestoreFlowActivity.class.getName(),
                errorCode);
        setResult(OobeConstants.RESULT_BACK_KEY);
        finish();
    }

    /**
     * Nulls the field after dismissing so that the next showWaitDialog, from onResume, creates a
     * fresh dialog.
     */
    private void removeWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog=null;
        }
    }
    
    /**
     * Creates a dialog only when none is showing, so repeated onResume or doNext calls do not
     * stack dialogs.
     */
    private void showWaitDialog() {
        if(waitDialog ==  null)
        {
            waitDialog = HtcProgressDialog.show(this, null, getString(R.string.oobe_msg_please_wait));
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOGGER.debug("ProvisioningRestoreFlowActivity request code {} / result code {}",
                requestCode, resultCode);
        // A successful HTC account add skips straight to COMPLETE.
        if (requestCode == OobeConstants.ADD_HTC_ACCOUNT_REQ
                && resultCode == RESULT_OK) {
            setProvisioningState(ProvisioningState.COMPLETE);
            doProvisioningAction();
        }
        // This check is independent of the one above and applies to any request code. Result code
        // 2, RESULT_CANCELED or 101 ends the flow as a back key. Any other result leaves the state
        // unchanged, and the onResume that follows runs it again.
        if (resultCode == 2
                || resultCode == RESULT_CANCELED
                || resultCode == 101) {
            setProvisioningState(ProvisioningState.BACK_KEY);
            doProvisioningAction();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Page position for the OOBE header comes from the intent, defaulting to page 1 of 6.
        super.onCreate(savedInstanceState,getIntent().getIntExtra("CurrentPage", 1),getIntent().getIntExtra("TotalPages", 6));

        setTitleText(R.string.title_restore_cloud);

        // finish() only schedules the close, so the rest of onCreate still runs in both of these
        // checks.
        if (!Utility.isOwner(getApplicationContext())) {
            LOGGER.debug("not in owner mode.");
            finish();
        }
        if (!Utility.isBackupServiceActive(getApplicationContext())) {
            LOGGER.debug("backup service is not active");
            finish();
        }
        htcAccountProvisioningPresenter = new HTCAccountProvisioningPresenter(this, this);
        gapp = new GoogleAccountProvisioningPresenter(this, this);
        dapp = new DropboxAccountProvisioningPresenter(this, this);
        wapp = new WeiboAccountProvisioningPresenter(this, this);
        // onResume will act on START.
        setProvisioningState(ProvisioningState.START);

        // Only the presence of the extra matters, not its value.
        if(getIntent().hasExtra(ProvisioningUtil.FORCE_AUTHENTICATION)) {
            foreAuthentication = true;
        }
    }

    @Override
    protected void onPause() {
        removeWaitDialog();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showWaitDialog();

        // Called on every resume, so a waiting state such as INPROGRESS without an HTC account
        // re-issues its request when the user returns.
        doProvisioningAction();
    }

    /**
     * Dispatches on the current state. Pass-through states set the next state and recurse, so
     * several steps can happen in one call. For example, take a non-legacy start with no temporary
     * account, a permanent HTC account, and storage initialized with a cloud account. The chain is
     * START, then INPROGRESS, then COMPLETE, which calls onProvisionComplete within the same call.
     */
    public void doProvisioningAction()
    {
        LOGGER.debug("Restore flow : status = " + currentProvisioningState);
        if (currentProvisioningState.equals(ProvisioningState.START)) {
            // Legacy restore requests the legacy HTC account and waits in
            // LEGACY_RESTORE_ADD_HTC_ACCOUNT until onAddLegacyHTCAccountSuccess.
            if(getIntent().getBooleanExtra("LegacyRestore",false))
            {
                htcAccountProvisioningPresenter.provisionHTCAccountForLegacyRestore(this);
                setProvisioningState(ProvisioningState.LEGACY_RESTORE_ADD_HTC_ACCOUNT);
            }
            else if(ManifestManager.hasTemporaryAccountForRestore()) {
                setProvisioningState(ProvisioningState.ADD_STORAGE_INPROGRESS);
                doProvisioningAction();
            }
            else {
                setProvisioningState(ProvisioningState.INPROGRESS);
                doProvisioningAction();
            }
        }else if (currentProvisioningState.equals(ProvisioningState.INPROGRESS)) {
            // In China the state becomes the waiting state CHINA_ADD_HTC_ACCOUNT; elsewhere it
            // stays INPROGRESS. The previous storage choice and the user selection are reset
            // before the account is requested.
            if (!OobeUtilities.hasPermHtcAccount(this)) {
                // there is no htc account, ask for the account
                if(StorageFactory.isChina(getApplicationContext())) {
                    setProvisioningState(ProvisioningState.CHINA_ADD_HTC_ACCOUNT);
                }
                StorageFactory.getStorage(this, true).switchAccount(true);
                StorageFactory.clearPreviousStorageSolution();
                StorageFactory.setUserSelectedStorage(this, null);
                htcAccountProvisioningPresenter.addHTCAccount(this);
            } else {
                // An initialized storage that already has a cloud account name needs nothing more.
                if (StorageFactory.getStorage(this, true).isInitialized() &&
                        StorageFactory.getStorage(getApplicationContext(), true).getCloudAccount() != null) {
                    setProvisioningState(ProvisioningState.COMPLETE);
                    doProvisioningAction();
                } else {
                    // In China VDISK storage is preselected before moving to the storage step.
                    if(StorageFactory.isChina(getApplicationContext())) {
                        StorageFactory.setUserSelectedStorage(this, StorageFactory.StorageSolution.VDISK);
                    }
                    setProvisioningState(ProvisioningState.ADD_STORAGE_INPROGRESS);
                    doProvisioningAction();
                }
            }
        } else if (currentProvisioningState.equals(ProvisioningState.ADD_STORAGE_INPROGRESS)) {
            // Picks the presenter for the selected storage. With no selection, or a selection that
            // is none of the three types, the state becomes FAILED.
            if (StorageFactory.storageSelected(this)) {
                if (StorageFactory.useGDrive(this)) {
                    // Unless authentication is forced, an existing device Google account is reused
                    // instead of adding one.
                    if (!foreAuthentication && GoogleAccountProvisioningPresenter.isGoogleAccountExists(this)) {
                        /*
                         * If google accounts exist in the device, the last added google
                         * account is used for cloud storage.
                         */
                        if (GoogleAccountProvisioningPresenter.isGoogleAccountExists(this)) {
                            gapp.useLastAddedGoogleAccountForHTCBackupStorage(this);
                        }
                    } else {
                        // authentication with Google
                        gapp.addGoogleAccount(this);
                        // Cleared so that a later run of this step reuses the account instead of
                        // forcing again.
                        foreAuthentication = false;
                    }
                } else if (StorageFactory.useDropbox(this)) {// authentication with Dropbox
                    // The Dropbox presenter decides from the flag itself whether to force
                    // authentication.
                    dapp.provisionDropboxForHTCBackupStorageOOBEFlow(this, foreAuthentication);
                    foreAuthentication = false;
                } else if (StorageFactory.useVdisk(this)) {
                    // The result arrives through onAddWeiboAccountSuccess or
                    // onAddWeiboAccountFailure.
                    wapp.provisionWeiboForHTCBackupStorage(this);
                } else {
                    setProvisioningState(ProvisioningState.FAILED);
                    doProvisioningAction();
                }
            } else {
                setProvisioningState(ProvisioningState.FAILED);
                doProvisioningAction();
            }
        } else if (currentProvisioningState.equals(ProvisioningState.LEGACY_RESTORE_ADD_HTC_ACCOUNT)) {
            // NOOP
        } else if (currentProvisioningState.equals(ProvisioningState.LEGACY_RESTORE_COMPLETE)) {
            onLegacyProvisionComplete();
        } else if (currentProvisioningState.equals(ProvisioningState.CHINA_ADD_HTC_ACCOUNT)) {
            // NOOP
        } else if (currentProvisioningState.equals(ProvisioningState.COMPLETE)) {
            onProvisionComplete();
        } else if (currentProvisioningState.equals(ProvisioningState.FAILED)) {
            // FAILED and BACK_KEY both leave through onProvisionNotComplete and differ only in the
            // logged error code.
            onProvisionNotComplete("Provisioning","Add Storage Account Failed");
        } else if (currentProvisioningState.equals(ProvisioningState.BACK_KEY)) {
            onProvisionNotComplete("Provisioning","Back Key Pressed");
        }
    }

    /**
     * Only records the state; callers call doProvisioningAction afterwards to act on it.
     */
    public void setProvisioningState(ProvisioningState status)
    {
        currentProvisioningState = status;
    }

    @Override
    public void onAddGoogleAccountFailure() {
        LOGGER.debug("Inside ProvisioningRestoreFlowActivity onAddGoogleAccountFailure");
        setProvisioningState(ProvisioningState.FAILED);
        doProvisioningAction();
    }

    @Override
    public void onAddDropboxAccountFailure() {
        LOGGER.debug("Inside ProvisioningRestoreFlowActivity onAddDropboxAccountFailure");
        setProvisioningState(ProvisioningState.FAILED);
        doProvisioningAction();
    }

    @Override
    public void onAddingDropboxAccountForHTCBackupStorage() {
        setProvisioningState(ProvisioningState.COMPLETE);
        doProvisioningAction();
    }

    @Override
    public void onAddingGoogleAccountForHTCBackupStorage() {
        LOGGER.debug("Inside ProvisioningRestoreFlowActivity onAddingGoogleAccountForHTCBackupStorage");
        // In the legacy flow a Google success ends with LEGACY_RESTORE_COMPLETE so the temp token
        // is returned; otherwise it ends with COMPLETE.
        if (currentProvisioningState == ProvisioningState.LEGACY_RESTORE_ADD_GOOGLE) {
            setProvisioningState(ProvisioningState.LEGACY_RESTORE_COMPLETE);
        }
        else {
            setProvisioningState(ProvisioningState.COMPLETE);
        }
        doProvisioningAction();
    }

    /**
     * Only logs; the state is unchanged.
     */
    @Override
    public void onSelectedGoogleAccountNotInDevice() {
        LOGGER.debug("Inside ProvisioningRestoreFlowActivity onSelectedGoogleAccountNotInDevice");
    }

    /**
     * Only logs; onActivityResult advances the state when the HTC account add returns.
     */
    @Override
    public void onAddHTCAccountSuccess() {
        LOGGER.debug("Inside ProvisioningRestoreFlowActivity onAddHTCAccountSuccess");
    }

    @Override
    public void onAddHTCAccountFailure() {
        LOGGER.debug("Inside ProvisioningRestoreFlowActivity onAddHTCAccountFailure");
        setProvisioningState(ProvisioningState.FAILED);
        doProvisioningAction();
    }

    @Override
    public void onAddLegacyHTCAccountSuccess(TempLegacyHTCAccount currentLegacyAccount) {
        tempLegacyAccount = currentLegacyAccount;
        // A Google legacy account is authorized by name and the flow waits in
        // LEGACY_RESTORE_ADD_GOOGLE for onAddingGoogleAccountForHTCBackupStorage. Any other
        // subtype completes at once.
        if(tempLegacyAccount.getAccountSubType().equalsIgnoreCase("com.google"))
        {
            gapp.authorizeGoogleAccountForHTCBackupStorage(this,tempLegacyAccount.getAccountName());
            setProvisioningState(ProvisioningState.LEGACY_RESTORE_ADD_GOOGLE);
        }
        else {
            onLegacyProvisionComplete();
        }
    }

    @Override
    public void onGetHTCAccountNameSuccess(String accountName) {
    }

    @Override
    public void onGetHTCAccountNameFailure() {
    }

    @Override
    public void doBack(View v) {
        // Ends the flow with RESULT_BACK_KEY through onProvisionNotComplete.
        setProvisioningState(ProvisioningState.BACK_KEY);
        doProvisioningAction();
    }

    @Override
    public void doNext(View v) {
        // Calls onResume directly, which shows the wait dialog if none exists and re-runs the
        // current state.
        ProvisioningRestoreFlowActivity.this.onResume();
    }

    @Override
    public void onAddWeiboAccountFailure() {
        LOGGER.error("Inside ProvisioningRestoreFlowActivity onAddWeiboAccountFailure");
        setProvisioningState(ProvisioningState.FAILED);
        doProvisioningAction();
    }

    @Override
    public void onAddWeiboAccountSuccess() {
        setProvisioningState(ProvisioningState.COMPLETE);
        doProvisioningAction();
    }

    /**
     * START, INPROGRESS and ADD_STORAGE_INPROGRESS act and move on.
     * LEGACY_RESTORE_ADD_HTC_ACCOUNT, CHINA_ADD_HTC_ACCOUNT and LEGACY_RESTORE_ADD_GOOGLE wait for
     * a callback. The rest end the activity.
     */
    enum ProvisioningState {
        START,
        LEGACY_RESTORE_ADD_HTC_ACCOUNT,
        CHINA_ADD_HTC_ACCOUNT,
        LEGACY_RESTORE_ADD_GOOGLE,
        ADD_STORAGE_INPROGRESS,
        LEGACY_RESTORE_COMPLETE,
        INPROGRESS,
        COMPLETE,
        FAILED,
        BACK_KEY,
    }
}
