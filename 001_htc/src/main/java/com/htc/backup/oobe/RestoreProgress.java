/*
 * Shows a list of restore items and a file-download bar while a background service restores data
 * onto the device, and lets the user go on once the restore ends. onCreate starts the service with
 * the backup file name and builds the list adapter, the RestoreProgressReceiver that owns the item
 * map, and two local broadcast receivers. Progress arrives two ways: broadcasts handled by
 * onReceiveProgressEvent, and a timer in onResume that re-reads the "restore_progress_preference"
 * preferences through updateRestoreProgressStateFromSharedPref. Once the "done" event arrives or
 * the "done" preference is non-zero, prepareFinishRestore counts failed items and shows one result
 * dialog. The list, the first-run flag and the dialog-dismissed flag are saved in the instance
 * bundle so a recreated screen picks up where it left off.
 */
package com.htc.backup.oobe;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.htc.backup.BackupRestoreManager;
import com.htc.backup.R;
import com.htc.backup.oobe.util.BackupConstants;
import com.htc.backup.oobe.util.OobeCommonUtil;
import com.htc.backup.provisioning.ProvisioningStatus;
import com.htc.backup.provisioning.ProvisioningStatus.Origin;
import com.htc.backup.task.restore.RestoreWorkflow;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.util.CSBIHelper;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineTextProgressBar;
import com.htc.lib1.cc.widget.HtcListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen activity; onCreate must run before onRestoreInstanceState and onResume, since both use
 * the adapter, receiver and preferences it creates.
 */
public class RestoreProgress extends OobeBase implements DialogFragmentResponseCallback {

    /**
     * Package-visible so the nested static classes and the inner receiver can log through the same
     * logger.
     */
    final static Logger LOGGER = LoggerFactory.getLogger(RestoreProgress.class);
    /**
     * Modes for showCompletionDialog, picked in prepareFinishRestore from how many items ended
     * with status -1.
     */
    private static final int DIALOG_SUCCESS = 3;
    private static final String ARABIC_LANGUAGE_CODE = "ar";
    private static final int DIALOG_PARTIAL = 2;
    private static final int DIALOG_FAILURE = 1;
    
    /**
     * The same adapter instance is handed to progressReceiver, so list rows and the receiver's map
     * are edited through one object.
     */
    private RestoreProgressAdapter progressAdapter;

    /**
     * Created in onCreate; the timer tick and onSaveInstanceState still null-check it before use.
     */
    RestoreProgressReceiver progressReceiver;
    
    /**
     * Delivers per-item status broadcasts to progressReceiver; registered in onResume and
     * unregistered in onPause.
     */
    private BroadcastReceiver restoreProgressBroadcastReceiver;
    /**
     * Delivers byte-level download progress straight to the download bar; same register/unregister
     * pairing as the status receiver.
     */
    private BroadcastReceiver restoreFilesDownloadProgressBroadcastReceiver;
        
    /**
     * Holds one int per restore item name, plus "Download", "done" and the download counters;
     * statuses are 0 in progress, 1 succeeded, -1 failed.
     */
    SharedPreferences restoreProgressSharedPref;
    
    /**
     * Stays true until the end of the first onResume, so that first resume syncs the list but
     * skips the completion check. The value is saved in the bundle, so after recreation the first
     * resume does run the check.
     */
    boolean firstTimeRun = true;

    /**
     * The bar inside restoreDataDownloadProgressItem; max and progress come either from broadcasts
     * or from the stored counters.
     */
    ProgressBar restoreDataDownloadProgress; 
    HtcListItem2LineTextProgressBar restoreDataDownloadProgressItem;
    
    LinearLayout restoreProgressDataDownloadLayout;
    private static final String FIRST_TIME_RUN = "firstTimeRun";
    
    /**
     * Read from the launching intent's "storage_restore_filename" extra and forwarded unchanged to
     * the service; stays null when the extra is absent.
     */
    private String backupFileName;
    /**
     * Bundle key under which isCompletionDialogDismissed survives recreation.
     */
    private static final String IS_COMPLETION_DIALOG_DISMISSED = "isCompletionDialogDismissed";
    /**
     * Set once the result dialog reports dismissal; after that prepareFinishRestore only
     * re-enables Next and cancels polling.
     */
    private boolean isCompletionDialogDismissed = false;
    
    /**
     * Polling timer; at most one exists, since onResume creates it only when null and onPause and
     * prepareFinishRestore cancel and clear it.
     */
    private Timer timer = null;

    /**
     * Created with the activity on the main thread, so timer ticks posted to it touch views and
     * preferences on that thread rather than the timer thread.
     */
    Handler handler = new Handler();
    /**
     * Set in onCreate; it picks the Next button label and what doNext does for a launcher origin.
     */
    boolean isAndroidM = false;

    /**
     * Reports whether the last download-failure dialog built by RetryDownloadPath is on screen;
     * false before any such dialog has been built.
     */
    public static boolean isNoNetwokDialogShown() {
        if (RetryDownloadPath.dialog != null) {
            return RetryDownloadPath.dialog.isShowing();
        }
        return false;
    }

    /**
     * Check if the oobe restore is complete. Checks if the 'completion code' is set. 
     * @return true if the oobe restore is completed. 
     */
    final boolean isoobeRestoreCompleted() {
        // A missing "done" key reads as 0, so completion means the service stored any non-zero
        // value.
        int isrestoreCompleted = restoreProgressSharedPref.getInt("done", 0);
        LOGGER.info("is oobe restore done? {}", isrestoreCompleted == 0 ? "no" : "yes");
        return (isrestoreCompleted != 0);
    }

