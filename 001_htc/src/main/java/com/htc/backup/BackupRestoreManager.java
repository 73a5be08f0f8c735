/*
 * Coordinates device backup and restore as a service that reacts to intent actions: onHandleIntent
 * drops null or non-owner intents, runs init and ensureProvisioned, then dispatches on the action
 * string. Progress is kept as a state string stored under currentState in the "brm" preferences,
 * moving from ready to backup, to waitingForTransportBackupFinish and back to ready, or into
 * restore. A backup runs from backup() to BackupTaskService or a self-sent HtcBackupFinish, then
 * invokeBackupAgentDataBackup, then a TransportBackupFinish intent that may repeat the agent pass,
 * and ends in backupFinish, which writes the manifest. Restore work goes to the RestoreWorkflow
 * that ensureProvisioned builds, so the handlers depend on init and ensureProvisioned having
 * filled storage, DMconfigModel and restoreWorkflow first.
 */
package com.htc.backup;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.IBackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.htc.backup.device.BackupManagerController;
import com.htc.backup.device.StorageSpaceListener;
import com.htc.backup.oobe.ClearTempTokenCleanup;
import com.htc.backup.oobe.OobeUtilities;
import com.htc.backup.oobe.RestoreList;
import com.htc.backup.oobe.StartRestore;
import com.htc.backup.provider.Settings;
import com.htc.backup.provisioning.ProvisioningUtil;
import com.htc.backup.state.BackupErrorInteraction;
import com.htc.backup.state.BackupStatus;
import com.htc.backup.state.BackupStatus.Error;
import com.htc.backup.state.Progress;
import com.htc.backup.task.ForegroundTaskService;
import com.htc.backup.task.ForegroundTaskService.TaskType;
import com.htc.backup.task.TaskProgress;
import com.htc.backup.task.backup.BackupTaskService;
import com.htc.backup.task.restore.RestoreDispatcherRunner;
import com.htc.backup.task.restore.RestoreWorkflow;
import com.htc.cs.accnt.AuthenticatorNeedsUserAttentionException;
import com.htc.cs.accnt.HtcAccountUnavailableException;
import com.htc.cs.backup.PackageUtility;
import com.htc.cs.backup.TypePrefix;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.LocalStorage;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageException;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.UnknownStorage;
import com.htc.cs.backup.service.controller.BSStorageController;
import com.htc.cs.backup.service.model.AppAuthenticatorNeedsUserAttentionException;
import com.htc.cs.backup.service.model.AppException;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.AppNetworkUnavailableException;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.exception.VersionException;
import com.htc.cs.backup.service.rest.resource.ManifestMetaPayload;
import com.htc.cs.backup.util.CSBIHelper;
import com.htc.cs.backup.util.KeyRotationController;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib3.android.content.pm.HtcWrapPackageManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main driver for backup and restore for the backup system.
 *
 * -updating state
 * -keeping track of what backups are there
 * -dependent actions
 * -launching activities
 *
 *
 */

@SuppressLint("NewApi")
public class BackupRestoreManager extends DMConfiguredIntentService {

    /**
     * Boolean extra read by resume during a restore; when set, a restore notification is posted
     * unless the current restore step is AllApps, Prism or Finished.
     */
    public static final String EXTRA_POWERSAVING = "ExtremePowerSaving";
    
    /**
     * Boolean extra read by resume; when true, resumeNotification(true) posts the restore
     * notification and puts this extra on the StartRestore intent.
     */
    public static final String EXTRA_PACKAGE_REPLACED = "PackageReplaced";

	/**
	 * Set when the user requested the backup.
	 */
	public static final String  EXTRA_USER_REQUESTED = "user_requested";
	

	/**
	 * Set for the backup made before a phone reset.
	 */
	public static final String EXTRA_RESET_PHONE = "ResetPhone";

	/**
	 * Name of the preference file of this service.
	 */
	public static final String preferencesName = "brm";

	/**
	 * Used both as the local file name under dropboxReadmeFilePath and as the remote name passed
	 * to storage.persist in ensureReadmePresent.
	 */
	public static final String dropboxReadmeFileName = "README.txt";

	/**
	 * Directory of the local README copy; ensureReadmePresent writes the file there only when it
	 * does not yet exist.
	 */
	public static final String dropboxReadmeFilePath = "/data/data/com.htc.backup";

	/**
	 * Here are all the preference names, and special keyed values
	 */
	public class Preference {
		
		/**
		 * Kept in the default shared preferences, not in "brm"; backup() reads it to label the
		 * start as schedule or manual for CSBIHelper, then removes it, so a later backup with no
		 * flag set counts as manual.
		 */
		public static final String scheduledBackup = "scheduledBackup";
		
		/**
		 * Default shared preference; restore() resets it to false, and restoreFinish leaves the
		 * state at restore only when this and restoreCancel are both true.
		 */
		public static final String restorePaused ="restorePaused";
				
		/**
		 * Default shared preference; while true, HtcRestoreFinish does not advance to the next
		 * restore step, and restore() resets it to false at the start of each restore.
		 */
		public static final String restoreCancel= "restoreCancel";
		
        public static final String comeFromLauncher = "comeFromLauncher";

        // have we inited settings such as backup account?
        public static final String oobeCompleted = "oobeCompleted";
		/*
		 * A marker for determining if we've been provisioned
		 */
        public static final String provisioned = "provisioned";
        
        
        public static final String backupDelayTriggerTime = "backupDelayTriggerTime";

        public static final String lastBackupStatus = "lastBackupStatus";
        
        public static final String restoreStep = "restoreStep";

        public static final String acceptCSBILog = "acceptCSBILog";
        
        public static final String csBIRestoreLogged = "csBIRestoreLogged";
        
        public static final String promoNotificationIsOn = "promoNotificationIsOn";
        
        public static final String promoNotificationTriggerTime = "promoNotificationTriggerTime";

        public static final String neverShowPromoNotification = "neverShowPromoNotification";

        public static final String manualBackup = "manualBackup";

        public static final String showViewMoreNotification = "showViewMoreNotification";
        
        public static final String contextualReminderObserverIsOn= "contextualReminderObserverIsOn";
        
        public static final String contextualReminderNotificationIsOn = "contextualReminderNotificationIsOn";
        
        public static final String csBICategory = "csBICategory";
        
        public static final String lastBackupScheduleStatus = "lastBackupScheduleStatus";
        
        public static final String contextualReminderStartingTime = "contextualTime";
        /*
         * agent repeat count
         */
        public static final String agentRepeatCount = "agentRepeatCount";

        /**
         * All the different 'currentState' values.
         */
        public class CurrentState {
            
            /**
             * Set when a user-requested reset-phone backup stops for the network status UI;
             * backup() accepts this as a start state and cancelPrepare returns it to ready.
             */
            public static final String prepare = "prepare";
            
            /**
             * Idle state; getCurrentState also returns it when no state has been stored, and every
             * backup failure path ends here.
             */
            public static final String ready = "ready";

            /**
             * Set by backup() after its first check and again by transportBackupFinish before each
             * repeated agent pass; invokeBackupAgentDataBackup runs only in this state.
             */
            public static final String backup = "backup";

            /**
             * Set by restore() and by the paused branch of restoreFinish; transport restore
             * callbacks reset the restore watchdog only in this state.
             */
            public static final String restore = "restore";

            /**
             * Set once the agent pass has been requested; transportBackupFinish ignores its intent
             * unless the state is this value.
             */
            public static final String waitingForTransportBackupFinish = "waitingForTransportBackupFinish";

            /**
             * Checked by resume, together with restore, to decide whether a timed-out restore step
             * should be handled.
             */
            public static final String waitingForTransportRestoreFinish = "waitingForTransportRestoreFinish";
            
            /**
             * Preference key in the "brm" file under which the state string is stored.
             */
            public static final String key = "currentState";
        }

        /**
         * The different timestamp values.
         */
        public class TimeStamps {

            public static final String restoreFailure = "restoreFailure";

            public static final String restoreSucess = "restoreSucess";

            public static final String key = "timeStamps";
        };
    };

    /**
     * The Actions that BackupRestoreManager handles.
     */
    public static final class Action {
        /**
         * Action strings compared in onHandleIntent; several other actions, such as
         * "TransportBackupFinish" and "HtcBackupFinish", are compared there as literals instead of
         * being declared here.
         */
        public static final String backup = "backup";

        public static final String resume = "resume";

        public static final String configure = "configure";

        public static final String restore = "restore";

        /**
         * Routed to checkForLastSuccessfullBackup, which only acts in the ready state.
         */
        public static final String checkForLastBackup = "getLastSuccessfullBackup";
        
        /**
         * Sent to this service by transportBackupFinish after the last agent pass and by
         * handleBackupTimeout when a stuck backup is given up.
         */
        public static final String backupFinish = "backupFinish";

        /**
         * One of the four actions onHandleIntent lets through even when ensureProvisioned fails;
         * it runs doBackupErrorAction.
         */
        public static final String backupErrorSelected = "backup_error_selected";

        /**
         * Returns the state to ready only if it is currently prepare; other states are left alone.
         */
        public static final String cancelPrepare = "cancelPrepare";

