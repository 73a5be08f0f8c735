package com.htc.backup.task.restore;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.backup.BackupRestoreManager;
import com.htc.backup.Transport;
import com.htc.backup.device.NetworkStatus;
import com.htc.backup.oobe.CheckForWifiDialog;
import com.htc.backup.oobe.NoNetworkDialog;
import com.htc.backup.oobe.RestoreProgress;
import com.htc.backup.oobe.util.BackupConstants;
import com.htc.backup.receiver.ClearEngineStatusReceiver;
import com.htc.backup.state.RestoreStatus;
import com.htc.backup.task.ForegroundTaskService;
import com.htc.backup.task.TaskProgress;
import com.htc.cs.backup.PackageUtility;
import com.htc.cs.backup.TypePrefix;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.LocalStorage;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.controller.BSStorageController;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.CSBIHelper;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents participating objects and components in a restore workflow.
 */
@TargetApi(16)
public class RestoreWorkflow {
    
    /** The LOGGER. */
    static final Logger LOGGER = LoggerFactory.getLogger(RestoreWorkflow.class);
    
    private static final String CLASS_SIMPLE_NAME = RestoreWorkflow.class.getSimpleName();
    
    private static final int MAX_RETRY_COUNT = 3;
    private static final int NOTIFICATION_ID = 127;
    /** context for the service. */
    Context context;

    /** storage to get data from. */
    Storage storage;
    
    /** app model, for getting preferences values. */
    AppModel appModel;
    
    /** DM config settings. */
    DMConfigModelDataBinding dmConfig;
    
    /** manifest manager. */
    ManifestManager manager;
    
    /** restore status. */
    RestoreStatus restoreStatus;
    
    /** Network connectivity status. */
    NetworkStatus networkStatus;
    
    /** current restore step. */
    RestoreStep currentRestoreStep;
    
    /** the restore dispatcher runner. */
    RestoreDispatcherRunner runner;
    
    /** restore set. */
    String restoreSet;
    
    /** Sorted list of package names for bookmarks. */
    static ArrayList<String> bookmarks = new ArrayList<String>(Arrays.asList(
            "ba$com.android.browser"
            ));
    
    /** Sorted list of package names for Dictionary. */
    static ArrayList<String> dictionary = new ArrayList<String>(Arrays.asList(
            "ba$com.htc.android.htcime"
            ));
    
    /** Sorted list of package names for Wi-Fi Networks. */
    static ArrayList<String> wifi = new ArrayList<String>(Arrays.asList(
            "ba$com.android.providers.settings"
            ));
    
    /** Sorted list of package names for Prism. */
    static ArrayList<String> prism = new ArrayList<String>(Arrays.asList(
            "ba$android",
            "ba$com.htc.launcher",
            "ba$com.htc.home.personalize"
            ));

    /**
     * Entries carry the "ba$" prefix. Removal in getOtherPackages and membership checks in
     * oobeRestorePackageNamesList compare these exact strings.
     */
    static ArrayList<String> otherAccounts = new ArrayList<String>(Arrays.asList(
            "ba$com.htc.android.mail"
            ));
    
    static ArrayList<String> contact = new ArrayList<String>(Arrays.asList(
            "ba$com.android.providers.contacts"
            ));
    
    static ArrayList<String> SMS = new ArrayList<String>(Arrays.asList(
            "ba$com.htc.mms.backupagent"
            ));
    
    
    /** The shared preference. */
    SharedPreferences defaultSharedPref;
    
    /** The local storage for checking of alls files were Downloaded */
    LocalStorage localStorage;
    
    /**
     * Static, so the count is shared by every RestoreWorkflow instance in the process. initRestore
     * and doNextRestoreStep reset it.
     */
    private static int mRetryCount = 0;
    
    /**
     * Constructor.
     * 
     * @param context the context of the service.
     * @param storage the storage object for retrieving data.
     * @param appModel the app model.
     * @param manifestManager the manifest manager.
     * @param restoreSet the restore set.
     * @param runner the restore dispatcher runner.
     */
    public RestoreWorkflow(Context context, Storage storage, AppModel appModel,
            ManifestManager manifestManager, String restoreSet, RestoreDispatcherRunner runner) {
        
        this.context = context;
        this.storage = storage;
        this.appModel = appModel;
        this.dmConfig = DMConfigModelDataBinding.getAppDMConfigModel(context);
        this.manager = manifestManager;
        this.restoreSet = restoreSet;
        this.runner = runner;
        this.defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Step timeouts are delivered as a "restoreStepTimeout" intent to BackupRestoreManager.
        restoreStatus = new RestoreStatus(context, new Intent("restoreStepTimeout")
                .setClass(context, BackupRestoreManager.class));
        networkStatus = new NetworkStatus(context);
        localStorage =  LocalStorage.getInstance(context, false);
        LOGGER.debug("RestoreWorkflow start={}", this);
    }
    
