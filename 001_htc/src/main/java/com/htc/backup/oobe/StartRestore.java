/*
 * Drives the restore step of the setup flow, from configuration checks to the hand-off to
 * RestoreList. onCreate checks owner mode, the backup service and AppModel, restores saved flags,
 * then ensures DM configuration, either directly or through GetConfigTask, which calls back
 * onDMSuccess or onDMFailure. executeNextStep shows a no-network dialog when offline; otherwise it
 * may first launch the provisioning flow, whose result returns through onActivityResult, and then
 * starts or reattaches CheckExistingBackupTask behind a delayed spinner. backupsCallback either
 * finishes with RESULT_CANCELED, shows a no-backup dialog, or forwards the manifests to
 * RestoreList. The static flags nextStepExecuted, taskCompleted and noBackupDialogDisplayed are
 * shared across instances and saved in the state bundle, and the task is carried across
 * configuration changes through onRetainNonConfigurationInstance.
 */
package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.htc.backup.oobe.util.OobeCommonUtil;
import com.htc.backup.provider.SettingsModel;
import com.htc.backup.provisioning.ProvisioningRestoreFlowActivity;
import com.htc.backup.provisioning.ProvisioningStatus;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.resource.ManifestMetaPayload;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.BIHelper.Event;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib1.cc.app.HtcProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartRestore extends OobeBase implements DialogFragmentResponseCallback, DMConfigurable
{
    /**
     * Passed to the base class's onCreate together with 6.
     */
    private static final int CURRENT_PAGE = 3;
    private static final String PARAMETERS = "OobeStart.parameters";
    private static final String GET_BACKUP_LIST_TASK_STARTED = "getBackupListTaskStarted";
    private static final String GET_BACKUP_LIST_TASK_COMPLETED = "getBackupListTaskCompleted";
    private static final String NO_BACKUP_DIALOG_DISPLAYED = "No_Backup_Dialog_Displayed";

    /**
     * In milliseconds, so a backup lookup that finishes within one second never shows the spinner.
     */
    private static final long AUTHORIZING_SPINNER_DELAY = 1000;

    /**
     * Static so it survives activity recreation; finish and doBack reset it so the next entry into
     * this step starts fresh.
     */
    private static boolean nextStepExecuted = false;

    static boolean taskCompleted = false;
    static boolean noBackupDialogDisplayed = false;

    static final Logger LOGGER = LoggerFactory.getLogger(StartRestore.class);

    Dialog waitDialog;
    DialogFragment noBackupDialog;
    Handler handler;
    Object task;

    private ProvisioningStatus status;
    private GetConfigTask configTask = null;
    /**
     * A single static instance shared by all instances of this activity, so the dialog is not
     * stacked when executeNextStep repeats while offline.
     */
    private static NoNetworkDialog noNetworkDialog;
    /**
     * Set in onResume and cleared in onPause; the no-backup dialog is shown only while this is
     * true.
     */
    static boolean isActivityInForeground = false;
    @Override
    public String returnCallingActivityIntension()
    {
        return "restore";
    }

    Runnable showSpinner = new Runnable() {

        @Override
        public void run()
        {
            waitDialog = HtcProgressDialog.show(StartRestore.this, null, getString(R.string.Progress_message));
            // executeNextStep disables the back button before the lookup, so it is enabled again
            // once the spinner appears.
            btnBack.setEnabled(true);
            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2)
                {
                    // Back on the spinner goes through doBack, which cancels the running task and
                    // leaves the step.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        doBack(null);
                        return true;
                    }
                    return false;
                }});
        }
    };


    private ReattachableAsyncTask.Callback<List<ManifestMetaPayload>> backupsCallback
    = new ReattachableAsyncTask.Callback<List<ManifestMetaPayload>>()
    {
        @Override
        public void handleTaskResult(List<ManifestMetaPayload> result)
        {
            int size = (result != null ? result.size() : 0);
            BIHelper.logEvent(getApplicationContext(), Event.resotre_manifests.name(),
                    String.valueOf(size),
                    getEntry().name());
            Intent i = getIntent();

            // Non-legacy entry with a progress bar and no backups ends the step with
            // RESULT_CANCELED. On a China device whose intent carries LegacyRestore set to false,
            // neither this exit nor the legacy branch fires, and control reaches goToRestoreList
            // with the empty result.
            if(!i.getBooleanExtra("LegacyRestore", false)
                    && i.hasExtra("ProgressBarNumber")
                    && (result == null || result.size() == 0)){

                if(!StorageFactory.isChina(getApplicationContext()) || (StorageFactory.isChina(getApplicationContext())
                        && !getIntent().hasExtra("LegacyRestore"))) {
                    LOGGER.info("no backup found, showing empty list");
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            }
           else if (i.getBooleanExtra("LegacyRestore", false)
                    && i.hasExtra("ProgressBarNumber")
                    && (result == null || result.size() == 0)){

                // A new dialog is created only if the previous one is missing or hidden; onPause
                // always clears the reference.
                if (noBackupDialog == null || !noBackupDialog.isVisible()) {
                    noBackupDialog = new NoBackupDialog();
                    noBackupDialog.setRetainInstance(true);
                }

                if(isActivityInForeground){
                    noBackupDialog.show(getFragmentManager(), "no_backup_warning");

                }
                // Recording the dialog as displayed even when it is not shown in the background
                // lets executeNextStep show it again after the next resume.
                noBackupDialogDisplayed = true;
                setBackButton(true, 0);
                handler.removeCallbacks(showSpinner);
                taskCompleted = true;
                LOGGER.debug("No existing backups for this specific htc account");
                task = null;
                return;
            }

            // For a null result no "manifests" entry is added and taskCompleted stays false, but
            // the flow still moves on to RestoreList.
            if (result != null) {
                parameters.putParcelableArrayList("manifests", toAL(result));
                taskCompleted = true;
            }

            goToRestoreList();
        }
    };

    /**
     * Will return true if there are tasks that can be continued and we did so.
     *
     * @return true if we were able to proceed with existing tasks. False otherwise.
     */
    private boolean continueTasks()
    {
        if (task == null)
        {
            // Picks up the task that onRetainNonConfigurationInstance returned from the previous
            // instance after a configuration change.
            task = getLastNonConfigurationInstance();
        }

        LOGGER.debug("task = {}", task);

        // Reattaching routes the result of the running lookup to this instance's callback instead
        // of the destroyed one.
        if (task instanceof CheckExistingBackupTask)
        {
            LOGGER.debug("CheckExistingBackupTask");
            ((CheckExistingBackupTask) task).reattach(backupsCallback);
        }

        // Any non-null task counts as continued, so startOrContinueTasks will not start a second
        // lookup.
        return (task != null);
    }

    /**
     * Show a progress spinner after some delay, to avoid very short flashes.
     */
    private void displayAuthorizingSpinnerAfterDelay()
    {
        // Removing first keeps at most one spinner pending when this is called repeatedly.
        handler.removeCallbacks(showSpinner);
        handler.postDelayed(showSpinner, AUTHORIZING_SPINNER_DELAY);
    }

    @SuppressWarnings("boxing")
	private void executeNextStep() {
        LOGGER.debug("execute next step called.");
        if(OobeCommonUtil.isDataConnectionAvailable(this)) {
            RestoreList.manifestFetchTimeout = false;
            btnBack.setEnabled(false);
            // Provisioning is launched at most once per flow; on RESULT_OK, onActivityResult sets
            // nextStepExecuted and calls back into this method to continue.
            if(!nextStepExecuted){
                Intent restoreFlow = new Intent(this,
                        ProvisioningRestoreFlowActivity.class);
                if (getIntent() != null) {
                    restoreFlow
                            .putExtra(
                                    "ProgressBarNumber",
                                    getIntent()
                                            .getIntExtra(
                                                    "ProgressBarNumber",
                                                    0));
                    restoreFlow
                            .putExtra(
                                    "ProgressBarMaxNumber",
                                    getIntent()
                                            .getIntExtra(
                                                    "ProgressBarMaxNumber",
                                                    0));
                }
                // A legacy restore without a temporary account goes through the provisioning flow
                // with the legacy flag, and the method returns until that result arrives.
                if(getIntent() != null && getIntent().getBooleanExtra("LegacyRestore", false)
                        && !ManifestManager.hasTemporaryAccountForRestore()){
                    restoreFlow.putExtra("LegacyRestore", true);
                    startActivityForResult(restoreFlow, OobeConstants.PROVISIONER_REQ);
                    return;
                }
                else if(!OobeUtilities.hasAccount(this, "com.htc.cs")){
                    startActivityForResult(restoreFlow, OobeConstants.PROVISIONER_REQ);
                    return;
                }
                nextStepExecuted = true;
            }

            // Until the lookup is done, each call (for example from onResume) shows the delayed
            // spinner and starts or reattaches the task; once backups were found, goToRestoreList
            // has already finished this activity.
            if(!taskCompleted){
                displayAuthorizingSpinnerAfterDelay();
                startOrContinueTasks();
            } else if (noBackupDialogDisplayed) {
                if (noBackupDialog == null || !noBackupDialog.isVisible()) {
                    noBackupDialog = new NoBackupDialog();
                    noBackupDialog.setRetainInstance(true);
                }

                if(isActivityInForeground){
                    noBackupDialog.show(getFragmentManager(), "no_backup_warning");

                }

                noBackupDialogDisplayed = true;
                setBackButton(true, 0);
                handler.removeCallbacks(showSpinner);
            }
        } else {
            synchronized (this){
                if (noNetworkDialog == null) {
                    noNetworkDialog = NoNetworkDialog.getInstance(false, true);
                }

                // The isAdded check keeps repeated calls from showing the dialog twice.
                if (!noNetworkDialog.isAdded()) {
                    noNetworkDialog.show(getFragmentManager(), "DIALOG_NO_NETWORK");
                }
            }
        }
    }

    /**
     * Start RestoreList with the collected parameters, then finish ourselves.
     */
    final void goToRestoreList()
    {
        Intent intent = new Intent(this, RestoreList.class);
        // RestoreList receives the legacy flag, the progress extras and the collected parameters.
        if(getIntent().getBooleanExtra("LegacyRestore", false))
            intent.putExtra("LegacyRestore", true);
        attachProgressToIntent(intent);
        intent.putExtras(parameters);
        // Because this activity finishes right away, forwarding makes RestoreList's result go to
        // whoever started this step.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    private void setProvisioningStatus() {
        status = new ProvisioningStatus(this);
        // Origin and goal are set only on a fresh start, so a restarted flow keeps the status it
        // already had.
        if (!isRestart(getIntent())) {
            status.setOrigin(isNonOobe() ? ProvisioningStatus.Origin.LAUNCHER
                    : ProvisioningStatus.Origin.OOBE);
            status.setGoal(ProvisioningStatus.Goal.RESTORE);
        }
    }

    /**
     * Glue to start or reattach tasks.
     */
    private void startOrContinueTasks()
    {
        LOGGER.debug("startOrContinueTasks");
        if (!continueTasks())
        {
            // AsyncTask.execute returns the task itself, so task holds the running lookup for
            // cancelling, detaching and reattaching.
            task = new CheckExistingBackupTask(this, backupsCallback).execute(
                    ManifestManager.getTemporaryAccountForRestore());
        }
    }

    final <T> ArrayList<T> toAL(List<T> list) {
        // An ArrayList is passed through without copying; any other list is copied into one for
        // putParcelableArrayList.
        return (list instanceof ArrayList<?>) ? (ArrayList<T>)list : new ArrayList<T>(list);
    }

    @Override
    public void doBack(View view) {
        // Cancels the lookup with interruption and drops it, so its callback result is not used
        // for navigation.
        if (task != null) {
            ((AsyncTask<?,?,?>)task).cancel(true);
            task = null;
        }
        setResult(OobeConstants.RESULT_BACK_KEY);
        BIHelper.logProgressEvent(getApplicationContext(),
                BIHelper.Event.restore, "quit",
                getEntry().name(), StartRestore.class.getName(), "back");
        // Discards any temporary restore account so a later attempt does not reuse it.
        if (ManifestManager.hasTemporaryAccountForRestore()) {
            ManifestManager.clearTemporaryAccountForRestore(getApplicationContext(), false, false);
        }
        nextStepExecuted = false;
        taskCompleted = false;
        finish();
    }

    @Override
    public void doNext(View view) {

    }


    @Override
    public void finish() {
        // Resetting here covers every path that ends the step, not only doBack.
        super.finish();
        nextStepExecuted = false;
        taskCompleted = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LOGGER.debug("SR request code {} / result code {}", requestCode, resultCode);

        switch (requestCode) {
            case OobeConstants.PROVISIONER_REQ:
                // RESULT_OK from provisioning resumes the flow; any other result leaves with
                // RESULT_BACK_KEY.
                if (resultCode == RESULT_OK) {
                    nextStepExecuted = true;
                    executeNextStep();
                }else {
                    setResult(OobeConstants.RESULT_BACK_KEY);
                    BIHelper.logProgressEvent(getApplicationContext(),
                            BIHelper.Event.restore, "quit",
                            getEntry().name(), StartRestore.class.getName(), OobeConstants.getConstantName(requestCode));
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, CURRENT_PAGE, 6);
        findEntry(getIntent());
        // These early exits run before the handler is created, so nothing else in onCreate runs
        // for a non-owner user, an inactive backup service or a failed AppModel initialisation.
        if (!Utility.isOwner(getApplicationContext())) {
            LOGGER.debug("not in owner mode.");
            finish();
            return;
        }
        if (!Utility.isBackupServiceActive(getApplicationContext())) {
            LOGGER.debug("backup service is not active");
            finish();
            return;
        }
        try {
            AppModel.get(this);
        } catch (Exception e) {
            LOGGER.error("unable to init AppModel", e);
            finish();
            return;
        }

        handler = new Handler();
        setTitleText(R.string.oobe_step_header_recover);
        hideCallToAction();

        btnNext.setEnabled(false);

        if (savedInstanceState != null && savedInstanceState.containsKey(PARAMETERS)) {
            parameters = savedInstanceState.getBundle(PARAMETERS);
        }

        // Restores the static flags, which may already have been reset if a finish ran in the
        // meantime.
        if (savedInstanceState != null) {
            nextStepExecuted = savedInstanceState.getBoolean(GET_BACKUP_LIST_TASK_STARTED);
            taskCompleted = savedInstanceState.getBoolean(GET_BACKUP_LIST_TASK_COMPLETED);
            noBackupDialogDisplayed = savedInstanceState.getBoolean(NO_BACKUP_DIALOG_DISPLAYED);
        }

        LOGGER.debug ("Get config");
        try {
            // checkAvailable throws IllegalStateException when DM is not configured; GetConfigTask
            // then reports back through onDMSuccess or onDMFailure.
            DMConfigModelDataBinding
                    .getAppDMConfigModel(getApplicationContext()).checkAvailable();
            onDMSuccess();
        } catch (IllegalStateException e) {
            LOGGER.debug("Currently not DM configured,  trigger it. ");
            configTask = new GetConfigTask(getApplicationContext());
            // configTask stays non-null until onDMSuccess clears it, which keeps onResume from
            // running executeNextStep while configuration is pending.
            configTask.execute(this);
        }
    }
    @Override
    public void onDialogCancel(String dialogName) {

    }
    @Override
    public void onDialogDismiss(String dialogName) {
        // Closing the no-backup dialog discards the temporary account and leaves the step, just
        // like pressing back.
        if(dialogName.equals("noBackup")){
            BIHelper.logProgressEvent(this, BIHelper.Event.restore,
                    "restart-restore-flow",
                    getEntry().name(), RestoreList.class.getName(),
                    "noBackup");
            ManifestManager.clearTemporaryAccountForRestore(getApplicationContext(), false,false);
            onBackPressed();
        }
    }

    @Override
    public void onDMFailure(String errorMessage) {
        LOGGER.error("unable to init DM  {} ", errorMessage);
        setResult(RESULT_CANCELED);
        finish();
    }

    @SuppressWarnings("boxing")
	@Override
    public void onDMSuccess() {
        LOGGER.debug("get config task completed.");

        // Logs that the user intended to restore a device.
        setProvisioningStatus();
        BIHelper.logEvent(this, Event.restore_requested.toString(), Boolean.toString(true),
                getEntry().name());

        if (!SettingsModel.restoreFeatureAvailable(this)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Changing the intent itself means every later read of LegacyRestore, including in
        // backupsCallback and goToRestoreList, sees false on China devices.
        if (getIntent().hasExtra("LegacyRestore") && getIntent().getBooleanExtra("LegacyRestore",false)
                && StorageFactory.isChina(getApplicationContext())) {
            LOGGER.info("China device, override legacy flag");
            getIntent().putExtra("LegacyRestore", false);
        }

        boolean legacyRestore = getIntent().getBooleanExtra("LegacyRestore", false);
        BIHelper.logProgressEvent(this, Event.restore_requested, legacyRestore ? "LegacyRestore" : String.valueOf(true), getEntry().name(),
                null, String.valueOf(legacyRestore));


        // Clearing configTask is what allows onResume to call executeNextStep from now on.
        configTask = null;
        executeNextStep();
    }
    @Override
    protected void onPause() {
        super.onPause();
        isActivityInForeground = false;
        if (waitDialog!=null) {
            LOGGER.debug("dismissing dialog ");
            waitDialog.dismiss();
            waitDialog=null;
        }
        // Cancels a pending spinner so it is not shown while the activity is in the background.
        handler.removeCallbacks(showSpinner);
        if (noBackupDialog!=null) {
            LOGGER.debug("dismissing no backup dialog");
            noBackupDialog.dismiss();
            noBackupDialog = null;
        }
    }
    @Override
    protected void onResume() {

        super.onResume();
        isActivityInForeground = true;
        // On the first resume nextStepExecuted is normally false, because onDMSuccess already
        // called executeNextStep; later resumes redo the step, for example after the provisioning
        // flow.
        if( (configTask == null) && nextStepExecuted) {
            LOGGER.debug ("Ready to on resume");
            executeNextStep();
        }
        else {
            LOGGER.debug("haven't heard back from DM");
        }

    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Detaching keeps the running task from calling back into this instance, which is being
        // destroyed; continueTasks reattaches it in the next instance.
        if (task != null) {
            ((ReattachableAsyncTask<?, ?, ?>)task).detach();
        }

        return task;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The parameters and flags saved here are read back in onCreate when the activity is
        // recreated.
        outState.putBundle(PARAMETERS, parameters);
        outState.putBoolean(GET_BACKUP_LIST_TASK_STARTED, nextStepExecuted);
        outState.putBoolean(GET_BACKUP_LIST_TASK_COMPLETED, taskCompleted);
        outState.putBoolean(NO_BACKUP_DIALOG_DISPLAYED, noBackupDialogDisplayed);
    }
}