        /**
         * Finishes the restore workflow, then either keeps the restore state for a paused restore
         * or moves to ready and refreshes the last backup time.
         */
        public static final String restoreFinish = "restoreFinish";

        public static final String restoreCancel = "restoreCancel";

        public static final String restoreCancelForRetry = "restoreCancelForRetry";

        /**
         * Routed to restoreWorkflow.continuePartailRestore.
         */
        public static final String partailRestore = "partailRestore";

        /**
         * This and the two contact and SMS variants below are all handled by
         * restoreWorkflow.handleRestoreStepTimeout with the intent as received.
         */
        public static final String restoreStepTimeout = "restoreStepTimeout";

        public static final String restoreContactsStepTimeout = "restoreContactsStepTimeout";

        public static final String restoreSmsStepTimeout = "restoreSmsStepTimeout";

        /**
         * init registers an intent with this action as the BackupStatus watchdog intent, so a
         * stalled backup comes back here as handleBackupTimeout.
         */
        public static final String backupTimeout = "backupTimeout";

        /**
         * Passed to the restore workflow in any state, while networkTimeout below is acted on only
         * while the state is restore.
         */
        public static final String networkAvailable = "networkAvailable";

        public static final String networkTimeout = "networkTimeout";
        
        public static final String backupEnabledDefaultState = "CheckBackupDefaultState";
        
        /**
         * List of special extras that are set on certain configure actions.
         */
        public static final class ConfigureExtras {
            public static final String userEnabledKey = "userEnabled";
        }
    }

    final private static Logger LOGGER = LoggerFactory.getLogger(BackupRestoreManager.class);

    /**
     * Passed as the source tag in each backupFailed call of this class.
     */
    final private static String CLASS_SIMPLE_NAME = BackupRestoreManager.class.getSimpleName();

	public static final String backupStatePreferenceFile = "backup_state";

    /**
     * a list of packages that are known to use the data delivered API, so we expect to
     * always receive a data change for them.
     */
    public static final HashSet<String> packagesExpectedToProvideBackupData = new HashSet<String>(
            Arrays
                    .asList(
                            "com.htc.socialnetwork.flickr",
                            "com.htc.linkedin",
                            "com.htc.android.mail",
                            "com.htc.socialnetwork.plurk",
                            "com.htc.notes"));

    /**
     * Packages that are allowed to repeat multiple times if there is data.
     */
    public static final HashSet<String> packagesThatCanRepeat = new HashSet<String>(
            
            Arrays.asList(
                    "com.android.providers.contacts",
                    "com.htc.mms.backupagent",
                    "com.htc.mockagent"));

    /*
     * Instance variables
     */
    private Storage storage;

    /**
     * The "brm" preference file opened by init; getCurrentState and setCurrentState read it
     * without a null check, so init must have run first.
     */
    private SharedPreferences preferences;

    /**
     * Filled by ensureProvisioned from AppModel.get; ensureReadmePresent and the storage failure
     * path read it.
     */
    private AppModel appModel;
    
    /**
     * Stays null until ensureProvisioned has fetched the config; a backup or restore counts as
     * authorized only when it is available and its authorization code is 0.
     */
    private DMConfigModelDataBinding DMconfigModel;

    /**
     * Entries carry type prefixes such as "ba$", "acc$" and "apk$"; taken from the intent's "data"
     * extra or built by getPackageList.
     */
    private List<String> backupList;

    /**
     * Rebuilt each time ensureProvisioned gets past its storage and flag setup, using the
     * "RestoreSetName" saved by restore().
     */
    private RestoreWorkflow restoreWorkflow;

    /**
     * BackupStatus singleton fetched once by init, which also hands it the backupTimeout watchdog
     * intent.
     */
    private BackupStatus backupStatus;
    
    /**
     * Created anew by init, so each handled intent gets a fresh controller.
     */
    private BackupManagerController backupManagerController;

    /**
     * shouldAgentBackupRunAgain increments the stored count only while it is below this value, so
     * counts 0 to 9 each allow one more pass: at most ten repeats after the first pass.
     */
    int maxAgentRepeatCount = 10;

    /**
     * Comma-separated "acc$" entries that getPackageList appends after "ba$settings"; hasAccounts
     * can pick them out when APK backup is disabled.
     */
    private static final String defaultAccountList = "acc$com.google,acc$com.facebook.auth.login,acc$com.twitter.android.auth.login";

    /*
     * The constructor
     */
    public BackupRestoreManager() {
        // Passes the worker name to the DMConfiguredIntentService superclass.
        super("HTC BackupRestoreManager");
    }

    private boolean isLocalStorageLow() {
        // A new listener is built for each check, so the answer reflects storage at the time of
        // the call.
        StorageSpaceListener listener = new StorageSpaceListener(this);
        return listener.isStorageLow();
    }

    private boolean isTransferInProgress() {
        // Either the cloud storage or BSStorageController reporting an active transfer counts;
        // handleBackupTimeout uses this to extend rather than fail a backup.
        LOGGER.debug(" storage transfer {}  bs transfer {} ", storage.isTransferInProgress(), BSStorageController.isTransferActive());
        return (storage.isTransferInProgress() || BSStorageController.isTransferActive());
    }