    /**
     * Check if the three components - Contact, SMS and WiFi have completed running
     */
    private boolean checkOobeRestoreAllStatesDone() {
        
        SharedPreferences restoreProgress = context.getSharedPreferences("restore_progress_preference", 
                Context.MODE_PRIVATE);
        
        boolean contactsRestoreCompleted = true;
        // This key has a trailing space. It must match the string written by sendOobeProgress and
        // listed in BackupConstants.RESTORE_PROGRESS_STRINGS exactly.
        if (restoreProgress.contains("Contacts/Call logs ")) {
            contactsRestoreCompleted = (restoreProgress.getInt("Contacts/Call logs ", 0) != 0);
        }
        
        boolean smsRestoreCompleted = true;;
        if (restoreProgress.contains("SMS")) {
            smsRestoreCompleted = (restoreProgress.getInt("SMS", 0) != 0);
        }
        
        boolean wifiRestoreCompleted = true;
        if (restoreProgress.contains("Wi-Fi Networks")) {
            wifiRestoreCompleted = (restoreProgress.getInt("Wi-Fi Networks", 0) != 0);
        }
        
        LOGGER.debug("checkOobeRestoreAllStatesDone, contact={}, sms={}, wifi={}", contactsRestoreCompleted, smsRestoreCompleted, wifiRestoreCompleted);
        // Non-short-circuit AND, so all three flags are evaluated. Any nonzero entry counts as
        // settled, including the error value -1. An entry that is absent also counts as settled,
        // which happens when init skipped Contacts or SMS.
        return (contactsRestoreCompleted & smsRestoreCompleted & wifiRestoreCompleted);
    }
    
    /**
     * Force the WIFI connection to be set to on. This is due to the restore of WIFI settings that turns it off while working.
     */
    private void forceWifiConnection() {
        
        LOGGER.debug("Forcing wifi toggle to make sure it comes back during restore step");
        WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mgr.setWifiEnabled(true);
        mgr.startScan();
    }
    
    /**
     * Returns what step in the restore process we are if relevant for OOBE restore check
     */
    public static String getCurrentRestoreStep(Context context) {
        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the name only, defaulting to "Finished" when no restore step is stored.
        String currentRestoreStep =  defaultSharedPref.getString("restoreStep",
                RestoreStep.Finished.toString());
        return currentRestoreStep;
    }
    
    /**
     * Generate the list of account package names based on the DM policy.
     * 
     */
    private List<String> getOobeRestoreAccountsPackageNames() {
        
        Set<String> accounts = storage.getAppList();
        List<String> accountsList = new ArrayList<String>();
        // The static list is cloned so that adding the DM skip entries does not change
        // otherAccounts.
        ArrayList<String> preInstalledAccounts = (ArrayList<String>) otherAccounts.clone();
        preInstalledAccounts.addAll(Arrays.asList(dmConfig.getConfig().getSkipAccountRestore().split(",")));
        
        for (String p : accounts) {
            if (TypePrefix.isAccount(p)) {
                if (keepThisAccount(preInstalledAccounts, p)) {
                    accountsList.add(p);
                } else {
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        LOGGER.debug("Not restoring {} based on DM.", p);
                    }
                }
            }
        }
        