    /**
     * Returns true only with a data connection and either mobile data allowed or a Wi-Fi link. On
     * every false path it also shows a dialog: a Wi-Fi prompt when only mobile data is up and not
     * allowed, a no-network dialog when there is no connection.
     */
    private boolean networkOk() {
        if (OobeCommonUtil.isDataConnectionAvailable(this)) {
            // Check mobile
            if (AppModel.get(getApplicationContext()).isMobileNetworkAllowed()) {
                return true;
            } else {
                if (OobeCommonUtil.isWifiNetwork(this)) {
                    return true;
                }
                // Shown under the tag "DIALOG_CONNECT_TO_WIFI"; execution falls through to return
                // false.
                CheckForWifiDialog dialog = new CheckForWifiDialog();
                dialog.show(getFragmentManager(), "DIALOG_CONNECT_TO_WIFI");
            }
        }
        else {
            NoNetworkDialog dialog = NoNetworkDialog.getInstance(false, true);
            dialog.show(getFragmentManager(), "DIALOG_NO_NETWORK");
        }
        return false;
    }
    
   
    /**
     * Reached from the "done" broadcast, from onResume and from every timer tick after completion,
     * so it can run many times. Next is enabled and polling stopped on each call, but the two
     * guards below keep the result dialog to a single instance.
     */
    final void prepareFinishRestore() {
        
        // Enable the next button
        btnNext.setEnabled(true);
        
        // Stops further ticks; if the screen is paused and resumed, onResume starts a new timer,
        // which then calls back here again.
        if (timer != null) {
            LOGGER.debug("timer cancel");
            timer.cancel();
            timer = null;
        }
        
        // Show appropriate dialog messages depending on success/failures of the restore items.
        if (isCompletionDialogDismissed) {
            return;
        }
        
        // The fragment manager keeps the shown dialog across calls and recreation, so finding its
        // tag means the result is already on screen.
        FragmentManager fm = getFragmentManager();
        Fragment restoreResultDlg = fm.findFragmentByTag("RESTORE_RESULT_DIALOG");
        if (restoreResultDlg != null) {
            return;
        }
        
        // Total counts every tracked entry, a "Download" row included. Example: 4 entries with one
        // at -1 gives fail 1 of 4, so the partial dialog. With an empty map, total and fail are
        // both 0, and the first test selects the failure dialog.
        int total = progressReceiver.progressEventMap.entrySet().size();
        int fail = 0;
        for (Iterator<Map.Entry<String, RestoreProgressEventItem>> it = progressReceiver.progressEventMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, RestoreProgressEventItem> entry = it.next();
            LOGGER.debug("prepareFinishRestore restore_item={}, status={}", entry.getValue().getApp_or_setting_name(), entry.getValue().getStatus());
            // Only -1 counts; entries still at 0 or at 1 count as not failed.
            if (entry.getValue().getStatus() == -1) {
                fail++;
                LOGGER.warn("Restore error = {}", entry.getValue().getApp_or_setting_name());
            }
        }
        
        // All failed takes precedence over none failed, which is why 0 of 0 lands here.
        if (fail==total) {
            showCompletionDialog(DIALOG_FAILURE); 
        }
        else if (fail==0) {
            showCompletionDialog(DIALOG_SUCCESS);
        }
        else {
            showCompletionDialog(DIALOG_PARTIAL);
        }
    }

    /**
     * Restore the progress table from a saved state, performed on activity recreation (orientation changes, kills etc).
     * 
     * @param savedTable
     */
    private void restoreFromSavedState(ArrayList<RestoreProgressEventItem> savedTable) {
        if (savedTable != null) {
            Iterator<RestoreProgressEventItem> it = savedTable.iterator();
            LinkedHashMap<String, RestoreProgressEventItem> progressEventMap =
                new LinkedHashMap<String, RestoreProgressEventItem>();
            progressReceiver.setProgressEventMap(progressEventMap);

            while (it.hasNext()) {
                RestoreProgressEventItem restore_item = it.next();

                LOGGER.debug("restore_item={}, status={}", restore_item.getApp_or_setting_name(),
                    restore_item.getStatus());
                progressAdapter.add(restore_item);
                progressEventMap.put(restore_item.getApp_or_setting_name(), restore_item);
            }
        }
    }
    