    /**
     * Start a backup process.
     * 
     * @param intent
     */
    private void backup(Intent intent) {
        // Only ready or prepare may start a backup; in backup, waiting or restore states the
        // intent is dropped without touching state or status.
        LOGGER.debug("start handling backup intent");

        // Check if we can backup
        if (!(getCurrentState().equals("ready") || getCurrentState().equals("prepare"))) {
            LOGGER.warn("Not backing up because state is {}", getCurrentState());

            return;
        }
        
        // just in case we haven't completed key rotation on last restore
        if (ManifestManager.hasTemporaryAccountForRestore()) {
            // A temporary restore account left behind by an unfinished key rotation is cleared
            // before the backup uses the account.
            LOGGER.warn("Temporary token not cleared.  But going to do a backup. Clear it now. ");
            ManifestManager.clearTemporaryAccountForRestore(getApplicationContext(), true, true);
        }        
	    
        // we are going to do a backup, so set the state
        setCurrentState("backup");
        
        // The state is already backup from here on, so every failure branch below must set it back
        // to ready (or prepare) before returning.
        boolean resetPhoneBackup =  intent.getBooleanExtra(EXTRA_RESET_PHONE, false); 
        
		boolean userRequested = intent.getBooleanExtra(EXTRA_USER_REQUESTED, false);
		// Recorded on BackupStatus because backupFinish reads it later to decide whether to
		// schedule a retry for a failed non-user backup.
		backupStatus.setBackupUserRequested(userRequested);
		
		// Resetting the count makes invokeBackupAgentDataBackup treat the coming agent pass as a
		// first pass rather than a repeat.
		setAgentRepeatCount(0);

        // authorization code 0 means authorized
        boolean authorized = DMconfigModel != null && DMconfigModel.isAvailable() && DMconfigModel.getAuthorizationCode() == 0;

        // DMconfigModel can still be null here if ensureProvisioned failed in onHandleIntent,
        // since the backup action is let through unprovisioned; the null check makes that case
        // unauthorized.
        if (!authorized) {
            LOGGER.warn("Not authorized - aborting");

            // this probably shouldn't happen so marking as general error to
            // avoid bugging users.
            backupStatus.backupFailed(Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
			CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
            // Failure is recorded and shown before returning to ready, so the user sees why no
            // backup started.
            setCurrentState("ready");
        }

        else {
            /*
             * make sure we have local space to do a backup
             */
            if (isLocalStorageLow()) {
                LOGGER.error("Not backing up because local storage is low");
				
				// Recorded as LOCAL_STORAGE_FULL so the notification differs from the general
				// error of the authorization branch.
				backupStatus.backupFailed(Error.LOCAL_STORAGE_FULL, CLASS_SIMPLE_NAME);
				CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
				setCurrentState("ready");
            } else {

            	if (userRequested) {
            		// For user-requested backups the network UI may take over: a reset-phone
            		// backup parks in prepare so the flow can continue, any other one goes back to
            		// ready.
            		LOGGER.debug("backup was user requested");
            		backupStatus.setBackupUserRequested(true);
            		
                    // check if network condition is OK prior to user perform a backup
                    if (OobeUtilities.launchNetworkStatusCheckIfNeeded(this, resetPhoneBackup)) {
                        LOGGER.debug("launched network status UI");
                        if (resetPhoneBackup) { // we set state to prepare for reset phone backup
                            setCurrentState("prepare");
                            return;
                            
                        } else { // otherwise, stop here
                            setCurrentState("ready");
                            return;
                        }
                    }
                    
                	// When not provisioned the provisioning UI is launched and a failure is
                	// recorded, but no notification is posted on this path.
                	if (!ProvisioningUtil.isProvisioned(this)) {
                		
                		LOGGER.debug("launching provisioning UI");
                		OobeUtilities.launchProvisioningUI(this, "manager", resetPhoneBackup);
                		
                		LOGGER.warn("Not backing up because we aren't provisioned.");

                		backupStatus.backupFailed(Error.INVALID_HTCACCOUNT_AUTHTOKEN, CLASS_SIMPLE_NAME);

                        setCurrentState("ready"); 
                        return;
                    }
                }
            	
            	// check that we can ensureProvisioned()
                if (!ensureProvisioned()) {
                    // ensureProvisioned runs again here; besides the check, a successful call
                    // rebuilds restoreWorkflow.
                    LOGGER.error("still not provisioninged after all");
					
					backupStatus.backupFailed(Error.CONNECTION_FAIL_STORAGE, CLASS_SIMPLE_NAME);
					CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
					setCurrentState("ready");

				} else if (storage != null && storage.isInitialized()) {
					
					// Local staging files from an earlier run are reset before new data is
					// collected.
					LocalStorage localStorage = LocalStorage.getInstance(this, false);
					
					if (localStorage.LocalFilesDir.exists()) {
					    localStorage.resetLocalStorage();
					}
					
					LOGGER.debug("Starting foreground task");
					
					// Marks the start time; backupFinish treats any failure recorded after this
					// start as a failed run.
					backupStatus.backupStart();

					// The flag is read for the CSBIHelper start record and removed right after, so
					// it applies to exactly one backup.
					boolean scheduledBackup = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("scheduledBackup", false);

					// backup started
					// track it: method of start and storage type
					CSBIHelper.backupStarted(getApplicationContext(), scheduledBackup ? CSBIHelper.BACKUP_START_FROM_Value.schedule.name() : CSBIHelper.BACKUP_START_FROM_Value.manual.name(), CSBIHelper.getStorageType(StorageFactory.activeStorage(getApplicationContext())).name());
					
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("scheduledBackup").commit();

					// The foreground task keeps the service running while the long backup
					// proceeds; backupFinish stops it.
					ForegroundTaskService.startForeground(this, TaskType.TASK_BACKUP);

		            // The total is zeroed first and replaced by sendTotalPackageNumber once the
		            // package list is known.
		            TaskProgress.getInstance(this).resetItems(0);

					LOGGER.debug("Getting Manifest");
					ManifestManager manifestManager = ManifestManager.getManifestManager(this);
		            
					// checkCloudAccountAndType may need network or user interaction; if
					// validateCloudFiles rejects the files against the last success time, local
					// and remote state are cleaned for a full backup.
					try {
		                    // checkCloudAccountAndType() will not return unless validated,
		                    // either already or by doing a network call that may require some
		                    // form of interaction.
					    manifestManager.checkCloudAccountAndType();

					    if(!manifestManager.validateCloudFiles(BackupStatus.getInstance(this).getMostRecentSuccess()) )
						{
					        LOGGER.info("Cleaning local and remote storage state.");

							manifestManager.cleanUpForFullBackup();
						}
					}

					catch (NeedsInitializationException nie) {
					    // A changed cloud storage is not fatal: the manifest is flagged for key
					    // rotation and the backup goes on below, after making sure storage is
					    // initialized.
					    LOGGER.error("Cloud storage has changed {}!", nie.getAction());
						
					    try {
	                            /*
	                             * we set this so manifest know that we are in cloud SA key rotation.
	                             */
					        manifestManager.setCloudSAChanged(true);
						}
						
						catch (AppException ae) {
						    // On this exception the method returns at once, without recording a
						    // failure or changing the state.
						    if( ae instanceof AppAuthenticatorNeedsUserAttentionException )
							{
								LOGGER.debug("Non generic error");
								return;
							}
							else {
							    backupStatus.backupFailed(Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
	                            CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
	                            
							    setCurrentState("ready");
	                            return;	
	                        }
						}
						
						if (!storage.isInitialized()) {
		                    /*
		                     * this should have already be done, but just to make sure
		                     */
							storage.initialize(getApplicationContext(), false);
						}
					}

					catch (AuthenticatorNeedsUserAttentionException aex) {
						LOGGER.error("Invalid Htc Account auth token {}. Need user to Sign-in again", aex.toString());
						// The sign-in intent is encoded by BackupErrorInteraction.write and stored
						// as the failure extra, so the failure notification can lead the user to
						// sign in again.
						backupStatus.backupFailed(Error.INVALID_HTCACCOUNT_AUTHTOKEN, CLASS_SIMPLE_NAME);
						
						Intent authToken = aex.getAuthenticatorActivityIntent();
						
						String b64NotificationIntentStr = BackupErrorInteraction.write(authToken);
                        authToken.toUri(Intent.URI_INTENT_SCHEME);
                                
                        backupStatus.addBackupFailedExtra(b64NotificationIntentStr);
                                
                        CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
                        setCurrentState("ready");
                        return;
                    }

					catch (StorageException se) {
					    LOGGER.error("StorageException thrown {}", se.getReason());

						// The storage exception itself is handed to BackupStatus so the recorded
						// error reflects its reason.
						BackupStatus.getInstance(this).backupStorageFailure(se);

						CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
						
						setCurrentState("ready");
						return;
					}
					
					// Runs only after the account and manifest checks passed, so the README upload
					// uses validated storage.
					ensureReadmePresent();
					// If no package list supplied the retrieve all installed packages
					backupList = getPackageListFromIntent(intent);

					// getPackageListFromIntent returns null when the intent has no String "data"
					// extra; then every eligible installed package plus the defaults is used.
					if( null == backupList )
						backupList = getPackageList();	

					if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
						LOGGER.debug("backupList={}", backupList);
					}
					
					// sync to set this
                    sendTotalPackageNumber(backupList.size());
                    
					/*
                     * Determine what to hand to BackupTaskService: APKs, only accounts or nothing
                     */
                    List<String> accountList = new ArrayList<String>();
                    
					// Three outcomes: with APK backup enabled the whole list goes to
					// BackupTaskService; otherwise only the account entries go; with neither,
					// HtcBackupFinish is sent here to jump straight to the agent pass.
					if (DMconfigModel.getConfig().isApkBackupEnabled()) {
    					
    					// Hand off to BackupService
    					LOGGER.info("backing up APKs");

    		            BackupTaskService.startAPKBackup(this, backupList);
    					
    				} 
    				
    				else if (hasAccounts(backupList, accountList) > 0) {

    					// Hand off to BackupService
    		            LOGGER.info("backing up accounts only");
    		            
    		            BackupTaskService.startAccountBackup(this,accountList);
    				}

    				// Skip straight to the backup agent pass
    				else {
    				    LOGGER.info("NOT backing up APKs - disabled by configuration");
    					
    					// The self-sent HtcBackupFinish is routed by onHandleIntent to
    					// invokeBackupAgentDataBackup, which requires the backup state still set.
    					startService(new Intent("HtcBackupFinish").setClass(this, getClass()));					
    				}

        			LOGGER.debug("finish handling backup intent");
                } else {
                    // Reached when storage is null or not initialized after ensureProvisioned
                    // succeeded.
                    LOGGER.warn("Not backing up since storage is not available.");

                    backupStatus.backupFailed(Error.CONNECTION_FAIL_STORAGE, CLASS_SIMPLE_NAME);
                    CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
                    setCurrentState("ready");
                }// provisioned check
            }
        }
    }

    /**
     * Calls out to a background invoker to ask the framework to backup client
     * backup agents.
     * 
     */
    private void invokeBackupAgentDataBackup(Intent intent) {

        // Runs only in the backup state, so a late or duplicate HtcBackupFinish arriving after the
        // flow moved on does nothing.
        String state = getCurrentState();
        if (!state.equals(Preference.CurrentState.backup)) {
            LOGGER.error("htcBackupComplete aborted because state is {}", getCurrentState());

            return;
        }

        // PackagesInBackup is cleared just before the pass so shouldAgentBackupRunAgain later sees
        // only the packages of this pass.
        LOGGER.info("Telling BackupManagerService to run a backup pass");
        
        // clear
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("PackagesInBackup").commit();

        // Marks the transport active for the pass; transportBackupFinish marks it inactive again
        // before finishing.
        backupManagerController.setTransportActive();
        
        // Pass choice: a phone that never backed up, or a repeat count above 0, runs a full pass
        // (all agents, or only packagesThatCanRepeat on repeats); otherwise only dirty agents run.
        boolean doBackup;
        
        // the first time or for repeated backup
        if (!backupStatus.didBackupRanFromThisPhone() || getAgentRepeatCount() > 0) {

            if (getAgentRepeatCount() > 0) {
                /*
                 * Backup packages that may got data
                 */
                
                LOGGER.debug("Backing up only repeatable agents.");
                // Repeat passes touch only packagesThatCanRepeat, the same set used to decide that
                // a repeat is needed.
                doBackup = backupManagerController.invokeBackupAgents(packagesThatCanRepeat
                        .toArray(new String[0]));

            } else {
                /*
                 * First time backing of the phone, doBackup all agents
                 */
                LOGGER.debug("Backing up all agents");
                doBackup = backupManagerController.invokeAllBackupAgents();
            }
        } else {

            /*
             * Only backup the data that has changed
             */
            LOGGER.debug("Backing up only dirty agents");

            doBackup = backupManagerController.invokeDirtyBackupAgents();
        }

        /*
         * let watch dog know that we are now waiting.
         */
        setCurrentState(Preference.CurrentState.waitingForTransportBackupFinish);

        if (doBackup) {
            LOGGER.info("BackupManagerService backup pass begun");
        } else {
            LOGGER.error("Failed to invoke BackupManagerService, unable to back up settings");

			// When the pass could not be started, the failure is recorded and
			// TransportBackupFinish is sent here; since the state already waits for it, the flow
			// proceeds through backupFinish.
			backupStatus.backupFailed(Error.FAILED_TO_INVOKE_BACKUP_AGENT, CLASS_SIMPLE_NAME);

			startService(new Intent("TransportBackupFinish").setClass(this, getClass()));
		}
    }

    /**
     * After the framework has backed up the data for all the backup agent
     * clients, the then write out the manifest file and signal complete.
     * 
     * @param intent
     */
    private void backupFinish(Intent intent) {

        // The manager is fetched up front because both the write and the cleanup of an incomplete
        // backup use it.
        ManifestManager manifestManager = ManifestManager.getManifestManager(this);

        // check if backup status failed above.
        if (backupStatus.getMostRecentFailure() > backupStatus.getMostRecentStart()) {
        	// A failure timestamp newer than the start timestamp means this run already failed, so
        	// no manifest is uploaded.
        	LOGGER.debug("backup failed, skip manifest file upload");
        	
        	// if it's not user requested, just re-set retry schedule 
        	if (!backupStatus.isBackupUserRequested()) {
        		// Only non-user backups get a retry scheduled through BackupScheduler; a
        		// user-requested one just reports its failure.
        		Intent i = new Intent(getApplicationContext(), BackupScheduler.class);
        		i.setAction("com.htc.backup.scheduleBackupRetry");
        		getApplicationContext().startService(i);
        	}
        } else {

        	// didWrite stays false if writeOutAndPutManifest throws, which feeds the
        	// incomplete-backup check below.
        	boolean didWrite = false;

        	try {
        		/*
        		 * Put or get the latest manifests into the storage location. Do
        		 * not declare a successful backup until after the put and/or
        		 * get.
        		 */

        		didWrite = manifestManager.writeOutAndPutManifest();
        		// A false return without exception still counts as a failed backup.
        		if (!didWrite) {
        			backupStatus.backupFailed(Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
        		}
        	}

        	catch (NeedsInitializationException nie) {
        		LOGGER.error("NeedsInitializtionException on write out manifests");

        		// The key rotation controller resets its state from the exception after the
        		// failure is recorded.
        		KeyRotationController kRC = new KeyRotationController(this, storage);

        		backupStatus.backupFailed(Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);

        		kRC.resetState(nie);

        	} catch (VersionException ve) {
        		LOGGER.error("Version exception during backup : {}", ve.getResolution());

        		// Only the two known resolutions record a failure; any other resolution is only
        		// logged here.
        		if (ve.getResolution().equals(VersionException.Resolution.GET_UPDATE_FROM_MARKET)) {	                
        			backupStatus.backupFailed(Error.NEEDS_UPDATE, CLASS_SIMPLE_NAME);

        			LOGGER.debug("Update failure record  with get update from market");

        		} else if (ve.getResolution().equals(VersionException.Resolution.NO_UPATE)) {
        			backupStatus.backupFailed(Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
        			LOGGER.debug("Update failure record set no update from market");


        		} else {
        			LOGGER.error("VersionException not matched.");
        		}

        	} catch (HtcAccountUnavailableException he) {
        		
        		// Missing HTC sign-in is recorded as CONNECTION_FAIL_HTC, separate from the
        		// invalid-token cases below.
        		backupStatus.backupFailed(Error.CONNECTION_FAIL_HTC, CLASS_SIMPLE_NAME);
        		LOGGER.warn("User not logged into HTC");

        	} catch (AuthenticatorNeedsUserAttentionException aex) {

        		LOGGER.error("Invalid Htc Account auth token {}. Need user to Sign-in again", aex.toString());
        		backupStatus.backupFailed(Error.INVALID_HTCACCOUNT_AUTHTOKEN, CLASS_SIMPLE_NAME);

        		// As in backup(), the sign-in intent travels with the failure so the notification
        		// can open it.
        		Intent authToken = aex.getAuthenticatorActivityIntent();

        		backupStatus.addBackupFailedExtra(BackupErrorInteraction.write(authToken));

        	} catch (AppAuthenticatorNeedsUserAttentionException ae) {

        		LOGGER.error("Invalid Htc Account auth token {}. Need user to Sign-in again", ae.toString());
        		backupStatus.backupFailed(Error.INVALID_HTCACCOUNT_AUTHTOKEN, CLASS_SIMPLE_NAME);

        		Intent authToken = ae.getAuthenticatorActivityIntent();
                String b64NotificationIntentStr = BackupErrorInteraction.write(authToken);

                backupStatus.addBackupFailedExtra(b64NotificationIntentStr);

        	} catch (AppNetworkUnavailableException aex) {
        		LOGGER.error("Network unavailable when attempting to save manifest {}", aex.toString());
        		
        		// Recorded as NO_WIFI so the notification can point at the network.
        		backupStatus.backupFailed(Error.NO_WIFI, CLASS_SIMPLE_NAME);

        	} catch (Exception e) {

        		// Any other exception becomes a general failure, leaving didWrite false.
        		LOGGER.error("App exception during backup : ", e);
        		
        		backupStatus.backupFailed(Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
        	}
        	// If we do not have a PM record in this backup
        	// or if the manifest was not written and we have not yet ever done a backup
        	if (!(isPMAndroidExisting()) || (!didWrite && !backupStatus.didBackupRanFromThisPhone())) {

        		/*
        		 * assume the backup failed, make sure we don't have a current
        		 * backup even if we may. We don't support partial backups.
        		 * 
        		 * This is still necessary for the case when we backed up some
        		 * data, but then an error occurred.
        		 */

        		LOGGER.error("Backup is incomplete - erasing old state files.");

        		// Erasing the transport state files and forcing BackupManager to clean its data
        		// make the next pass start from scratch, since partial backups are not kept.
        		Transport.eraseStateFiles(getApplicationContext());

        		backupManagerController.forceCleanAllData();

        		// A manifest is deleted only if this run wrote one.
        		if (didWrite) {
        			try {
        				manifestManager.deleteManifest();
        			} catch (AppException ae) {
        				LOGGER.error("Could not clean up manifest.");
        			}
        		}

        		// The run is marked failed even if no exception occurred, because the backup is
        		// incomplete.
        		backupStatus.backupFailed(Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
        	}
        }
		
		// One notification covers every failure recorded during the whole run.
		if (backupStatus.didBackupFail()) {
		    CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
		}

		// Returning to ready before clearing progress allows new backup or restore intents to
		// start.
		setCurrentState("ready");

		// update progress so we clear up the progress notification
		this.updateBackupProgress(null);

		// Stops the foreground task started in backup().
		ForegroundTaskService.stop(this);
		
		// sync call so that data is correct in settings in next step
		backupStatus.backupFinish();

		// Mobile network use is turned off again once the backup ends.
		AppModel.get(this).setMobileNetworkAllowed(false);
		
		LOGGER.info("Backup Finish Complete");
	}

	/**
	 * Reports a general backup failure.
	 * 
	 * @param intent
	 */
	private void handleBackupError(Intent intent) {

		// The error message is read from the "data" extra with "unknown" as fallback; the recorded
		// failure is always GENERAL_ERROR.
		String errorMessage = intent.getStringExtra("data");
		if (errorMessage == null) {
			errorMessage = "unknown";
		}

		backupStatus.backupFailed(Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);

		CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
	}

	/**
	 * Report an error on the backup of a package.
	 * 
	 * @param intent
	 */
	private void handlePackageBackupError(Intent intent) {

		// Same handling as handleBackupError: one package failing marks the whole backup as
		// failed.
		String errorMessage = intent.getStringExtra("data");
		if (errorMessage == null) {
			errorMessage = "unknown";
		}

		backupStatus.backupFailed(Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
		CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
	}

	/**
	 * Performs the necessary tasks when the backup times out
	 */
	private void handleBackupTimeout() {
		// A timeout arriving after recent progress is ignored, as the watchdog had been rearmed.
		if (backupStatus.didBackupTimeout()) {

		    // Let the transfer completion or fail decide
		    // If we time out while bytes are currently transferred, presumeably we are not stuck
		    if(isTransferInProgress())
			    {
			    // Active byte transfer means the backup is slow rather than stuck, so the watchdog
			    // is reset instead of failing.
			    LOGGER.warn("Backup process timed out, but a transfer is in progess - resetting");
			    backupStatus.resetWatchdog();
	        } else {
		    LOGGER.error("Backup process timed out, finishing backup");

			// The backup is failed and backupFinish is sent directly, without waiting for the
			// transport to report.
			backupStatus.backupFailed(Error.GENERAL_ERROR, CLASS_SIMPLE_NAME);
			// attempt to invoke the finish backup and clean up
            startService(new Intent(Action.backupFinish).setClass(this, getClass()));
			}

        } else {
            // The most recent progress timestamp is less than the timeout
            // period, so apparently we just have not received a timeout
            // notification for a previous restart of the backup
            LOGGER.warn("Got backup timeout, but apparently there was recent progress");
        }

	}

	    /**
	     * The message sent from the transport service to BRM informing us that all
	     * backup agents have finished their backup passes.
     * 
     * @param intent
     */
    private void transportBackupFinish(Intent intent) {
        // Only the waiting state accepts the report, so reports arriving in any other state are
        // dropped.
        if (!getCurrentState().equals(Preference.CurrentState.waitingForTransportBackupFinish)) {
            LOGGER.warn("not currently waiting on transport backup, ignore this");

            return;
        }

        // check to see if we need to do it again or not
        if (shouldAgentBackupRunAgain()) {

           /*
            * Any special ones always set state and increase the progress total.
            */
            setCurrentState(Preference.CurrentState.backup);

            // Each repeat pass adds one item to the progress total so the progress bar does not
            // overflow.
            TaskProgress.getInstance(this).incrementTotalItems(1);

			invokeBackupAgentDataBackup(intent);

			return;
        }

		// Prevent restore from doing watchdog actions now
		backupManagerController.setTransportInactive();

        // Sent as a new intent rather than called directly, so backupFinish runs as its own action
        // after this one.
        startService(new Intent(Action.backupFinish).setClass(this, getClass()));
    }

    /**
     * Counts a package restored by the {@link Transport} and resets the
     * restore watchdog.
     * 
     */
    private void transportRestorePackage() {

        // Counted even outside restore; the watchdog is reset only during restore.
        TaskProgress.getInstance(this).addCompletedPackage(null);

        if (getCurrentState().equals(Preference.CurrentState.restore)) {
            restoreWorkflow.resetTimeoutWatchdog();
        }
    }

    /**
     * Reports a package the transport failed to restore.
     * 
     * @param intent
     */
    private void transportRestorePackageError(Intent intent) {

        // The failed package name comes from the "data" extra; "Unknown" is used when it is
        // missing.
        String failedPackage = intent.getStringExtra("data");

        if (failedPackage == null) {

            failedPackage = "Unknown";

            LOGGER.error("Unable to determine which package failed to restore");
        }

        LOGGER.error("Transport failed to restore package");

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.debug("Transport failed to restore package: {}", failedPackage);
        }

        // The restore workflow decides how a single package failure affects the restore.
        restoreWorkflow.packageFailed(failedPackage);

    }

    /**
     * The {@link Transport} reported a restore error, so fail the restore.
     * 
     * @param intent
     */
    private void transportRestoreError(Intent intent) {
        // Any transport restore error fails the whole restore through the workflow.
        restoreWorkflow.restoreFailed();
    }

    /**
     * Sending progress to UI when backing up a package
     */
    private void updateBackupProgress(Intent intent) {

        // count the package as completed
        TaskProgress.getInstance(this).addCompletedPackage(null);

		// A null intent is the closing call from backupFinish: it sends updateProgress true with
		// package "done"; otherwise the package name from "data" is sent with updateProgress
		// false.
		Intent broadcastIntent = new Intent(Progress.BACKUP_PROGRESS.updateAction);
		
		try {

			if (intent == null) {
				broadcastIntent.putExtra(Progress.BACKUP_PROGRESS.updateProgress, true);
				broadcastIntent.putExtra("packageName", "done");
			} else {

				broadcastIntent.putExtra(Progress.BACKUP_PROGRESS.updateProgress, false);
				broadcastIntent.putExtra("packageName", intent.getStringExtra("data"));
			}


			// A failed broadcast is only logged; the synchronous progress update below still runs.
			sendBroadcast(broadcastIntent);
		} catch (Exception e) {
		    LOGGER.error("Exception when sending progress {}", e);
		}

		// now do SYNC call to handle progress update
		backupStatus.updateProgress(broadcastIntent);
	}

    /**
     * Total equals the list size plus every agent package; e.g. 12 list entries and 30 agent
     * packages give 42.
     */
    private void sendTotalPackageNumber(int packageNumber) {
        PackageUtility pkgUtility = new PackageUtility(getApplicationContext());
        
        // Agent packages are counted because the later agent pass reports each of them as progress
        // too.
        packageNumber += pkgUtility.allAgentPackages().size();

        TaskProgress.getInstance(this).resetItems(packageNumber);

		Intent broadcastIntent = new Intent(Progress.TOTAL_PACKAGES.updateAction);

		try {
		    LOGGER.debug("Sending total number of packages {}", packageNumber);
			
			broadcastIntent.putExtra(Progress.TOTAL_PACKAGES.updateProgress, packageNumber);
			sendBroadcast(broadcastIntent);
		} catch (Exception e) {
		    LOGGER.error("Exception sending total number of packages to backup ", e);
		}

		/*
		 * send it sync too
		 */

		backupStatus.updateProgress(broadcastIntent);
	}

	/**
	 * Safe to call more than once: preferences and backupStatus are set only once, but the
	 * controller is replaced on each call.
	 */
	void init() {
		if (preferences == null) {
			preferences = this.getSharedPreferences(preferencesName, MODE_PRIVATE);
		}

		// Turns a stored empty state into ready; a missing key already reads as ready.
		if ("".equals(getCurrentState())) {
			setCurrentState("ready");
		}
		
		if (backupStatus == null) {
			backupStatus = BackupStatus.getInstance(this);

			// The watchdog intent targets this service with backupTimeout, so timeouts come back
			// as handleBackupTimeout.
			backupStatus.setWatchdogIntent(new Intent(Action.backupTimeout).setClass(this,
					getClass()));
		}
		
		backupManagerController = new BackupManagerController(this);
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	    LOGGER.info("onHandleIntent");
	    // Intents without an action are ignored before any state or provisioning work.
	    if (intent == null || intent.getAction() == null) {
	        return;
	    }

	    // Intents are handled only for the owner user; others return before any setup.
	    if( ! Utility.isOwner( getApplicationContext() ) ) {
	        LOGGER.debug("not in owner mode.");

	        return;
	    }
	    
		LOGGER.debug("action {}",intent.getAction());

		String action = intent.getAction();

		LOGGER.info(action);

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			LOGGER.debug("intent extras={}", CSBIHelper.dumpBundle(intent.getExtras()));
		}

        // init must run first because ensureProvisioned and the handlers use the preferences,
        // status and controller it sets up.
        init();
        final boolean valid = ensureProvisioned();
        // When not provisioned, only configure, backupErrorSelected, resume and backup are
        // handled; backup and resume then check provisioning again themselves.
        if (!valid &&
                !action.equals(Action.configure) &&
                !action.equals(Action.backupErrorSelected) &&
                !action.equals(Action.resume) &&
                !action.equals(Action.backup)) {
            LOGGER.warn("Not handling intent '{}' because we aren't provisioned", action);
            return;
        }

		// Dispatch chain; an action that matches nothing is dropped, and Settings is still
		// notified at the end.
		if (action.equals(Action.resume)) {
			resume(intent);
		} else if (action.equals(Action.backup)) {
			backup(intent);
		} else if (action.equals(Action.backupFinish)) {
			backupFinish(intent);
		} else if (action.equals(Action.configure)) {
            configure(intent);
        } else if (action.equals("TransportBackupFinish")) {
			transportBackupFinish(intent);
		} else if (action.equals("TransportRestorePackage")) {
			transportRestorePackage();
		} else if (action.equals("TransportRestorePackageError")) {
			transportRestorePackageError(intent);
        } else if (action.equals("TransportRestoreError")) {
            transportRestoreError(intent);
        } else if (action.equals(Action.restore)) {
            restore(intent);
        } else if (action.equals(Action.restoreStepTimeout)) {
            restoreWorkflow.handleRestoreStepTimeout(intent);
        } else if (action.equals(Action.restoreContactsStepTimeout)
                || action.equals(Action.restoreSmsStepTimeout)) {
            restoreWorkflow.handleRestoreStepTimeout(intent);
        } else if (action.equals(Action.backupTimeout)) {
            handleBackupTimeout();
		} else if (action.equals("HtcRestoreError")) {
			// nothing to do for this action
		} else if (action.equals(Action.restoreFinish)) {

            // The workflow finishes first, then the state is chosen from the pause and cancel
            // flags.
            restoreWorkflow.finishRestore();

			/*
			 * If restore cancelled and paused, dont change
			 */
			if (isRestoreCanceled() && isRestorePaused()) {
				LOGGER.debug("Restore is in paused state");
				// Both flags set means a paused restore, so the state stays restore for a later
				// resume.
				setCurrentState(Preference.CurrentState.restore);
			} else {

				setCurrentState(Preference.CurrentState.ready);

				// Clears a leftover temporary token, then reads the last backup time, which needs
				// the ready state just set.
				ClearTempTokenCleanup.check(this);
				checkForLastSuccessfullBackup(this); // get last backup time
			}

		} else if (action.equals("HtcBackupFinish")) {
			invokeBackupAgentDataBackup(intent);

		} else if (action.equals("HtcRestoreFinish")) {
			if (!isRestoreCanceled()) {
				// Each finished restore dispatcher pass advances the workflow by one step unless
				// the restore was canceled.
				restoreWorkflow.doNextRestoreStep();
			} else {
				// restore is cancel, so we don't need to do anything here.
				LOGGER.warn("Restore dispatcher finished, but restore is cancelled, so ignoring");
			}
		} else if (action.equals(Action.partailRestore)) {
			restoreWorkflow.continuePartailRestore();
		} else if (action.equals("HtcBackupPackageError")
				|| action.equals("TransportBackupPackageError")) {
			handlePackageBackupError(intent);

		} else if (action.equals("HtcBackupError") || action.equals("TransportBackupError")) {
			handleBackupError(intent);

		} else if (action.equals("HtcRestorePackage")) {
			// increment total item count in successful restore
			TaskProgress.getInstance(this).addCompletedPackage(intent.getStringExtra("data"));

			// A restored package counts toward progress and proves the restore is alive, so its
			// watchdog is reset.
			restoreWorkflow.resetTimeoutWatchdog();

		} else if (action.equals("HtcBackupPackage") || action.equals("TransportBackupPackage")) {
			// a package was backed up
            updateBackupProgress(intent);

        } else if (action.equals(Action.restoreCancel)) {
            restoreWorkflow.cancelRestore();
        } else if (action.equals(Action.restoreCancelForRetry)) {
            restoreWorkflow.cancelRestoreForRetry();
        } else if (action.equals(Action.networkAvailable)) {
	    restoreWorkflow.handleNetworkAvailable();
	} else if (action.equals(Action.networkTimeout)) {
	    // Loss of network matters only while a restore runs; in other states the timeout is
	    // ignored.
	    if (getCurrentState().equals(Preference.CurrentState.restore)) {
		restoreWorkflow.handleNetworkUnavailable();
	    }
	} else if (action.equals(Action.backupErrorSelected)) {
		doBackupErrorAction(intent);
	} else if (action.equals(Action.cancelPrepare) ) { // cancel prepare
            // Only the prepare state is reset; a cancel arriving after the backup started is
            // ignored.
            String currentState = getCurrentState();
            if (currentState.equals(Preference.CurrentState.prepare)) {
                setCurrentState(Preference.CurrentState.ready);
            }
        } else if (action.equals("HtcRestoreDataApplied")) {
            String packageName = intent.getStringExtra("package");
            // A missing "success" extra counts as success.
            boolean success = intent.getBooleanExtra("success", true);

            restoreWorkflow.restoreDataAppliedByBackupAgent(packageName, success);

        } else if (action.equals(Action.checkForLastBackup)) {
            checkForLastSuccessfullBackup(this);
        }
        // Sent after every handled action so observers of the Settings provider refresh their
        // state.
        Settings.notifyUpdate(this);
    }

	private void doBackupErrorAction(Intent intent) {
		// Targeted user action on backup failure
		Error error = backupStatus.getLastError();

		// An "ERROR" extra overrides the last recorded error; getErrorFromCode maps it back to an
		// Error.
		String errorCode = intent.getStringExtra("ERROR");

		if (null != errorCode) {
			LOGGER.debug("Got override error code {}",errorCode);
			error = backupStatus.getErrorFromCode(errorCode);
		}

		/*
		 * Keeping state model valid
		 */
		if (null != error) {
			// BackupErrorInteraction carries out the user action chosen for that error.
			BackupErrorInteraction bei = new BackupErrorInteraction(error);
			bei.doSelectedAction(this);
		} else {
			LOGGER.error("Told to do a backup error action, but no error was found!");
		}
	}

	private void configure(Intent intent) {

	    boolean authorized = DMconfigModel != null && DMconfigModel.isAvailable() && DMconfigModel.getAuthorizationCode() == 0;

	    if (!authorized) {
	        LOGGER.warn("Not authorized - aborting");
	    }
	}

    private boolean ensureProvisioned() {
        // Lazily loads the app model and config: the config is fetched once per instance and
        // reused while the field stays set.
        if (appModel == null) {
            appModel = AppModel.get(this);
        }

        if (DMconfigModel == null) {
            // fetchConfig must succeed before the DM config model can be bound; otherwise
            // provisioning fails with no further checks.
            if (!fetchConfig()) {
                LOGGER.error("Can not get DM configured");
                return false;
            }

            DMconfigModel = DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext());
        }

        // Authorization needs an available model with code 0; other codes stop before storage is
        // touched.
        boolean authorized = DMconfigModel.isAvailable()
                && DMconfigModel.getAuthorizationCode() == 0;

        if (!authorized) {
            LOGGER.warn("Not authorized - aborting");
            return false;
        }

        /*
         * Network calls are only allowed when not on the main thread.
         */
        boolean makeNetworkCall = false;

        // Network calls are allowed only off the main thread, so StorageFactory is told whether it
        // may use the network.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            makeNetworkCall = false;
        } else {
            makeNetworkCall = true;
        }
        LOGGER.debug("Ok to makeNetworkCall? {}", makeNetworkCall);

        // Storage is obtained once per instance; null or UnknownStorage counts as unconfigured.
        if (storage == null) {
            storage = StorageFactory.getStorage(this, makeNetworkCall);
            if (storage == null || storage instanceof UnknownStorage) {
                LOGGER.error("Storage is not configured, storage={}", storage);
                /*
                 * if the user never enabled backup, dont record a failure
                 */
                if (appModel.isBackupUserEnabled()) {

                    backupStatus.backupFailed(com.htc.backup.state.BackupStatus.Error.CONNECTION_FAIL_STORAGE,
                            CLASS_SIMPLE_NAME);
                }

                CommonUtil.showBackupUnsuccessfulNotification(this, backupStatus);
                return false;
            }
        }

		// The provisioned flag is written once, the first time these checks pass.
		if (!preferences.getBoolean(Preference.provisioned, false)) {
			preferences.edit().putBoolean(Preference.provisioned, true).commit();
		}

		// The transport is registered through reflection only where IBackupManager has
		// setTransportForInstall; a reflective error is logged and provisioning continues.
		if(Utility.checkMethodExisted("android.app.backup.IBackupManager",
					       "setTransportForInstall",
					       String.class, String.class)) {
		    try {
			IBackupManager.class.getMethod("setTransportForInstall", String.class, String.class).invoke(Utility.getBackupManager(this), "com.htc.backup", "com.htc.backup.BackupTransportService");
		    } catch (ReflectiveOperationException e) {
			LOGGER.error("Unable to setTransportForInstall",e);
		    }
		}
		// The dispatcher and RestoreWorkflow are recreated on each call, picking up the restore
		// set name saved by restore().
		RestoreDispatcherRunner dispatcher = new RestoreDispatcherRunner(this, storage, ManifestManager.getManifestManager(this));
		
		String restoreSetName = PreferenceManager.getDefaultSharedPreferences(this).getString("RestoreSetName", null);

        restoreWorkflow = new RestoreWorkflow(this, storage, appModel, ManifestManager.getManifestManager(this), restoreSetName, dispatcher);

        boolean authCheck = true;

        // If the config requires an HTC account and none of type "com.htc.cs" exists, false is
        // returned though everything else is set up.
        if (DMconfigModel.getConfig().isHtcAccountRequired()) {
            /*
             * make sure we have an HTC Account, if it is required
             */

            AccountManager manager = AccountManager.get(this);

            if (!OobeUtilities.hasAccount(this, "com.htc.cs")) {

                LOGGER.warn("No sense account found - aborting");

                authCheck = false;
            }
        }

        return authCheck;
	}

	/**
	 * Repeats while the last pass touched a package in packagesThatCanRepeat; e.g. a stored count
	 * of 9 becomes 10 and returns true, while 10 logs an error, resets to 0 and returns false.
	 */
	boolean shouldAgentBackupRunAgain() {
		/*
		 * Look to see what packagesInBackup contained if any of them are in the
		 * set, then repeat
		 */

		Set<String> packagesInBackup = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("PackagesInBackup", null);
		
		if (packagesInBackup != null) {
			// Narrows the packages of the last pass down to those allowed to repeat.
			packagesInBackup.retainAll(packagesThatCanRepeat);
			StringBuffer sb = new StringBuffer();
			if (packagesInBackup.size() > 0) {
				for (String packageName : packagesInBackup) {

					sb.append(packageName + " ,");
				}

				int agentRepeatCount = getAgentRepeatCount();

				if (agentRepeatCount < maxAgentRepeatCount) {

					LOGGER.info("Repeating BackupAgent backup pass because special packages had data, repeat packages {}.", sb.toString());
					agentRepeatCount++;
					setAgentRepeatCount(agentRepeatCount);
					return true;
				} else {
					LOGGER.error("Too many BackupAgent repeats {}", sb.toString());
				}

			}
		}
		// no repeats, reset the count
		setAgentRepeatCount(0);

		return false;
	}

	void setAgentRepeatCount(int agentRepeatCount) {
		// Stored in the default shared preferences under "agentRepeatCount", so the count survives
		// across intents and service restarts.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("agentRepeatCount", agentRepeatCount).commit();
	}

	int getAgentRepeatCount() {
		// A missing value reads as 0.
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("agentRepeatCount", 0);
	}

    // update to last successfully backup if latest successful backup is 0
	public void checkForLastSuccessfullBackup(Context context) {
        // Works only in the ready state and only when no successful backup time is known yet.
        LOGGER.debug("check the state...");

        String currentState = getCurrentState();
        if (!currentState.equals(Preference.CurrentState.ready)) {
            LOGGER.info("Not ready state: {}, will not proceed to get backup list", currentState);
            return;
        } else {
			LOGGER.info("Check if Settings provider last backup time is none");
			BackupStatus status = BackupStatus.getInstance(context);
			if (status.getMostRecentSuccess() == 0) {

				ManifestManager mgr = ManifestManager.getManifestManager(context);
				try {

					// The account's manifests are searched for one whose device serial matches
					// Build.SERIAL and whose cloud account matches the current hashed account.
					List<ManifestMetaPayload> list = mgr.getManifestsForAcccount();

					if (list == null) {
						// With no manifests the method returns quietly and the last success time
						// stays 0.
						return;
					}
					if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
						LOGGER.debug("Current device config id SN {}, cloud acc {}", Build.SERIAL, storage.getHashedAccount());
					}
					for (ManifestMetaPayload meta : list) {
						if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
							LOGGER.debug("Last backup time for device SN {} is {} and cloudSA {}", meta.getDeviceSN(), meta.getLastUpdateTime(), meta.getCloudSA());
						}
						// check device SN as configId
						if (meta.getDeviceSN().equals(Build.SERIAL)
								&& meta.getCloudSA().equals(storage.getHashedAccount())) {
							if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
								LOGGER.debug("Last backup time for device SN {} is {}", meta.getDeviceSN(), meta.getLastUpdateTime());							
							}
							String updateTime = meta.getLastUpdateTime();
							if (updateTime != null) {
                                // The manifest time is in seconds and the status keeps
                                // milliseconds, e.g. "1234" becomes 1234000; the first matching
                                // manifest with a time wins.
                                status.setMostRecentSuccess(Long.parseLong(updateTime) * 1000);
								
								Settings.notifyUpdate(context);
								
								break;
							}
						}
					}
				} catch (AppException e) {
					// Lookup failures only log; the last success time stays 0 and a later call can
					// try again.
					LOGGER.info("Can not get last backup time");
				}
			}
			LOGGER.info("Last backup time updated.");
		}
	}

	/*
	 * Picks up an interrupted backup or restore.
	 */
	void resume(Intent intent) {

		// Branches: unprovisioned reschedules itself, a timed-out backup or restore step gets its
		// timeout action, and an active restore is nudged by notification or retry.
		LOGGER.debug("Got resume and current state is {}",getCurrentState());

		if (!ensureProvisioned()) {

			LOGGER.info("DM is not ready, pending resume");

			// The retry goes to AutoBackupNotificationScheduler with the resume action, replacing
			// any pending one through FLAG_UPDATE_CURRENT.
			Intent pendIntent = new Intent(BackupRestoreManager.this, AutoBackupNotificationScheduler.class);

			pendIntent.setAction(BackupRestoreManager.Action.resume);

			PendingIntent pending = PendingIntent.getService(BackupRestoreManager.this, 0, pendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// 1000 * 60 * 5 is 300000 ms, so the resume is retried five minutes later with a
			// wakeup alarm.
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			//  Try again in 5 minute
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 5, pending);
		}

		else if (((getCurrentState().equals(Preference.CurrentState.backup)) || getCurrentState().equals(
				Preference.CurrentState.waitingForTransportBackupFinish))
				&& backupStatus.didBackupTimeout()) {

			// Only a backup whose watchdog says it timed out is handled; a backup still within its
			// time is left running.
			startService(new Intent(Action.backupTimeout).setClass(this, getClass()));
		} else if ((getCurrentState().equals(Preference.CurrentState.restore) || getCurrentState().equals(
				Preference.CurrentState.waitingForTransportRestoreFinish))
				&& restoreWorkflow.didRestoreStepTimeout()) {
			// restoreWorkflow must already exist here, as set by the ensureProvisioned call in the
			// first branch.
			startService(new Intent(Action.restoreStepTimeout).setClass(this, getClass()));
		} else if (getCurrentState().equals(Preference.CurrentState.restore)) {

			/*
			 * We are in the middle of a restore, so post a notification that
			 * tells the user that we are in cloud restore mode, or retry.
			 */

			boolean didPackageReplaced = intent.getBooleanExtra(EXTRA_PACKAGE_REPLACED, false);

			boolean isPowerSaving = intent.getBooleanExtra(EXTRA_POWERSAVING, false);
			
			// A replaced package resets the restore and asks the user to start it again through
			// the notification.
			if (didPackageReplaced) {
				resumeNotification(true);
			}else if(isPowerSaving) {
				
				// In power saving, the notification is posted unless the restore is at AllApps,
				// Prism or Finished, which are skipped.
				if(!RestoreWorkflow.getCurrentRestoreStep(getApplicationContext()).equals(RestoreWorkflow.RestoreStep.AllApps.name()) 
						&& !RestoreWorkflow.getCurrentRestoreStep(getApplicationContext()).equals(RestoreWorkflow.RestoreStep.Prism.name()) 
						&& !RestoreWorkflow.getCurrentRestoreStep(getApplicationContext()).equals(RestoreWorkflow.RestoreStep.Finished.name())) {
					resumeNotification(false);
				}else {
					LOGGER.info("skip resume");
				}
				
			} else if (restoreWorkflow != null) {
                // Otherwise the failed restore step is retried directly.
                restoreWorkflow.retryFailedRestoreStep();
            } else {
                LOGGER.error("Resume failed due to null restoreworkflow");
            }
        }
    }

    void resumeNotification(boolean resetRestoreStep) {

        // Resets the restore to never-run and the state to ready before posting, so tapping the
        // notification starts a fresh restore.
        resetRestoreState();

        NotificationManager nBuilder = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, StartRestore.class);
        if (resetRestoreStep) {
            LOGGER.debug("package is replaced ");
            notificationIntent.putExtra(EXTRA_PACKAGE_REPLACED, true);
        }
        Notification.Builder builder = new Notification.Builder(this);
        // The pending intent uses request code 0 and no flags, and the notification id is 0, so
        // repeated calls reuse the same slot.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, 0);

        builder.setSmallIcon(R.drawable.sb_notification).setAutoCancel(true)
                .setContentTitle(getApplicationContext().getString(R.string.restore))
                .setContentText(getApplicationContext().getString(R.string.restore_notification_body))
                .setContentIntent(pendingNotificationIntent);

        nBuilder.notify(0, builder.build());    	
    }

	/*
	 * Marks the restore as never run and clears the restore progress.
	 */
	void resetRestoreState() {
        
        // Marks the restore as never run so the next restore starts from the beginning.
        RestoreWorkflow.setRestoreAsNerverRun(this.getApplicationContext());

        setCurrentState(Preference.CurrentState.ready);

        // reset per step current count
        SharedPreferences preferences = getSharedPreferences("restore_progress_preference", MODE_PRIVATE);
        LOGGER.debug("clearing prefs before continuing. ");
        // Clears the per-step restore counters held in "restore_progress_preference".
        preferences.edit().clear().commit();
	}

	private List<String> getPackageListFromIntent(Intent intent) {

		String packageList = null;

		// Only a String "data" extra is accepted; e.g. "apk$a,acc$b" becomes the list [apk$a,
		// acc$b].
		if ((intent.getExtras() != null) && (intent.getExtras().get("data") != null)
				&& (intent.getExtras().get("data") instanceof String)) {

			packageList = intent.getStringExtra("data");

			return new ArrayList<String>(Arrays.asList(packageList.split(",")));
		}

		return null;
	}

    /*
     * Collects the account entries of the list into accounts and returns their count.
     */
	private int hasAccounts(List<String> deviceApps, List<String> accounts) {

		// Account entries are appended to the caller's list, and the returned count is that list's
		// full size, including entries it held before.
		if (deviceApps != null) {
			for (String packageName : deviceApps) {

				if (TypePrefix.isAccount(packageName)) {
					accounts.add(packageName);

				}

			}
		}
		return accounts.size();
	}
    private List<String> getPackageList() {

        // The list always starts with "ba$settings" and the default account entries; installed
        // apps are then added with an "apk$" prefix.
        String[] defaultBackupTypes = ("ba$settings," + defaultAccountList).split(",");

        List<String> packageNames = new ArrayList<String>(Arrays.asList(defaultBackupTypes));

		List<PackageInfo> packages = getPackageManager().getInstalledPackages(
				PackageManager.GET_META_DATA);

        // Packages excluded by the DM config come as one comma-separated string.
        Set<String> excludePackages = new HashSet<String>(
                Arrays.asList(DMconfigModel.getConfig().getExcludePackages().split(","))); // comma separated list.

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			LOGGER.debug("packageNames={}", packageNames);
			LOGGER.debug("packages={}", packages);
			LOGGER.debug("excludePackages={}", excludePackages);
		}

		// Packages of this app ("com.htc.backup." and "com.htc.cs." prefixes), config-excluded
		// ones, system ones and preloaded ones are left out; all others are added.
		for (PackageInfo packageInfo : packages) {
			/*
			 * filter out own packages, exclude package, and system package
			 */

			if (packageInfo.packageName.startsWith("com.htc.backup.")
					||
					(packageInfo.packageName.startsWith("com.htc.cs."))
					||
					excludePackages.contains(packageInfo.packageName)
					||
					(packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
			{

				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					LOGGER.trace("excluding package " + packageInfo.packageName);
				}
			} else if (isPreloaded(packageInfo)) { 

			    /*
			     * Preloaded apps are left out too, otherwise apps that the
			     * user never installed would be backed up.
			     */
			    
			    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			        LOGGER.trace("excluding package " + packageInfo.packageName);
			    }			    
			} else {
				/*
				 * KEY FACTOR: the package name for the apk (install) agent is
				 * "apk$" + packageName.
				 */
				packageNames.add("apk$"
						+ packageInfo.packageName);
			}
		}

		return packageNames;
	}

    /**
     * On Sense versions 3.5, 3.6 and 4.0 no app counts as preloaded; elsewhere isDataPreloadApp is
     * called by reflection, and any exception also counts as not preloaded.
     */
    private boolean isPreloaded(PackageInfo packageInfo) {

        /*
         * Ask the framework packageMgr isDataPreloadApp method,
         * except on the listed sense versions.
         */
        try {
            
            String sense = SystemProperties.get("ro.build.sense.version");
            if( sense == null )
                sense = "";
            else
                sense = sense .trim();
            
            if( !sense .isEmpty()) {
                if( "3.6".equals(sense) ||
                    "3.5".equals(sense) ||
                    "4.0".equals(sense) ) 
                    return false;
            }
            Method method = null;
            method = HtcWrapPackageManager.class.getDeclaredMethod("isDataPreloadApp", ApplicationInfo.class);
            if( method != null ) {
                // Invoked on the class itself as receiver, with the result cast to Boolean.
                return (Boolean)method.invoke(HtcWrapPackageManager.class ,packageInfo.applicationInfo);
            }
        } catch( Exception e ) {
            LOGGER.error("Error while trying to determine if preloaded");
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
            LOGGER.debug("Error while trying to determine if {} is preloaded",packageInfo.packageName,e);
			}
		}
		return false;
	}

	private boolean isRestorePaused() {
		// Read from the default shared preferences; missing means not paused.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				Preference.restorePaused, false);
	}

	private boolean isRestoreCanceled() {
		// Read from the default shared preferences; missing means not canceled.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				Preference.restoreCancel, false);
	}

	/*
	 * Starts a restore.
	 */
	private void restore(Intent intent) {
		// Restore order: authorization, state, storage, then the state and flags are reset before
		// the work is handed to RestoreWorkflowTrigger.
		LOGGER.debug("start handling restore intent");
        RestoreWorkflow.RestoreStep startingStep = null;
        
        // Unlike backup(), DMconfigModel is used here without a null check, so the provisioning
        // gate in onHandleIntent must have passed.
        boolean authorized = DMconfigModel.isAvailable() && DMconfigModel.getAuthorizationCode() == 0;

        if (!authorized) {
            LOGGER.warn("Not authorized - aborting");

            return;
        }

        // Check if we can restore.  We can restore if we are in the ready state or the restore state
        // (the latter because we are resuming a restore)

        if(!(getCurrentState().equals("ready") || getCurrentState().equals("restore")))
		{
        	// Besides ready, a restore state is accepted so an interrupted restore can be resumed.
        	LOGGER.warn("Not restoring because state is {}", getCurrentState());
        	
			return;
        }

        if (storage == null || !storage.isInitialized()) {
			// Nothing is changed when storage is missing, so the state stays as it was.
			LOGGER.warn("Not restoring since storage is not available.");
			return;
		}

		// The state is set before the flags are reset, so a restoreFinish arriving now sees a
		// running restore.
		setCurrentState("restore");


        // Clearing cancel and pause lets HtcRestoreFinish advance steps and restoreFinish move to
        // ready normally.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(Preference.restoreCancel, false).commit();

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(Preference.restorePaused, false).commit();


		// Just in case some restore didn't happen and clean up did not run
		SharedPreferences preferences = getSharedPreferences("restore_progress_preference", Context.MODE_PRIVATE);
		// Per-step counts left over from a restore that never cleaned up are cleared.
		preferences.edit().clear().commit();
		// Just in case the UI didn't come up
		RestoreList.manifestFetchTimeout = false;
		
		String restoreSetName = intent.getStringExtra("storage_restore_filename");
		if (restoreSetName != null) {

			// The set name is saved so that later ensureProvisioned calls build RestoreWorkflow
			// with it.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("RestoreSetName", restoreSetName).commit();

		} else {
			LOGGER.warn("Got null restore set from UI");
		}
		
		// Announces the restore start to other components before the workflow is started.
		sendRestoreBroadcast();
		
        // The step name is parsed only to check and log it; an unknown name is logged and treated
        // as no override.
        String overrideStarting = intent.getStringExtra("starting_step");
        if( null != overrideStarting ) {
            try {
                startingStep = RestoreWorkflow.RestoreStep.valueOf(overrideStarting);
            } catch( IllegalArgumentException iae ) {

                LOGGER.debug("Unable to decode requested starting step: {}",overrideStarting);
                startingStep = null;
            }
        }
        LOGGER.debug("Invoking restore with starting step {}",startingStep);

		// The same intent, extras included, is redirected to RestoreWorkflowTrigger, which carries
		// on the restore.
		intent.setClass(getApplicationContext(), RestoreWorkflowTrigger.class);
		startService(intent);
		LOGGER.debug("finish handling restore intent");
	}

	private void sendRestoreBroadcast() {
		Intent intent = new Intent("com.htc.backup.RESTORE_BEGIN");

		sendBroadcast(intent);

	}

	/**
	 * Uploads the README to the cloud storage until the upload succeeded once.
	 */
	private void ensureReadmePresent() {

	    // Runs until the upload has succeeded once, as recorded in the app model.
	    if (!appModel.isDropboxReadmeUploaded()) {

	        /*
	         * The existence of /data/data/com.htc.backup/README.txt may not
	         * actually prove that the file has been uploaded to the cloud, especially
	         * if wifi goes away in the middle of it.
	         */
	        File txtFile = new File(dropboxReadmeFilePath, dropboxReadmeFileName);

	        BufferedWriter writer = null;

	        try {

	            // The local copy is written only if missing; an existing file is uploaded as it
	            // is.
	            if (!txtFile.exists()) {

	                txtFile.createNewFile();

	                FileWriter fWriter = new FileWriter(txtFile.getAbsoluteFile());
	                writer = new BufferedWriter(fWriter);
	                String readmeString = getApplication().getString(
	                        R.string.dropbox_readme_text_prerelease);

	                writer.write(readmeString);
	                writer.close();
	            }
	        }

	        catch (IOException ie) {

	            LOGGER.error("Error when creating cloud storage README.txt", ie);

	        } finally {

	            try {
	                if (writer != null) {
	                    writer.close();
	                }
	            } catch (IOException ie) {
	                LOGGER.error("Error when creating cloud storage README.txt", ie);

	            }
	        }
			// The upload is tried even when writing the local file failed; the result, or a
			// storage exception, sets the uploaded flag.
			try {
				if (!storage.persist(txtFile.getAbsolutePath(), dropboxReadmeFileName, true, false)) {

					LOGGER.error("Unable to upload cloud storage README.txt");
					
					appModel.setDropboxReadmeUploaded(false);
				} else {
				    appModel.setDropboxReadmeUploaded(true);
				}
				
			} catch (StorageException se) {
				LOGGER.error("Unable to upload cloud storage README.txt");
				appModel.setDropboxReadmeUploaded(false);
			}
		}
	}

	private String getCurrentState() {
		// Falls back to ready when no state is stored.
		return preferences.getString(Preference.CurrentState.key, Preference.CurrentState.ready);
	}

	private void setCurrentState(String state) {
		// Stack trace element 1 is the calling method, logged so each state change shows its
		// caller.
		String callerInfo = new Exception().getStackTrace()[1].getMethodName();
		LOGGER.info("setCurrentState caller={} state={}", callerInfo, state);

		// commit() writes synchronously, so the Settings notification below already sees the new
		// state.
		preferences.edit().putString(Preference.CurrentState.key, state).commit();

		Settings.notifyUpdate(this, "current_state");
	}

    private boolean isPMAndroidExisting() {
        // Looks for the PM record in the local manifest under its "#android" name, then its plain
        // name, and builds the remote path from device id and file GUID if both are missing.
        String filePath = ManifestManager.getFilePath(getApplicationContext(),
                "backupManifest", "ba$@pm@.bak#android");
        if (filePath == null) {

            filePath = ManifestManager.getFilePath(getApplicationContext(), "backupManifest",
                    "ba$@pm@.bak");
        }

        /*
         * Look for the PM file on the cloud storage, to determine if backup
         * has ever been run to completion.
         */
        if (null == filePath) {

            Storage storage = StorageFactory.getStorage(getApplicationContext(), true);
            ManifestManager manager = ManifestManager.getManifestManager(getApplicationContext());

            filePath = storage.getDeviceIdWithPathForWrites()
                    + manager.getGUIDForFileName("ba$@pm@.bak#android");
        }

        boolean found = false;
        // Any exception while checking the file counts as not found, which makes backupFinish
        // treat the backup as incomplete.
        try {
            found = StorageFactory.getStorage(getApplicationContext(), true).verifyFile(filePath);
            if (!found)
                LOGGER.error("Status of PM {} looked for {}", found, filePath);
       } catch (Exception e) {
            LOGGER.error("Can not determine status of PM file {} ", filePath);
        }

        return found;
    }
}