        return accountsList;
    }

    /**
     * Get the list length of prism apps to restore in the OOBE workflow.
     * 
     * @return the number of prism packages.
     */
    public static int getPrismAppCount(){
        return prism.size();
    }

    /**
     * Initialize restore, get manifest, get preferences, etc.
     */
    private void initRestore() {
        
        // Download is reported as running before the manifest package names are loaded.
        sendOobeProgress("Download", 0);
        
        // Extract the package names from manifest
        manager.getPackageNames(true);
        
        BIHelper.restoreStarted(context);
        CSBIHelper.restoreStarted(context);
        // Each new restore starts with a fresh retry budget.
        mRetryCount = 0;
    }

    /**
     * If all the apps were restored successfully.
     * @return true if all apps were restored successfully.
     */
    private boolean isApkRestoreSuccessful () {
        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing flag counts as success, which means no APK retry.
        boolean result = defaultSharedPref.getBoolean("AllAPkRestored", true);
        return result;
    }

    /**
     * Make sure we already have a manifest from this device and that we have a matching BA.zip file as well.
     * @param packageName packageName name of interest
     * @return true if able to retrieve package for restore based on BA.zip and manifest.
     */
    private boolean isPackageAvailableForRestore(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }

        PackageUtility pm = new PackageUtility(context);
        List<String> onDevice = pm.allAgentPackages();
        boolean isOnDeviceManifest = manager.isBackupDataAvailableForPackage(packageName);
        boolean wasDownloaded = false;
        if (isOnDeviceManifest) {
            wasDownloaded = localStorage.isOneFilePresentForThisAgent("ba$" + packageName + ".bak");
        }
        LOGGER.debug("pagckage {} agent is on Device {} is in Manifest {} was Downloaded {} ",
                packageName, onDevice.contains(packageName), isOnDeviceManifest, wasDownloaded);
        // A package counts as restorable only if its agent is on the device, it appears in the
        // manifest and its "ba$<package>.bak" file was downloaded.
        return onDevice.contains(packageName) && isOnDeviceManifest && wasDownloaded;
    }

    /**
     * Returns whether the backup being restored has no package manager metadata entries.
     * @return true if the backup is a pre-incremental backup.
     */
    private boolean isPreIncrementalBackup() {
        // An empty result means the backup has no "ba$@pm@.bak" entities.
        return storage.getPackageEntities("ba$@pm@.bak").isEmpty();
    }

    /**
     * Return true if currently in the AllApps restore Step.
     * @return true if in all apps restore step
     */
    private boolean isRestoringApps() {
        // Checked in this order, so the DM flag and the list build are evaluated only during
        // AllApps.
        return (getCurrentRestoreStep().equals(RestoreStep.AllApps) && dmConfig.getConfig().isApkBackupEnabled() &&
                !getRestoreList(RestoreStep.AllApps).isEmpty());
    }

    /**
     * Check if a download of a file is in progress.
     * @return true if isTransferInProgress.
     */
    private boolean isTransferInProgress() {
        return storage.isTransferInProgress() || BSStorageController.isTransferActive();
    }


    /**
     * Check if the account is permitted for restore based on the skip list.
     * @param PreInstalledAccounts  List of preinstalled accounts dynamically set and the static list
     * @param pString package name of interest
     * @return true to keep this specific account for restore.
     */
    private boolean keepThisAccount(List<String> PreInstalledAccounts, String pString) {
        for (String account : PreInstalledAccounts) {
            // This is a substring match, so a skip entry excludes every package name that contains
            // it.
            if ( !account.isEmpty() && pString.contains(account) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check to see enough time elapsed for one individual file.
     * @return true if one file takes longer than timeout
     */
    private boolean oneFileRunTooLong() {
        // The time spent on the current file is compared with the whole-step timeout taken from
        // the DM config.
        if ( StorageFactory.getStorage(context, true).getTimeSpentOnCurrentFile() >
        dmConfig.getConfig().getRestoreStepTimeout()) {
            restoreStatus.addToFailedPackages(StorageFactory.getStorage(context, true).getRemoteFileName());
            LOGGER.debug("one file run too long {}", StorageFactory.getStorage(context, true).getTimeSpentOnCurrentFile());
            return true;
        }
        return false;
    }

    /**
     * Generate the application package names for the OOBE restore workflow.
     */
    private List<String> oobeRestorePackageNamesList() {
        // Contacts and SMS are not added explicitly; they are included only through the
        // device-agent pass below when their data is in the manifest. The "ba$@pm@" entry is
        // always requested for download.
        final List<String> archiveList = new ArrayList<String>();
        archiveList.addAll(bookmarks);
        archiveList.addAll(dictionary);
        archiveList.addAll(wifi);
        archiveList.addAll(prism);
        archiveList.addAll(otherAccounts);
        archiveList.addAll(getOobeRestoreAccountsPackageNames());
        // pre-incremental agent
        archiveList.add("ba$@pm@");

        // add the agents on the device that have backup data in the manifest
        PackageUtility pm = new PackageUtility(context);
        List<String> onDevice = pm.allAgentPackages();

        ArrayList<String> topFiveToInsert = new ArrayList<String>();

        for (String curOnDevicePackage : onDevice) {
            if (manager.isBackupDataAvailableForPackage(curOnDevicePackage)) {
                topFiveToInsert.add("ba$" + curOnDevicePackage);
            }
        }
        
        // Only names not already present are appended, so fixed entries are not duplicated.
        for (String curTop5Package : topFiveToInsert){
            if(!archiveList.contains(curTop5Package)){
                archiveList.add(curTop5Package);
            }
        }

        // Exclusions run last so they also remove entries from the fixed lists. Each name is
        // trimmed and given the "ba$" prefix before matching.
        String [] excludeList = dmConfig.getConfig().getExcludePackages().split(",");
        for(String p : excludeList) {
            archiveList.remove("ba$" + p.trim());
            LOGGER.trace("excluding package " + p);
        }
        
        return archiveList;
    }

    /**
     * Store and broadcast the OOBE progress of a restore step.
     */
    private void sendOobeProgress(String restoreStep, int status) {
        SharedPreferences sp = context.getSharedPreferences("restore_progress_preference",
                Context.MODE_PRIVATE);
        LOGGER.debug("sendOobeProgress, restoreStep={}, status={}", restoreStep, status);
        Intent broadcastIntent = new Intent("com.htc.backup.oobe.RestoreProgress.UpdateProgress");
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(context);

        if (restoreStep.equals("init")) {
            LOGGER.debug("Sending restore progress init");
            // reset
            for (String s : BackupConstants.RESTORE_PROGRESS_STRINGS) {
                // we skip the OOBE part for contacts/sms if not in these sets
                if ((s.equals("Contacts/Call logs ") && getRestoreList(RestoreStep.Contacts) == null) 
                        || (s.equals("SMS") && getRestoreList(RestoreStep.SMS) == null)) {
                    continue;
                }
                // Each value is committed before the broadcast, so a receiver reading the
                // preferences sees the new state.
                sp.edit().putInt(s, 0).commit();
            }
            broadcastIntent.putExtra("restore_progress_update_key",
                    "init");
            broadcastIntent.putExtra("restore_progress_update_key_status",
                    0);
            // queue the broadcast
            localBroadcastMgr.sendBroadcast(broadcastIntent);

            LOGGER.debug("Send initial progress for init");
        } else if (restoreStep.equals("done")) {
            // The status argument is ignored for "done". Completion is stored and broadcast only
            // once Contacts, SMS and Wi-Fi are all settled; otherwise nothing is sent.
            if (checkOobeRestoreAllStatesDone()) {
                sp.edit().putInt("done",
                        1).commit();
                broadcastIntent.putExtra("restore_progress_update_key",
                        "done");
                broadcastIntent.putExtra("restore_progress_update_key_status",
                        1);
                // queue the broadcast
                localBroadcastMgr.sendBroadcast(broadcastIntent);
                LOGGER.debug("Sending OOBE progress completion");
            }
        } else if (status == 1) {
            sp.edit().putInt(restoreStep, 1).commit();
            broadcastIntent.putExtra("restore_progress_update_key", restoreStep);
            broadcastIntent.putExtra("restore_progress_update_key_status",
                    1);
            // queue the broadcast
            localBroadcastMgr.sendBroadcast(broadcastIntent);
            LOGGER.info("Sending oobe progress finished {}", restoreStep);
        } else if (status == -1) {
            sp.edit().putInt(restoreStep, -1).commit();
            broadcastIntent.putExtra("restore_progress_update_key", restoreStep);
            broadcastIntent.putExtra("restore_progress_update_key_status",
                    -1);
            // queue the broadcast
            localBroadcastMgr.sendBroadcast(broadcastIntent);
            LOGGER.info("Sending oobe progress error {}", restoreStep);
        } else if (status == 0) {
            sp.edit().putInt(restoreStep, 0).commit();
            broadcastIntent.putExtra("restore_progress_update_key", restoreStep);
            broadcastIntent.putExtra("restore_progress_update_key_status",
                    0);
            // queue the broadcast
            localBroadcastMgr.sendBroadcast(broadcastIntent);
            LOGGER.info("Sending oobe progress running {}", restoreStep);
        }
    }

    /**
     * Set the restore step for the next-start restore to null.
     */
    public static void setRestoreAsNerverRun(Context context) {
        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        defaultSharedPref.edit().remove("restoreStep").apply();
    }
    
    /**
     * Show the retry notification.
     */
    private void showRetryNotification() {
        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String restoreSetName = defaultSharedPref.getString("RestoreSetName", null);
        Intent intent = new Intent();
        intent.setClass(context, BackupRestoreManager.class);
        intent.setAction("restore");
        
        Intent dismissIntent = new Intent(context, ClearEngineStatusReceiver.class);
        dismissIntent.setAction("com.htc.intent.action.RESTORE_NOTIFICATION_DISMISSED");
        PendingIntent dismissPIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, 0);
        
        intent.putExtra("storage_restore_filename", restoreSetName);
        intent.putExtra("starting_step", RestoreStep.AllApps.toString());
        // The retry resumes at AllApps with the stored restore set name. FLAG_ONE_SHOT makes the
        // intent usable only once.
        PendingIntent retryPIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_ONE_SHOT);
        Notification.Builder notificationBuilder = new Notification.Builder(context)
            .setSmallIcon(2130837695)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(retryPIntent)
            .setContentTitle(context.getString(2131427519))
            .setContentText(context.getString(2131427518))
            .setDeleteIntent(dismissPIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so a new retry notification replaces an earlier one instead of stacking.
        nm.notify(NOTIFICATION_ID, notificationBuilder.build());
   }
    /**
     * Cancel a restore task completely.
     */
    public void cancelRestore() {
        
        LOGGER.debug("cancelRestore");
        // The cancel flag is committed synchronously before the step state is torn down.
        defaultSharedPref.edit().putBoolean("restoreCancel", true).commit();
        currentRestoreStep = getCurrentRestoreStep();
        restoreStatus.finishRestoreStep();
        // stop waiting if we previously blocked on network
        networkStatus.stopWaitingForNetwork();

        // make sure to fail all the progress bars of all higher priority unfinished apps
        switch (currentRestoreStep) {
            case Contacts:
                sendOobeProgress("Contacts/Call logs ", -1);
            case SMS:
                sendOobeProgress("SMS", -1);
            case Dictionary:
                sendOobeProgress("Personal Dictionary", -1);
            case Other:
                sendOobeProgress("Phone Settings", -1);
            case Accounts:
                sendOobeProgress("Accounts", -1);
            case Bookmarks:
                sendOobeProgress("Bookmarks", -1);
            case WiFi:
                sendOobeProgress("Wi-Fi Networks", -1);
            case AllApps:
                // show the retry notification since we are canceling the all apps step
                showRetryNotification();
                // restorePaused keeps mobile network use allowed when finishRestore runs later.
                defaultSharedPref.edit().putBoolean("restorePaused", true).commit();
            default:
                break;
        }
        ForegroundTaskService.stop(context);
        context.startService(new Intent("restoreFinish").setClass(context, BackupRestoreManager.class));
        setCurrentRestoreStep(RestoreStep.Finished);
    }
    
    /**
     * Cancels a restore in progress so it can be retried again.
     */
    public void cancelRestoreForRetry() {
        LOGGER.debug("Cancel for retry");
        this.cancelRestore();
        // Set to null so that the restore will start from the beginning when new OOBE is run
        setCurrentRestoreStep(null);
    }
    
    /**
     * Continue a partial restore
     */
    public void continuePartailRestore() {
       // The download is marked finished and progress is reset before the workflow advances from
       // the persisted step.
       sendOobeProgress("Download", 1);
       sendOobeProgress("init", 0);
       doNextRestoreStep();
    }

    /**
     * Check if restore step timed out.
     * @return true if step timed out
     */
    public boolean didRestoreStepTimeout() {
        return restoreStatus.didRestoreStepTimeout(null);
    }

    /**
     * Do the next step for the restore process.
     */
    public void doNextRestoreStep() {
        LOGGER.debug("doNextRestoreStep, retryCount={}", mRetryCount);
        // APK retries apply only during AllApps, with APK backup enabled, a non-empty app list and
        // a stored failure flag. With the network up, at most MAX_RETRY_COUNT (3) repeats run
        // before the step advances. With the network down, the count is reset and the workflow
        // waits.
        if (isRestoringApps() && !isApkRestoreSuccessful() && mRetryCount < MAX_RETRY_COUNT) {
            if (networkStatus.isNetworkAvailable()) {
                mRetryCount++;
                this.retryFailedRestoreStep();
            } else {
                mRetryCount = 0;
                networkStatus.waitForNetwork();
            }
        } else {
            mRetryCount = 0;
            this.restoreDispatcherFinishStep(true);
        }
    }

    /**
     * Finish restore.
     */
    public void finishRestore() {
        Transport.eraseStateFiles(context);
        restoreStatus.finishRestoreStep();

        // disable metered network for BackupRestoreService unless the restore was paused
        if (!defaultSharedPref.getBoolean("restorePaused", false)) {
            appModel.setMobileNetworkAllowed(false);
        }
        ForegroundTaskService.stop(context);
        LOGGER.info("restoreFinish complete");
        BIHelper.restoreStopped(context, Boolean.toString(restoreStatus.didRestoreStepSucceed()));
        CSBIHelper.restoreStopped(context, restoreStatus.didRestoreStepSucceed(), Boolean.toString(restoreStatus.didRestoreStepSucceed()), CLASS_SIMPLE_NAME);
    }
    
    /**
     * Get the current restore step.
     * @return the current restore step.
     */
    protected RestoreStep getCurrentRestoreStep() {
        // valueOf throws if the stored string is not a constant name. A missing key reads as
        // Finished.
        return RestoreStep.valueOf(defaultSharedPref.getString("restoreStep",
                RestoreStep.Finished.toString()));
    }

    /**
     * Find agent packages that should be restored in the "other" section.
     * @param packagesFromStorage the agent packages to consider
     * @param DMAccountList dynamic list of accounts based on the DM profile.
     * @param excludePackages packages that should be excluded from the restore.
     */
    ArrayList<String> getOtherPackages(List<String>packagesFromStorage, List<String> DMAccountList, String[] excludePackages ) {

        // Other is every agent on the device minus all the categorized lists, the DM account list
        // and the DM exclusions. Matching is exact on the "ba$"-prefixed form.
        ArrayList<String> otherPackages = new ArrayList<String>();
        for(String s:packagesFromStorage) {
            otherPackages.add("ba$" + s);
        }

        otherPackages.removeAll(bookmarks);
        otherPackages.removeAll(dictionary);
        otherPackages.removeAll(wifi);
        otherPackages.removeAll(prism);
        otherPackages.removeAll(contact);
        otherPackages.removeAll(SMS);
        otherPackages.removeAll(otherAccounts);
        otherPackages.removeAll(DMAccountList);
        
        for(String p : excludePackages) {
            otherPackages.remove("ba$" + p.trim());
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.trace("excluding package " + p);
            }
        }

        return otherPackages;
    }
    
    /**
     * Get a list of packages to restore.
     * @param restoreStep the desired restoreStep.
     * @return an ArrayList of packages to restore.
     */
    List<String> getRestoreList(RestoreStep restoreStep) {
        List<String> appList;
        try{
            switch (restoreStep) {
            case Contacts:
                if (isPackageAvailableForRestore("com.android.providers.contacts")) {
                    // This returns the shared static list itself, so callers must not modify it. A
                    // null result is how Contacts and SMS signal that the step should be skipped.
                    appList = contact;
                } else {
                    appList = null;
                }
                break;
            case SMS:
                if (isPackageAvailableForRestore("com.htc.mms.backupagent")) {
                    appList = SMS;
                } else {
                    appList = null;
                }
                break;
            case Dictionary:
                appList = dictionary;
                break;
            case Other:
                appList = getOtherPackages(new PackageUtility(context).allAgentPackages(), getOobeRestoreAccountsPackageNames(), dmConfig.getConfig().getExcludePackages().split(","));
                break;
            case Accounts:
                // getOobeRestoreAccountsPackageNames builds a new list on each call, so appending
                // the fixed accounts here leaves the static list unchanged.
                List<String> accountPackages = getOobeRestoreAccountsPackageNames();
                accountPackages.addAll(otherAccounts);
                appList = accountPackages;
                break;
            case Bookmarks:
                appList = bookmarks;
                break;
            case WiFi:
                appList = wifi;
                break;
            case Prism:
                appList = prism;
                LOGGER.debug("retrieve package for prism");
                break;
            case AllApps:
                // The serial must be set before getPackageNames so that the names come from this
                // restore set. Each name is given the "apk$" prefix used for APK entries.
                manager.setSerialNumberForRestore(restoreSet);
                ArrayList <String> localList = new ArrayList<String>();
                for (String s : manager.getPackageNames(true)) {
                    localList.add("apk$" + s);
                }
                appList = localList;
                break;
            case Finished:
            case NotStarted:
                appList = null;
                LOGGER.error("getRestoreList asked for unsupported step: {}", restoreStep.toString());
                break;
            default:
                appList = null;
                break;
            }
        } catch (Exception e) {
            appList = null;
            LOGGER.error("getRestoreList failed ", e);
        }
        return appList;
    }

    /**
     * Handle the network coming back after restore was stopped due to the network going down.
     * The AllApps and Prism steps are repeated, any other step moves on to the next step.
     */
    public void handleNetworkAvailable() {

        // We need to get the current restore step again from prefs since this method may be called
        // from a new thread.
        currentRestoreStep = getCurrentRestoreStep();

        if (networkStatus.waitingOnNetwork() && networkStatus.isNetworkAvailable()) {
            LOGGER.debug("Network back, proceeding with restore on step: {}", currentRestoreStep);
            networkStatus.stopWaitingForNetwork();
            storage.clearNetworkStatus();

            // AllApps and Prism are rerun because their transfers were cut off. Any other step
            // advances.
            if (currentRestoreStep == RestoreStep.AllApps || currentRestoreStep == RestoreStep.Prism) {
                LOGGER.debug("Retrying previous restore step");
                retryFailedRestoreStep();
            } else {
                LOGGER.debug("Moving to next restore step");
                doNextRestoreStep();
            }
        } else {
            LOGGER.debug("Network is back, but we're not waiting for it");
        }
    }

    /**
     * Handle the network not coming back after a grace period after restore was stopped due to the network going down.
     * We attempt to wait for the network again, or cancel the restore when out of retries.
     */
    public void handleNetworkUnavailable() {

        if (networkStatus.waitingOnNetwork()) {
            LOGGER.error("Timed out waiting for preferred network to come back.");

            // Wi-Fi is forced back on only during the WiFi step.
            if (getCurrentRestoreStep() == RestoreStep.WiFi) {
                forceWifiConnection();
            }

            if (networkStatus.retryWaitForNetwork()) {
                LOGGER.debug("Timed out waiting for network - retrying");
            } else {
                LOGGER.warn("Out of retries and network is still down - cancelling restore");
                cancelRestore();
                // cancelRestore has already persisted Finished; this call only attempts the "done"
                // completion, and the -1 status is ignored.
                sendOobeProgress("done", -1);
            }
        } else {
            LOGGER.error("Got a network timeout, but we're not blocked on the network.");
        }
    }

    /**
     * Handle the restore step timing out.
     * @param intent the intent.
     */
    public void handleRestoreStepTimeout(Intent intent) {

        String expiredIntentAction = intent.getAction();

        LOGGER.debug("handleRestoreStepTimeout, intent={}", intent);

        if (restoreStatus.didRestoreStepTimeout(expiredIntentAction)) {

            // notify the contact sms clear state alarm of the failure
            if (expiredIntentAction.equals("restoreContactsStepTimeout")) {
                this.restoreDataAppliedByBackupAgent("com.android.providers.contacts", false);
            }
            if (expiredIntentAction.equals("restoreSmsStepTimeout")) {
                this.restoreDataAppliedByBackupAgent("com.htc.mms.backupagent", false);
            }
            // Handle "no network" case when we're downloading backup data
            if (getCurrentRestoreStep().equals(RestoreStep.Download)
                    && intent.getBooleanExtra(RestoreStep.Download.name(), false)) {
                // Disregard the "no network" alarm if the no network dialog is shown
                if (NoNetworkDialog.isShown() ||
                        CheckForWifiDialog.isShown() ||
                        RestoreProgress.isNoNetwokDialogShown()) {
                    LOGGER.debug("Reseting restore step timeout for no network and no response from user ");
                    restoreStatus.resetDownloadAlarm();
                    return;
                }
                restoreStatus.clearDownloadAlarm();
                continuePartailRestore();
            } else if (isTransferInProgress() && !oneFileRunTooLong()) {
                LOGGER.warn("Restore step timed out, but a transfer is in progress - resetting");
                restoreStatus.resetWatchdog(dmConfig.getConfig().getRestoreStepTimeout());
            } else if (isRestoringApps() && networkStatus.isNetworkAvailable()) {
                LOGGER.debug("Reseting restore step timeout for all apps ");
                restoreStatus.resetWatchdog(dmConfig.getConfig().getRestoreStepTimeout());
            } else {
                LOGGER.error("Restore step timed out, cancelling restore {}", getCurrentRestoreStep());
                // doNextRestoreStep may still retry AllApps instead of advancing, if APK failures
                // remain and retries are left.
                doNextRestoreStep();
            }
        } else {    // timeout not current, just reset
            LOGGER.warn("Got restore step timeout, but apparently there was recent progress");
            restoreStatus.resetWatchdog(dmConfig.getConfig().getRestoreStepTimeout());
        }
    }
    
    /**
     * Add a failed package to the list
     * @param packageName the name of the package in error
     */
    public void packageFailed(String packageName) {
        restoreStatus.addToFailedPackages(packageName);
    }
    
    /**
     * Reset the timeout watchdog.
     */
    public void resetTimeoutWatchdog() {
        restoreStatus.resetWatchdog(dmConfig.getConfig().getRestoreStepTimeout());
    }
    
    /**
     * Notification that data were applied by the backup agent.
     * @param packageName the package name of the agent.
     * @param status whether the backup agent was able to be applied.
     */
    public void restoreDataAppliedByBackupAgent(String packageName, boolean status) {
        LOGGER.debug("restoreDataAppliedByBackupAgent, {}={}", packageName, status);

        if (packageName.equals("com.htc.mms.backupagent")) {
            sendOobeProgress("SMS",
                    status ? 1 : -1);
            restoreStatus.cancelSmsContactsWatchdog("restoreSmsStepTimeout");
        } else if (packageName.equals("com.android.providers.contacts")) {
            sendOobeProgress("Contacts/Call logs ",
                    status ? 1 : -1);
            restoreStatus.cancelSmsContactsWatchdog("restoreContactsStepTimeout");
        }

        // "done" is sent after every agent callback. It only takes effect on the callback that
        // settles the last of the three tracked entries.
        sendOobeProgress("done",
                1);
    }

    /**
     * Finish this restore step. Initiates the next step in the process.
     * @param startNextStep true to advance to the next restore step, false to repeat the current one.
     */
    void restoreDispatcherFinishStep(boolean startNextStep) {
        try {
            currentRestoreStep = getCurrentRestoreStep();
            LOGGER.debug("Restore step  {}  move on {} ", currentRestoreStep, startNextStep);
            if ( currentRestoreStep.equals(RestoreStep.Finished)) {
                // we're already finished!
                LOGGER.error("Restore dispatcher finished, but we've currently finished the restore process!  Ignoring");
            } else {
                boolean restoreStepSucceeded = restoreStatus.didRestoreStepSucceed();
                switch (currentRestoreStep) {
                case Contacts:
                    // Contacts and SMS always advance, even when a repeat was requested, so a
                    // retry never reruns them. Their OOBE progress is reported by
                    // restoreDataAppliedByBackupAgent and not by this switch.
                    startNextStep = true;
                    break;
                case SMS:
                    startNextStep = true;
                    break;
                case Dictionary:
                    sendOobeProgress("Personal Dictionary",
                            restoreStepSucceeded ? 1 : -1);
                    break;
                case Other:
                    sendOobeProgress("Phone Settings",
                            restoreStepSucceeded ? 1 : -1);
                    break;
                case Accounts:
                    sendOobeProgress("Accounts",
                            restoreStepSucceeded ? 1 : -1);
                    break;
                case Bookmarks:
                    sendOobeProgress("Bookmarks",
                            restoreStepSucceeded ? 1 : -1);
                    break;
                case WiFi:
                    sendOobeProgress("Wi-Fi Networks",
                            restoreStepSucceeded ? 1 : -1);
                    break;
                default:
                    break;
                }

                restoreStatus.finishRestoreStep();

                //  Skip to next step if requested
                if (startNextStep) {
                    boolean next_step_found = false;
                    // Contacts and SMS are skipped when getRestoreList returns null, which means
                    // the agent is not on the device or its data was not in the manifest or not
                    // downloaded. The loop always ends because every other step, including
                    // Finished, is accepted.
                    while (!next_step_found) {
                        currentRestoreStep = currentRestoreStep.nextStep();
                        // skip the contacts and SMS steps when they have nothing to restore
                        if (currentRestoreStep == RestoreStep.Contacts
                                && getRestoreList(RestoreStep.Contacts) == null) {
                                continue;
                        }

                        if (currentRestoreStep == RestoreStep.SMS
                                && getRestoreList(RestoreStep.SMS) == null) {
                                continue;
                        }
                        next_step_found = true;
                    }
                    LOGGER.debug("current restore step: {}", currentRestoreStep);
                }

                //Write the current restore step to the shared preferences
                setCurrentRestoreStep(currentRestoreStep);

                LOGGER.debug("Entering restore dispatcher, restoreStep is {}", currentRestoreStep.toString());
                BIHelper.logProgressEvent(context, BIHelper.Event.restore, currentRestoreStep.name(), null, null, null);
                //Clear KeyValueWarning for next step
                storage.clearNetworkStatus();
                
                switch (currentRestoreStep) {
                case Contacts:
                    ForegroundTaskService.startNotForeground(context, ForegroundTaskService.TaskType.TASK_RESTORE);
                    //check if the package exist in the manifest, in case restoring from pre-increment to increment.
                    int pkgNum = ManifestManager.getManifestManager().getPackageEntities("ba$com.android.providers.contacts.bak").size();
                    // With no manifest entities, no contacts watchdog is armed, and this step
                    // relies only on the general step watchdog started below.
                    if(pkgNum>0) {
                        // The watchdog scales with the number of manifest entities and is capped.
                        // For example, a per-package value of 60000 with 3 entities gives 180000;
                        // with a cap of 120000, the timeout becomes 120000.
                        long timeout = Math.min(dmConfig.getConfig().getRestoreSmsContactsPerPkgTimeout()*pkgNum, dmConfig.getConfig().getMaxRestoreSmsContactTimeout());
                        LOGGER.debug("contact timeout={}, pkgNum={}",timeout, pkgNum);
                        restoreStatus.setContactsWatchdog("restoreContactsStepTimeout", timeout);
                    }
                    break;
                case SMS:
                    //check if the package exist in the manifest, in case restoring from pre-increment to increment.
                    int packageNum = ManifestManager.getManifestManager().getPackageEntities("ba$com.htc.mms.backupagent.bak").size();
                    if (packageNum > 0) {
                        long timeout = Math.min(dmConfig.getConfig()
                                .getRestoreSmsContactsPerPkgTimeout()
                                * packageNum,
                                dmConfig.getConfig()
                                        .getMaxRestoreSmsContactTimeout());
                        LOGGER.debug("sms timeout={}, pkgNum={}", timeout,
                                packageNum);
                        restoreStatus.setContactsWatchdog(
                                "restoreSmsStepTimeout", timeout);
                    }
                    break;
                case Download:
                    //If not successful report the error and stop here
                    if(!localStorage.preFetchManifestFiles(oobeRestorePackageNamesList(),
                            storage, isPreIncrementalBackup())) {
                        sendOobeProgress(
                                "Download",
                                -1);
                        return;
                    }
                    sendOobeProgress(
                            "Download",
                            1);
                    // The init call runs only after a successful download. It resets the OOBE
                    // entries, so Contacts and SMS are reset only when their step will actually
                    // run.
                    sendOobeProgress("init",
                                    0);
                    break;
                case AllApps:
                    //Brand new clean foreground start for All Apps
                    ForegroundTaskService.stop(context);
                    sendOobeProgress("done", 1);
                    // Compute the expected size of filtered app list here
                    List<String> AllAppsList = getRestoreList(RestoreStep.AllApps);
                    List<String> PrismList = getRestoreList(RestoreStep.Prism);
                    LOGGER.debug("restore AllAppsList={}", AllAppsList);
                    LOGGER.debug("restore PrismList={}", PrismList);
                    if (AllAppsList != null && PrismList != null ) {
                        // The progress total is both list sizes plus one. For example, 20 APKs and
                        // 3 Prism packages give 24. It is left unchanged if either list is null.
                        TaskProgress.getInstance(context).resetItems(AllAppsList.size() + PrismList.size() + 1);
                    }
                    // Start in foreground
                    ForegroundTaskService.startForeground(context, ForegroundTaskService.TaskType.TASK_RESTORE);
                    //Check if apk backup is turned off - if so - do next step
                    if (!dmConfig.getConfig().isApkBackupEnabled()) {
                        LOGGER.debug("APK backup is disabled, skipping");
                        // Recursion moves on to Prism. The return keeps the AllApps list from
                        // being dispatched after the recursive call has already started the next
                        // step.
                        this.restoreDispatcherFinishStep(true);
                        return;
                    }
                    break;
                case Prism:
                    LOGGER.debug("in process of prism");
                    break;
                case Finished:
                    ForegroundTaskService.stop(context);
                    // Finished hands the wrap-up to BackupRestoreManager and returns before
                    // startRestoreStep, so no watchdog is armed.
                    context.startService(new Intent("restoreFinish").setClass(context, BackupRestoreManager.class));
                    return;
                default:
                    break;
             }

                restoreStatus.startRestoreStep();

                // find the package list for the current restore step
                List<String> packageList = getRestoreList(currentRestoreStep);
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    LOGGER.debug("currentRestoreStep={}, packages={}", currentRestoreStep, packageList);
                }

                // A null or empty list skips straight to the next step by recursion. Each call
                // advances by one step, so the depth is bounded by the number of steps.
                if (packageList != null && packageList.size() != 0) {
                    runner.runDispatcherIntentService(packageList);
                } else { // this step is empty, go on to next step 
                    LOGGER.error("restoreDispatcher empty list for {}", currentRestoreStep.toString());
                    this.restoreDispatcherFinishStep(true);
                }
            }
        } catch (Exception e) {
            // Any exception in dispatching ends the whole restore instead of leaving it stuck on a
            // step.
            LOGGER.error("restoreDispatcherFinish error - advancing state to finish", e);
            context.startService(new Intent("restoreFinish").setClass(context, BackupRestoreManager.class));
        }
    }
    
    /**
     * An error ocurred during the restore step.
     */
    public void restoreFailed() {
        // Uses the cached field, which reflects the last step read or written through this
        // instance.
        restoreStatus.restoreFailed(currentRestoreStep);
    }
    
    /**
     * Retry a failed restore step.
     */
    public void retryFailedRestoreStep() {
        LOGGER.debug(" Restore step {}  Restore set {} ", getCurrentRestoreStep(), restoreSet);
        // false repeats the persisted step instead of advancing. The only exceptions are Contacts
        // and SMS, which the dispatcher always advances.
        restoreDispatcherFinishStep(false);
    }
    
    /**
     * Set the current restore step.
     * @param step the restore step.
     */
    protected void setCurrentRestoreStep(RestoreStep step) {
        LOGGER.debug("setCurrentRestoreStep, step={}", step);
        // Removing the key makes both getCurrentRestoreStep variants report Finished until a step
        // is written again.
        if (step == null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("restoreStep").commit();
        } else {
            this.currentRestoreStep = step;
            defaultSharedPref.edit().putString("restoreStep", step.toString()).commit();
        }
    }
    
    /**
     * Set the network status.
     * @param newStatus the network status for the restore workflow
     */
    protected void setNetworkStatus(NetworkStatus newStatus) {
        this.networkStatus = newStatus;
    }
    
    /**
     * Start the restore from the beginning.
     */
    public void startRestore(String restoreSet) {
        
        // clear any previous runs
        setCurrentRestoreStep(RestoreStep.NotStarted);
        
        this.restoreSet = restoreSet;
        manager.setSerialNumberForRestore(restoreSet);

        // If the stored set name is empty, or on Android M, the name is rewritten and existing
        // local files are wiped unconditionally. Otherwise the files are wiped only when a
        // different restore set is started, so a resumed restore of the same set keeps what it
        // already downloaded.
        if(!localStorage.getRestoreSetName().isEmpty() && !Utility.isAndroidM()) {
            if(localStorage.getRestoreSetName().equals(restoreSet) == false) {
                localStorage.setRestoreSetName(restoreSet);
                if(localStorage.LocalFilesDir.exists()) {
                    localStorage.resetLocalStorage();
                }
            }
        } else {
            localStorage.setRestoreSetName(restoreSet);
            if(localStorage.LocalFilesDir.exists()) {
                    localStorage.resetLocalStorage();
            }
        }

        initRestore();
        doNextRestoreStep();
    }

    /**
     * Start the restore from a certain step.
     * @param step the restore step.
     * @param restoreSet the restore set.
     */
    public void startRestoreFromStep(String restoreSet, RestoreStep step) {

        // initRestore resets the retry count and reports Download as running before the step is
        // set. The given step then runs itself, not the step after it.
        initRestore();
        setCurrentRestoreStep(step);
        this.restoreSet = restoreSet;
        manager.setSerialNumberForRestore(restoreSet);
        retryFailedRestoreStep();
    }

    /**
     * Represents possible steps within a restore operation.
     */
    public enum RestoreStep {
        
        /** task not started. */
        NotStarted,
        
        /** OOBE download restore data. */
        Download,
        
        /** OOBE Contact. */
        Contacts,
        
        /** OOBE sms. */
        SMS,
        
        /** OOBE Dictionary. */
        Dictionary, 
        
        /** OOBE other. */
        Other,
        
        /** OOBE Accounts. */
        Accounts,
        
        /** OOBE Bookmarks. */
        Bookmarks,
        
        /** OOBE Wi-Fi. */
        WiFi,

        /** Normal Restore set. */
        AllApps,
        
        /** UX Restore set. */
        Prism,

        /**
         * Finished must stay the last constant. nextStep() only guards against running past it, so
         * a constant added after it would be reachable and never terminal.
         */
        Finished;

        public RestoreStep nextStep() {
            RestoreStep step;
            if (this.equals(Finished)) {
                RestoreWorkflow.LOGGER.error("nextStep out of bounds");
                step = Finished;
            } else {
                // The workflow order is the declaration order of the constants, so moving a
                // constant changes which step runs next. For example, WiFi (ordinal 8) is followed
                // by AllApps (ordinal 9).
                step = RestoreStep.values()[1 + ordinal()];
            }
            return step;
        }

        public RestoreStep previousStep() {
            RestoreStep step;
            if (this.equals(NotStarted)) {
                RestoreWorkflow.LOGGER.error("previousStep out of bounds");
                step = NotStarted;
            } else {
                step = RestoreStep.values()[-1 + ordinal()];
            }
            return step;
        }

    }
}