    /**
     * Activity-level variant used by the polling path: Skip leaves through doNext, Try again calls
     * handleRestoreRetry. A new dialog is built on each call and is not stored in
     * RetryDownloadPath.dialog.
     */
    final void showFileDownloadFailDialog() {
        HtcAlertDialog.Builder restoreDownloadFailDialog = new HtcAlertDialog.Builder(this);

        restoreDownloadFailDialog.setTitle(R.string.oobe_restore_download_dialog_title_failed);
        restoreDownloadFailDialog.setMessage(R.string.oobe_restore_download_dialog_content_failed);
        // Not cancelable, so the user has to choose one of the two buttons.
        restoreDownloadFailDialog.setCancelable(false);

        restoreDownloadFailDialog.setPositiveButton(R.string.oobe_none_skip,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doNext(null);
            }
        });
        restoreDownloadFailDialog.setNeutralButton(R.string.oobe_try_again_btn_cap,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handleRestoreRetry();
            }
        });
        restoreDownloadFailDialog.create().show();
    }

    /**
     * Sends action "restore" to the service component named by package and class, with the backup
     * file name as an extra. Called from onCreate on a fresh start and from a successful retry.
     */
    private void startBackupManagerService() {
        LOGGER.info("Sending restore intent to BackupRestoreManager");

        // The action string "restore" is what this screen sends; startNextAction sends other
        // action strings to the same service.
        Intent backup_mgr = new Intent("restore");
        backup_mgr.setClassName("com.htc.backup", "com.htc.backup.BackupRestoreManager");
        backup_mgr.addCategory(Intent.CATEGORY_DEFAULT);
        backup_mgr.putExtra("storage_restore_filename", backupFileName);
        startService(backup_mgr);
    }
    
    @Override
    public void doBack(View v) {
        setResult(OobeConstants.RESULT_BACK_KEY);
        finish();
    }
    
    
    @Override
    public void doNext(View v) {
        ProvisioningStatus provisioningStatus = new ProvisioningStatus(this);
        // Read before clear(), because clearing the provisioning status discards the origin this
        // switch needs.
        Origin previousOrigin = provisioningStatus.getOrigin();
        provisioningStatus.clear();

        switch (previousOrigin) {
        case LAUNCHER:
            // A launcher origin schedules a backup on older platforms; on Android M it calls
            // Launcher.setClearData instead.
            if (!isAndroidM) {
                Launcher.showScheduleBackup(this);
            } else {
                Launcher.setClearData();
            }
            break;
        case OOBE:
        case NONE:
            break;
        // Any other origin is only logged; the screen still finishes with RESULT_OK.
        default:
            LOGGER.warn("Did not expect origin " + previousOrigin);
        }
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    /**
     * Retry entry point for the download-failure dialogs, the "mobile" dialog dismissal and the
     * polling path. It needs networkOk, which shows its own dialog when it returns false.
     */
    void handleRestoreRetry() {
        // Check if internet connection is available, if no - show the no network dialog, if
        // yes - restart the restore
        if (networkOk()) {
            LOGGER.debug("Handle restore retry called.");
            // commit writes synchronously, so old statuses and "done" are gone before the service
            // restarts and before recreate() makes polling read the file again.
            restoreProgressSharedPref.edit().clear().commit();
            // Clear the restore progress list.
            progressReceiver.resetProgressAdapter();

            // The service must be started here: recreate() passes a non-null bundle, so the
            // rebuilt onCreate does not start it.
            startBackupManagerService();
            // The rebuilt screen saves and restores the list just cleared, so it starts empty but
            // keeps firstTimeRun false and keeps the dismissed flag.
            recreate();
        } else {
            // Without a network the screen stays open; progress state is wiped and the restore is
            // marked as not run, with restoreCancel and restorePaused reset.
            restoreProgressSharedPref.edit().clear().apply();
            // Clear the restore progress list.
            progressReceiver.resetProgressAdapter();
            RestoreWorkflow.setRestoreAsNerverRun(getApplicationContext());
            PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putBoolean("restoreCancel", false)
            .apply();
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("restorePaused", false)
                .apply();
            // Puts the "brm" preferences' currentState back to "ready" in the same no-network
            // reset.
            getSharedPreferences("brm", Context.MODE_PRIVATE).edit().putString("currentState", 
                "ready").apply();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        footer.removeView(btnBack);
        footer.removeView(btnNext);
        // With language "ar": portrait gives Next then Back, landscape Back then Next. Other
        // languages use the reverse order in each orientation.
        if (ARABIC_LANGUAGE_CODE.equalsIgnoreCase(Locale.getDefault().getLanguage())) {

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                footer.addView(btnNext);
                footer.addView(btnBack);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                footer.addView(btnBack);
                footer.addView(btnNext);
            }
        }
        else {

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                footer.addView(btnBack);
                footer.addView(btnNext);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                footer.addView(btnNext);
                footer.addView(btnBack);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, 5, 6);
        LOGGER.debug("onCreate restore progress screen");
        isAndroidM = Utility.isAndroidM();

        // Do not enable the back button during restore, or when restore is complete.
        btnBack.setVisibility(View.VISIBLE);
        // Back stays disabled for the whole screen; Next stays disabled until prepareFinishRestore
        // runs.
        btnBack.setEnabled(false);
        btnNext.setEnabled(false);
        btnNext.setVisibility(View.VISIBLE);
        // On Android M the Next button gets the plain "next" label.
        if (isAndroidM) {
            btnNext.setText(getString(R.string.oobe_next));
        }
        
        setTitleText(R.string.oobe_restore_progress_title_restoring);
        setCallToAction(R.string.oobe_restore_progress_restoring_summary);
        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            // Only read when present, so backupFileName stays null otherwise and the service
            // receives a null extra.
            if (currentIntent.hasExtra("storage_restore_filename")) {
                backupFileName = currentIntent.getStringExtra("storage_restore_filename");
            }
        }
        
        HtcListView progressListView;
        setSubContentView(R.layout.htc1style_restore_progress_layout);

        // The download section views are looked up once here; both receivers and the polling code
        // later show, hide or update them.
        restoreProgressDataDownloadLayout = (LinearLayout) findViewById(R.id.restore_progress_download_layout);
        restoreDataDownloadProgressItem = (HtcListItem2LineTextProgressBar) findViewById(R.id.oobe_restore_download_list_item_progress);
        restoreDataDownloadProgressItem.setPrimaryText(R.string.oobe_restore_progress_download_started);
        
        restoreDataDownloadProgress = restoreDataDownloadProgressItem.getProgressBar();
        int downloadProgressBarColor = HtcCommonUtil.getCommonThemeColor(this, R.color.cc_theme_color);
        restoreDataDownloadProgress.setBackgroundColor(downloadProgressBarColor);
        
        progressListView = (HtcListView) findViewById(R.id.restore_progress_list);
        // Created before the receiver so setAdapter below can share it; rows are filled only by
        // the receiver or by restoreFromSavedState.
        progressAdapter = new RestoreProgressAdapter(this, R.layout.oobe_restore_progress_item);
        progressListView.setAdapter(progressAdapter);

        // Its constructor fills the status-text map from string resources, so it is built inside
        // onCreate, where resources can be read.
        progressReceiver = new RestoreProgressReceiver();
        progressReceiver.setAdapter(progressAdapter);

        // Wraps progressReceiver so each status broadcast is forwarded to onReceiveProgressEvent.
        restoreProgressBroadcastReceiver = new RestoreProgressBroadcastReceiver(progressReceiver);
        
        // Copies counters from each download broadcast into the bar and texts. Example: progress
        // 30, max 120, percent 25 sets the bar to 30 of 120, formats the status string with 30 and
        // 120, and stamps "25%". Missing extras read as 0.
        restoreFilesDownloadProgressBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                LOGGER.debug("Download progress event received.");
                int max = intent.getIntExtra("progressbar_max", 0);
                int progress = intent.getIntExtra("progressbar", 0);
                int percent = intent.getIntExtra("complete_percentage", 0);

                LOGGER.debug("Download progress event received.  {} / {}  = {}  ", progress, max,
                    percent);
                restoreDataDownloadProgress.setMax(max);
                restoreDataDownloadProgress.setProgress(progress);
                restoreDataDownloadProgressItem.setSecondaryText(String.format(getResources().getString(R.string.oobe_restore_file_download_status_text),
                        progress, max));
                restoreDataDownloadProgressItem.setSecondaryStampText(percent + "%");
            }
            
        };

        // Set before any event handler can run, since receivers are only registered in onResume
        // and every receiver method reads this field.
        restoreProgressSharedPref =
        getSharedPreferences("restore_progress_preference", MODE_PRIVATE);
        
        /* If the activity is being recreated, no need to start the restore process again. */ 
        if (savedInstanceState == null) {
            // A non-null bundle means recreation, including the one from handleRestoreRetry, so
            // the service is not started a second time.
            startBackupManagerService();
        }
    }

    /**
     * Cancellation of any dialog is ignored here; only dismissal has effects.
     */
    @Override
    public void onDialogCancel(String tag) {
    }

    @Override
    public void onDialogDismiss(String tag) {
        // Kept apart from the chain below, so the flag is set even though no branch matches this
        // tag.
        if (tag.equals("RestoreResultDialog")) {
            isCompletionDialogDismissed = true;
        }
        if (tag.equals("wifi")) {
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            doBack(null);
        } else if (tag.equals("mobile")) {
            handleRestoreRetry();
        } else if (tag.equals("cancel")) {
            doBack(null);
        }
    }

    @Override
    protected void onPause() {
        if (timer != null) {
            LOGGER.debug("timer cancel onPause");
            timer.cancel();
            timer = null;
        }
        // Each unregister pairs with a register in onResume, so the receivers are only registered
        // while the screen is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(restoreProgressBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(restoreFilesDownloadProgressBroadcastReceiver);
        super.onPause();
    }

    /**
     * Called to recreate the activity proceed from the last successfully saved bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so the adapter and receiver exist when the
        // saved list is replayed into them.
        LOGGER.debug("Recreating activity from a saved bundle={}",
            CSBIHelper.dumpBundle(savedInstanceState));

        // An absent "saved_instance" entry gives null, which restoreFromSavedState ignores.
        restoreFromSavedState(savedInstanceState.getParcelableArrayList("saved_instance"));
        // Absent booleans read as false; this makes the next onResume run the completion check.
        firstTimeRun = savedInstanceState.getBoolean(FIRST_TIME_RUN);
        isCompletionDialogDismissed = savedInstanceState.getBoolean(IS_COMPLETION_DIALOG_DISMISSED);
    }

           
    @Override
    protected void onResume() {
        // Polls the preferences at the configured rate so progress the service stored without a
        // broadcast still reaches the list.
        super.onResume();
        LOGGER.debug("onResume");
        // Poll the restore progress at the configured rate
        if (timer == null) {
            
            // The rate is both the initial delay and the period in milliseconds. Example: 2000
            // means a first tick 2 s after resume, then every 2 s. Timer rejects a period of 0 or
            // less with IllegalArgumentException.
            int rate = DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext())
                                        .getConfig().getRestoreProgressTimeout();
            LOGGER.debug("rate={}", rate);
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // The Timer thread only posts; the sync and the completion check run on the
                    // main thread through handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LOGGER.info("schedule check is restore completed, thread id={}", Thread.currentThread().getId());
                           
                            // Same sync-then-check sequence as the resume path below; firstTimeRun
                            // is already false by the first tick.
                            if (progressReceiver != null) {
                                progressReceiver.updateRestoreProgressStateFromSharedPref();
                                if (!firstTimeRun) {
                                    if (isoobeRestoreCompleted()) {
                                        prepareFinishRestore();
                                    }
                                }
                            }
                        }
                    });
                }

            }, rate, rate);
        }

        // Immediate catch-up on resume, so the list reflects the preferences without waiting one
        // period.
        progressReceiver.updateRestoreProgressStateFromSharedPref();
        if (!firstTimeRun) {
            if (isoobeRestoreCompleted()) {
                prepareFinishRestore();
            }
        } else {
            firstTimeRun = false;
        }

        LOGGER.debug("going to register broadcast listener.");
        // Registered after the sync; the action strings must match exactly what the senders
        // broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(restoreProgressBroadcastReceiver,
                (new IntentFilter("com.htc.backup.oobe.RestoreProgress.UpdateProgress")));
        LOGGER.debug("Registered broadcast listener.");

        LocalBroadcastManager.getInstance(this).registerReceiver(restoreFilesDownloadProgressBroadcastReceiver,
                (new IntentFilter("com.htc.backup.oobe.RestoreProgress.DownloadProgress")));
    
    }    

    /**
     * Called by the OS upon activity death or re-creation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LOGGER.debug("onSaveInstanceState, bundle={}", CSBIHelper.dumpBundle(outState));

        // Saves the list as the receiver's current item objects in map order, together with the
        // two flags restored in onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        if (progressReceiver != null) {
            outState.putParcelableArrayList("saved_instance",
                progressReceiver.getcurrentProgressState());
        }
        outState.putBoolean(FIRST_TIME_RUN, firstTimeRun);
        outState.putBoolean(IS_COMPLETION_DIALOG_DISMISSED, isCompletionDialogDismissed);
    }
    
    
    @Override
    public String returnCallingActivityIntension () {
        return "restore"; 
    }
    
    /**
     * Builds the result dialog for a mode and shows it under the tag prepareFinishRestore looks
     * for. Any mode other than DIALOG_FAILURE or DIALOG_SUCCESS takes the partial branch.
     */
    public void showCompletionDialog(int mode) {
        int titleText = R.string.oobe_dialog_restore_success_title;
        int restore_result_text;
        int restore_result_btn_apk;
        
        // Success and partial keep this summary unless the China storage check is true; failure
        // always passes 0.
        int summary = R.string.oobe_apk_backup_info_ALL_CHINA;

        if (mode == DIALOG_FAILURE) {
                
                titleText = R.string.oobe_dialog_restore_failed_title;
                restore_result_text = R.string.oobe_dialog_restore_failed_text;
                restore_result_btn_apk = 2131427490;
                summary = 0;
        }
        else if (mode == DIALOG_SUCCESS) {
            
            restore_result_text = R.string.oobe_dialog_restore_success_text;
            restore_result_btn_apk = 2131427486;
            
            if (StorageFactory.isChina(getApplicationContext())) {
                summary = 0;
            } 
        }
        else {
        
            restore_result_text = 2131427496;
            restore_result_btn_apk = 2131427497;
            
            if (StorageFactory.isChina(getApplicationContext())) {
                summary = 0;
            } 
        }
        // The button resource reaches the dialog only when the config model is available and APK
        // backup is enabled; otherwise 0 is passed for it.
        if (DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext()).isAvailable()
                && DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext()).getConfig().isApkBackupEnabled()) {
            // APK backup is enabled, show the dialog with the apps install button
            RestoreResultDialog dialog = RestoreResultDialog.newInstance(titleText,
                    restore_result_text, restore_result_btn_apk, summary);
            dialog.show(getFragmentManager(), "RESTORE_RESULT_DIALOG");
        }
        else { 
            RestoreResultDialog dialog = RestoreResultDialog.newInstance(titleText, restore_result_text, 0, summary);
            dialog.show(getFragmentManager(), "RESTORE_RESULT_DIALOG");
        }     
    }
    
    /**
     * Starts the service by class with only an action string, no extras; used by the
     * download-failure dialog buttons in RetryDownloadPath.
     */
    void startNextAction(String action) {

        Intent backupRestoreManager = new Intent();
        backupRestoreManager.setClass(this, BackupRestoreManager.class);
        backupRestoreManager.setAction(action);
        startService(backupRestoreManager);
    }

    /**
     * Inner class so it can use the activity's preferences, views, strings and
     * prepareFinishRestore directly. It keeps progressEventMap and the shared adapter in step, one
     * entry per restore item name.
     */
    public class RestoreProgressReceiver {
        public static final String ACTION_RESP = "com.htc.backup.intent.action.MESSAGE_PROCESSED";
        public static final String RESTORE_SERVICE_INTENT_ACTION = "BackupRestoreManager";
        /**
         * Set through setAdapter after construction; every update method dereferences it.
         */
        private ArrayAdapter<RestoreProgressEventItem> progress_adapter;
        
        /**
         * Key is the item name; insertion order is also the row order saved by
         * getcurrentProgressState. restoreFromSavedState swaps in a new map.
         */
        LinkedHashMap<String, RestoreProgressEventItem> progressEventMap;
        /**
         * Key is the status text followed by the item name, for example "-1SMS" for the failed SMS
         * text; a name with no entry yields a null display text.
         */
        private HashMap<String, String> progressCategoryToDisplayNameMap;
        
        /**
         * Starts with an empty map; rows appear only through events, polling or a saved-state
         * replay.
         */
        public RestoreProgressReceiver() {
            progressEventMap = new LinkedHashMap<String, RestoreProgressEventItem>();
            initProgressCategoryToDisplayNameMap();
        }
        
        /**
         * The "Download" texts are added every time; the other items get texts only when their
         * exact name appears in RESTORE_PROGRESS_STRINGS and matches one of the cases below.
         */
        private void initProgressCategoryToDisplayNameMap() {
            progressCategoryToDisplayNameMap = new HashMap<String, String>();
            progressCategoryToDisplayNameMap.put("0" + "Download", getString(R.string.oobe_restore_progress_download_started));
            progressCategoryToDisplayNameMap.put("1" + "Download", getString(R.string.oobe_restore_progress_download_success));
            progressCategoryToDisplayNameMap.put("-1" + "Download", getString(R.string.oobe_restore_progress_download_failed));

            for (final String currentReceivedBackItem: BackupConstants.RESTORE_PROGRESS_STRINGS) {
                if (currentReceivedBackItem.equals("Bookmarks")) {
                    progressCategoryToDisplayNameMap.put("0" + "Bookmarks", getString(R.string.oobe_restore_progress_bookmark_started));
                    progressCategoryToDisplayNameMap.put("1" + "Bookmarks", getString(R.string.oobe_restore_progress_bookmark_success));
                    progressCategoryToDisplayNameMap.put("-1" + "Bookmarks", getString(R.string.oobe_restore_progress_bookmark_failed));
                }
                else
                if (currentReceivedBackItem.equals("Accounts")) {
                    progressCategoryToDisplayNameMap.put("0" + "Accounts", getString(R.string.oobe_restore_progress_accounts_started));
                    progressCategoryToDisplayNameMap.put("1" + "Accounts", getString(R.string.oobe_restore_progress_accounts_success));
                    progressCategoryToDisplayNameMap.put("-1" + "Accounts", getString(R.string.oobe_restore_progress_accounts_failed));
                }
                else if (currentReceivedBackItem.equals("Phone Settings")) {
                    progressCategoryToDisplayNameMap.put("0" + "Phone Settings", getString(R.string.oobe_restore_progress_phone_settings_start));
                    progressCategoryToDisplayNameMap.put("1" + "Phone Settings", getString(R.string.oobe_restore_progress_phone_settings_success));
                    progressCategoryToDisplayNameMap.put("-1" + "Phone Settings", getString(R.string.oobe_restore_progress_phone_settings_failed));
                }
                else if (currentReceivedBackItem.equals("Personal Dictionary")) {
                    progressCategoryToDisplayNameMap.put("0" + "Personal Dictionary", getString(R.string.oobe_restore_progress_personal_dictionary_start));
                    progressCategoryToDisplayNameMap.put("1" + "Personal Dictionary", getString(R.string.oobe_restore_progress_personal_dictionary_success));
                    progressCategoryToDisplayNameMap.put("-1" + "Personal Dictionary", getString(R.string.oobe_restore_progress_personal_dictionary_failed));
               }
                else if (currentReceivedBackItem.equals("Wi-Fi Networks")) {
                    progressCategoryToDisplayNameMap.put("0" + "Wi-Fi Networks", getString(R.string.oobe_restore_progress_wifi_start));
                    progressCategoryToDisplayNameMap.put("1" + "Wi-Fi Networks", getString(R.string.oobe_restore_progress_wifi_success));
                    progressCategoryToDisplayNameMap.put("-1" + "Wi-Fi Networks", getString(R.string.oobe_restore_progress_wifi_failed));            
               }
                else if (currentReceivedBackItem.equals("Contacts/Call logs ")) {
                    progressCategoryToDisplayNameMap.put("0" + "Contacts/Call logs ", getString(R.string.oobe_restore_progress_contacts_start));
                    progressCategoryToDisplayNameMap.put("1" + "Contacts/Call logs ", getString(R.string.oobe_restore_progress_contacts_success));
                    progressCategoryToDisplayNameMap.put("-1" + "Contacts/Call logs ", getString(R.string.oobe_restore_progress_contacts_failed)); 
               } 
                else if (currentReceivedBackItem.equals("SMS")) {
                    progressCategoryToDisplayNameMap.put("0" + "SMS", getString(R.string.oobe_restore_progress_messages_start));
                    progressCategoryToDisplayNameMap.put("1" + "SMS", getString(R.string.oobe_restore_progress_messages_success));
                    progressCategoryToDisplayNameMap.put("-1" + "SMS", getString(R.string.oobe_restore_progress_messages_failed));            
               }
            }

    }

        /**
         * Gets current progress states as a list of RestoreProgressEventItem.
         * 
         * Used to save the state of the restore when the activity is destroyed and recreated.
         * 
         * @return Current progress state of restoring process as ArrayList<RestoreProgressEventItem>.
         */
        public ArrayList<RestoreProgressEventItem> getcurrentProgressState() {
            // The returned list is new, but it holds the map's own item objects, not copies.
            Iterator<String> it = progressEventMap.keySet().iterator();
            ArrayList<RestoreProgressEventItem> tempList = new ArrayList<RestoreProgressEventItem>();
            while (it.hasNext()) {
                RestoreProgressEventItem item = progressEventMap.get(it.next());
                tempList.add(item);
            }

            return tempList;
        }

        /**
         * Handles incoming progress messages.
         * 
         * The status of a key can be: 0 - in progress, 1 - succeeded, -1 - failed.
         * 
         * @param changedKey
         *            - key which is changed or send by the Broadcast Message.
         * @param newStatus
         */

        public void onReceiveProgressEvent(final String changedKey, final int newStatus) {

            // Dispatches on the key: "done" ends the restore, "init" seeds rows for items the
            // preferences already hold, and any other key is one item's status change.
            RestoreProgress.LOGGER.debug("onReceive " + changedKey);
            if (changedKey.equals("done")) {

                // All restore items are complete.
                // Show dialogs to alert user of completion of restore
                prepareFinishRestore();
                
                // Runs after the result dialog has been requested.
                ClearTempTokenCleanup.check(getApplicationContext());

            } else if (changedKey.equals("init")) {
                
                // Iterate through the various items which might be restored.
                for (String restoreItem: BackupConstants.RESTORE_PROGRESS_STRINGS) {
                    
                    // If preference exists for the restore key, process it.
                    if (restoreProgressSharedPref.contains(restoreItem)) {
                        // "init" sets each known item to in progress (0), whatever value its
                        // preference holds.
                        RestoreProgressEventItem restore_items = new RestoreProgressEventItem(restoreItem, 0);
                        restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("0" + restoreItem));
                        // If progress bar table does not have the item, add it, otherwise, update contents of the current progress item entry.
                        if (progressEventMap.containsKey(restoreItem)) {
                            progressEventMap.put(restoreItem, restore_items);
                            // ArrayAdapter.getPosition finds the row through equals, so the row
                            // updated is the one that equals of the new object matches. Afterwards
                            // the map holds the new object and the row keeps the earlier one,
                            // updated to the same text and status.
                            int index = progress_adapter.getPosition(restore_items);
                            RestoreProgressEventItem prev_item = progress_adapter.getItem(index);
                            RestoreProgress.LOGGER.info("prev_state={}, status={}", prev_item.getApp_or_setting_name(), prev_item.getStatus());
                            prev_item.setDisplay_name(restore_items.getDisplay_name());
                            prev_item.setStatus(restore_items.getStatus());
                            
                        } else {
                            progressEventMap.put(restoreItem, restore_items);
                            progress_adapter.add(restore_items);
                            progress_adapter.notifyDataSetChanged();
                        }
                        
                    }
                }
            } else {
                
                // An in-progress download only reveals the download section and returns, so it
                // never becomes a list row or reaches the retry handling below.
                if (changedKey.equals("Download")) {
                    if (newStatus == 0) {
                        // show the download progress layout, if it's not showing now
                        if (restoreProgressDataDownloadLayout.getVisibility() == View.GONE) {
                            restoreProgressDataDownloadLayout.setVisibility(View.VISIBLE);
                            HtcListItem result = (HtcListItem) findViewById(R.id.oobe_restore_download_list_item);
                            if (result != null) {
                                result.setVisibility(View.VISIBLE);
                            }
                        }
                        return;
                    } else {
                        // A finished download, either 1 or -1, hides the section and then
                        // continues, so it gets a "Download" row like any other item.
                        restoreProgressDataDownloadLayout.setVisibility(View.GONE);
                        HtcListItem result = (HtcListItem) findViewById(R.id.oobe_restore_download_list_item);
                        if (result != null) {
                            result.setVisibility(View.GONE);
                        }
                    }
                }

                RestoreProgress.LOGGER.debug("changedKey={}, status={}", changedKey, newStatus);

                    // Stays null for statuses other than 0, 1 and -1, and such events leave the
                    // list unchanged.
                    RestoreProgressEventItem restore_items = null;

                    if (newStatus == 0) {
                        restore_items = new RestoreProgressEventItem(changedKey, 0);
                        restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("0" + changedKey));
                    }
                    else if (newStatus==1) {
                        restore_items = new RestoreProgressEventItem(changedKey, 1);
                        restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("1" + changedKey));
                    }
                    else if (newStatus==-1) {
                        restore_items = new RestoreProgressEventItem(changedKey, -1);
                        restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("-1" + changedKey));
                    }
                    
                    if (restore_items != null) {
                        // If progress bar table does not have the item, add it, otherwise, update contents of the current progress item entry.
                        if (progressEventMap.containsKey(changedKey)) {
                            // Same in-place row update as in the "init" branch.
                            progressEventMap.put(changedKey, restore_items);
                            int index = progress_adapter.getPosition(restore_items);
                            RestoreProgressEventItem prev_item = progress_adapter.getItem(index);
                            prev_item.setDisplay_name(restore_items.getDisplay_name());
                            prev_item.setStatus(restore_items.getStatus());
                        } else {
                            progressEventMap.put(changedKey, restore_items);
                            progress_adapter.add(restore_items);
                        }
                        // Runs for both the update and the add case so the list redraws.
                        progress_adapter.notifyDataSetChanged();
                    }
                
                /**
                 * If the file download failed, show the download failure dialog.
                 */
                RetryDownloadPath retryDownloadPath = new RetryDownloadPath(RestoreProgress.this,
                    restoreProgressSharedPref,
                    new HtcAlertDialog.Builder(RestoreProgress.this));
                // A new helper is made per event, but it only acts for "Download" with -1: it
                // clears the preferences and shows its failure dialog.
                retryDownloadPath.invokeIfRestoreDownloadAndError(changedKey, newStatus);
            }
        }

        /**
         * Clears the java collection and the list view adapter together, so that they stay consistent.
         */
        public void resetProgressAdapter() {
            // Clears the adapter and the map together so neither keeps rows the other lacks.
            progress_adapter.clear();
            progressEventMap.clear();
            progress_adapter.notifyDataSetChanged();
        }

        /**
         * Must be called before any event or poll reaches this receiver; onCreate does it right
         * after construction.
         */
        public void setAdapter(final ArrayAdapter<RestoreProgressEventItem> aAdapterInstance) {
            progress_adapter = aAdapterInstance;
        }

        /**
         * Lets restoreFromSavedState install a freshly filled map.
         */
        public void setProgressEventMap(LinkedHashMap<String, RestoreProgressEventItem> aProgressEventMap) {
            progressEventMap = aProgressEventMap;
        }
        
        /**
         * Syncs the progress list with the restore progress preferences.
         */
        public void updateRestoreProgressStateFromSharedPref() {
            // Mirrors the preferences into the list. It is called on every resume and timer tick,
            // so each step compares before changing and adds rows only for names not yet in the
            // map.
            RestoreProgress.LOGGER.debug("updateRestoreProgressStateFromSharedPref");
            if (restoreProgressSharedPref.contains("Download")) {

                // A "Download" value of 0 means still downloading; any other value ends the
                // download section.
                int download_start_status = restoreProgressSharedPref.getInt("Download", 0);

                if (download_start_status == 0) {

                    // Stored counters let the bar catch up after broadcasts were missed while
                    // paused; missing ones read as 0.
                    int max = restoreProgressSharedPref.getInt("progressbar_max", 0);
                    int progress_synv = restoreProgressSharedPref.getInt("progressbar", 0);
                    int percent = restoreProgressSharedPref.getInt("complete_percentage", 0);

                    restoreDataDownloadProgress.setMax(max);
                    restoreDataDownloadProgress.setProgress(progress_synv);
                    restoreDataDownloadProgressItem.setSecondaryText(String.format(getResources().getString(R.string.oobe_restore_file_download_status_text),
                            progress_synv, max));
                    restoreDataDownloadProgressItem.setSecondaryStampText(percent + "%");

                } else {

                    restoreProgressDataDownloadLayout.setVisibility(View.GONE);

                    // The finished download item is removed from its parent, so on later polls
                    // findViewById returns null and this step is skipped.
                    HtcListItem result = (HtcListItem) findViewById(R.id.oobe_restore_download_list_item);
                    if (result != null) {
                        LinearLayout parenLayout = (LinearLayout) result.getParent();
                        parenLayout.removeView(result);
                    }
                    // An existing "Download" row changes only when its status differs from the
                    // preference, which keeps repeated polls from redrawing.
                    if (progressEventMap.containsKey("Download")) {
                        RestoreProgressEventItem restore_items = progressEventMap.get("Download");

                        if (restore_items.status != download_start_status) {

                            restore_items.status = restoreProgressSharedPref.getInt("Download", 0);

                            if (restore_items.status == 1) {
                                restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("1"+restore_items.app_or_setting_name));
                            }
                              else {
                                restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("-1"+restore_items.app_or_setting_name));
                            }

                            int index = progress_adapter.getPosition(restore_items);
                            RestoreProgressEventItem prev_item = progress_adapter.getItem(index);
                            prev_item.setDisplay_name(restore_items.getDisplay_name());
                            prev_item.setStatus(restore_items.getStatus());

                            progress_adapter.notifyDataSetChanged();

                        }
                    } else {

                        // A first sight of a finished download adds a success row for 1; any other
                        // non-zero value adds a failed row.
                        if (download_start_status == 1) {

                            RestoreProgressEventItem restore_items = new RestoreProgressEventItem("Download", 1);

                            restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("1"+restore_items.getApp_or_setting_name()));
                            progressEventMap.put("Download", restore_items);
                            progress_adapter.add(restore_items);
                            progress_adapter.notifyDataSetChanged();

                        }
                        else {
                            RestoreProgressEventItem restore_items = new RestoreProgressEventItem("Download", -1);

                            restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("-1" + restore_items.getApp_or_setting_name()));
                            progressEventMap.put("Download", restore_items);
                            progress_adapter.add(restore_items);
                            progress_adapter.notifyDataSetChanged();
                            
                            // commit clears every key, "Download" included, so the next poll no
                            // longer sees the failure and the dialog below appears once per failed
                            // download.
                            restoreProgressSharedPref.edit().clear().commit();
                            showFileDownloadFailDialog();
                        }

                    }

                }
            }

            // Same sync for each known item name that has a stored status, whether or not a
            // broadcast arrived.
            for (final String currentReceivedBackItem: BackupConstants.RESTORE_PROGRESS_STRINGS) {
                if (restoreProgressSharedPref.contains(currentReceivedBackItem)) {
                    if (progressEventMap.containsKey(currentReceivedBackItem)) {
                        RestoreProgressEventItem restore_items = progressEventMap.get(currentReceivedBackItem);
                        RestoreProgress.LOGGER.info("progressEventMap, name={}, status={}, pref={}", currentReceivedBackItem, restore_items.status, 
                                restoreProgressSharedPref.getInt(currentReceivedBackItem, 0));
                        // Here the map object itself is updated, then the matching row found
                        // through getPosition gets the same text and status.
                        if (restore_items.status != restoreProgressSharedPref.getInt(currentReceivedBackItem, 0)) {
                            restore_items.status = restoreProgressSharedPref.getInt(currentReceivedBackItem, 0);

                            if (restore_items.status == 1)
                                restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("1"+restore_items.app_or_setting_name));
                            
                            else
                                restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("-1"+restore_items.app_or_setting_name));

                            int index = progress_adapter.getPosition(restore_items);
                            RestoreProgressEventItem prev_item = progress_adapter.getItem(index);
                            prev_item.setDisplay_name(restore_items.getDisplay_name());
                            prev_item.setStatus(restore_items.getStatus());

                            progress_adapter.notifyDataSetChanged();

                        }

                    } else {

                        // A new row takes the stored status; a value outside 0, 1 and -1 leaves
                        // its display text unset.
                        RestoreProgressEventItem restore_items =
                                        new RestoreProgressEventItem(currentReceivedBackItem, restoreProgressSharedPref.getInt(currentReceivedBackItem,
                                            0));

                        RestoreProgress.LOGGER.info("item name={}, status={}, pref={}", currentReceivedBackItem, restore_items.status);
                        
                        if (restore_items.getStatus() == 0)
                            restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("0"+restore_items.getApp_or_setting_name()));
                        
                        else if (restore_items.getStatus() == 1)
                            restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("1"+restore_items.getApp_or_setting_name()));
                        
                        else if (restore_items.getStatus() == -1)
                            restore_items.setDisplay_name(progressCategoryToDisplayNameMap.get("-1"+restore_items.getApp_or_setting_name()));

                        // Added to the map and the adapter together so later polls take the update
                        // branch for this name.
                        progressEventMap.put(currentReceivedBackItem, restore_items);

                        progress_adapter.add(restore_items);
                        progress_adapter.notifyDataSetChanged();
                    }
            }

        }
    }
    }

    /**
     * Static so it holds no activity reference itself; it only forwards intents to the receiver it
     * was given.
     */
    static class RestoreProgressBroadcastReceiver extends BroadcastReceiver {

        private final RestoreProgressReceiver progressReceiver;

        public RestoreProgressBroadcastReceiver (final RestoreProgressReceiver progressReceiver) {
            this.progressReceiver = progressReceiver;
        }

        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {

            // Intents without a key are ignored; a missing status extra reads as 0, in progress.
            String restore_progress_log = aIntent.getStringExtra("restore_progress_update_key");
            int log_type = aIntent.getIntExtra("restore_progress_update_key_status", 0);
            RestoreProgress.LOGGER.debug("broadcast intent key: {} , updated status: {}", restore_progress_log, log_type);
            if (restore_progress_log != null) {
                progressReceiver.onReceiveProgressEvent(restore_progress_log, log_type);
            }

        }

    }

    /**
     * Retry download path
     */
    static class RetryDownloadPath {

        /**
         * Activity whose retry and service actions the dialog buttons call.
         */
        final RestoreProgress progress;
        
        private final HtcAlertDialog.Builder builder;
        private final SharedPreferences preferences;
        /**
         * Static, so it outlives the instance that built it and holds the dialog from the latest
         * showFileDownloadFailDialog call.
         */
        static HtcAlertDialog dialog;

        /**
         * Instances are made per progress event, each with a fresh dialog builder.
         */
        public RetryDownloadPath(final RestoreProgress progress, final SharedPreferences preferences, final HtcAlertDialog.Builder builder) {
            this.progress = progress;
            this.preferences = preferences;
            this.builder = builder;
        }
        
        public void invokeIfRestoreDownloadAndError (final String changedKey, final int newStatus) {
            // Only a failed download acts; every other key or status leaves state untouched.
            if (changedKey.equals("Download") && newStatus == -1) {
                
                // remove all keys in progress
                preferences.edit().clear().commit();

                showFileDownloadFailDialog();
            }
        }

        /**
         * If download fails, show 2 options:
         * 1. Skip restore and continue
         * 2. Retry download.
         */
        public void showFileDownloadFailDialog() {

            // Non-cancelable dialog with Skip, which asks the service to go on without the
            // download, and Try again, which runs handleRestoreRetry.
            builder.setTitle(R.string.oobe_restore_download_dialog_title_failed);
            builder.setMessage(R.string.oobe_restore_download_dialog_content_failed);
            // set the dialog cancelable
            builder.setCancelable(false);
            // Skip sends the action string exactly as written to the service and then dismisses.
            builder.setPositiveButton(R.string.oobe_none_skip,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progress.startNextAction("partailRestore");
                            dialog.dismiss();
                        }
                    });
            builder.setNeutralButton(R.string.oobe_try_again_btn_cap,
                    new NeutralButtonListener());
            // Kept in the static field so isNoNetwokDialogShown can report whether it is showing.
            dialog = builder.create();
            dialog.show();
        }

        /**
         * Asks the service to cancel for a retry, dismisses, and closes the screen with the back
         * result.
         */
        class NegativeButtonListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                progress.startNextAction("restoreCancelForRetry");
                dialog.dismiss();
                // Tear down the activity
                progress.doBack(null);
            }

        }

        class NeutralButtonListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Dismissed first, because handleRestoreRetry may recreate the activity that owns
                // this dialog.
                dialog.dismiss();
                progress.handleRestoreRetry();
            }

        }

    }
    
}
