/*
 * Runs account and cloud-storage provisioning as a resumable stage machine. checkProvisioning
 * re-checks each requirement from the top and returns after launching the first one that is
 * missing. The checks cover the com.htc.cs account or a temporary restore token, the storage
 * choice, and then the Dropbox, Vdisk or Google Drive setup. Activity results, background task
 * callbacks and delayed runnables all feed back into it until it reaches okAndFinish or
 * backAndFinish. currentStage records the step in flight and survives recreation through saved
 * state, together with a snapshot of Google account names, while a running ReattachableAsyncTask
 * is handed to the next instance and reattached in onResume. The static methods let callers test
 * whether provisioning is complete and launch this activity with the extras it reads.
 */
package com.htc.backup.oobe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.htc.app.HtcProgressDialog;
import com.htc.backup.CommonUtil;
import com.htc.backup.R;
import com.htc.backup.oobe.util.StartAddAccountForResult;
import com.htc.backup.provisioning.ProvisioningStatus;
import com.htc.backup.receiver.StorageAccountRemovalReceiver;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.htcjavaflag.HtcBuildFlag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing StartAddAccountForResult.ErrorCallback routes a failed account-manager add flow
 * into onAddAccountError, which ends the activity through backAndFinish.
 */
public class Provisioner extends OobeBase implements StartAddAccountForResult.ErrorCallback {
    public static final String EXTRA_FORCE_REAUTH = "force_reauth";
    public static final String EXTRA_CLOUD_SIGNUP = "cloud_signup";
    public static final String EXTRA_STOP_AFTER_STAGE = "stop_after_stage";
    /**
     * No step has started yet; onResume only calls checkProvisioning when currentStage still holds
     * this value, so a recreated activity does not restart the flow from the beginning.
     */
    public static final int STAGE_NONE = -1;
    /**
     * Stage values are compared numerically with stopAfterStage in checkProvisioning, so the
     * number, not the order in which steps run, decides where a caller-supplied stop takes effect.
     */
    public final static int STAGE_HTC_ACCOUNT = 1;
    public final static int STAGE_SELECT_STORAGE = 2;
    public final static int STAGE_SELECT_TEMP_ACCOUNT = 3;
    public final static int STAGE_DROPBOX_ACCOUNT = 13;
    public final static int STAGE_DROPBOX_AUTH = 14;
    public final static int STAGE_RETRY_TOKEN = 18;
    public final static int STAGE_DROPBOX_INSTALL = 10;
    public final static int STAGE_DROPBOX_NO_ASSET = 11;
    public final static int STAGE_DROPBOX_INSTALLED = 12;
    public static final int STAGE_WEIBO_TOKEN_CHECK = 21;
    public static final int STAGE_GOOGLE_ACCOUNT = 30;
    public static final int STAGE_GDRIVE_TOKEN_CHECK = 31;
    public static final int STAGE_TOKEN_OK = 40;
    /**
     * GDriveTokenTask results that the token callback compares against: TRY_AUTHORIZATION_AGAIN
     * starts authorization over, CURRENTLY_AUTHORIZING leaves the flow waiting with forceReauth
     * set, and any other value counts as success.
     */
    public final static String CURRENTLY_AUTHORIZING = "CURRENTLY_AUTHORIZING";
    public final static String TRY_AUTHORIZATION_AGAIN = "TRY_AUTHORIZATION_AGAIN";
    private final static Logger LOGGER = LoggerFactory.getLogger(Provisioner.class);

    /**
     * The step currently in flight; set by each trigger method before it launches work, saved in
     * onSaveInstanceState and read in onResume to decide how to recover.
     */
    private int currentStage = STAGE_NONE;
    /**
     * Upper bound checked at the top of checkProvisioning; it comes from EXTRA_STOP_AFTER_STAGE
     * and stays at DONT_STOP otherwise.
     */
    private int stopAfterStage = Integer.MAX_VALUE;
    /**
     * True when onCreate received a task from the previous instance; onResume reattaches it once
     * and then clears this flag.
     */
    private boolean reattachToTask = false;
    /**
     * Forces a token step even if storage reports itself initialized; cleared after Dropbox auth
     * is launched or a token succeeds, and set again when Google Drive reports
     * CURRENTLY_AUTHORIZING.
     */
    private boolean forceReauth = false;
    private boolean cloudSignup = true;
    /**
     * While true, checkProvisioning goes to triggerSelectStorage even if storage is already
     * chosen; the picker result clears it once a storage is selected.
     */
    private boolean reprovisionStorage = false;
    private RestoreItem restoreItem = null;
    /**
     * The one background task this activity tracks; replaced by each trigger that starts a task,
     * cleared in the callbacks, cancelled on finish and handed across recreation.
     */
    private ReattachableAsyncTask<Void, ?, ?> task;
    /**
     * Names of Google accounts present before the add-account prompt, used by
     * saveGoogleAccountName to spot the newly added account by difference.
     */
    private String[] googleAccounts = new String[] {};
    private Handler handler;
    /**
     * Starts true so no wait dialog is shown before the first onResume; showWaitDialog checks it,
     * and the Vdisk failure path uses it to skip the toast.
     */
    private boolean paused = true;

    private static final String REPROVISION_STORAGE = "storage";
    private static final String EXTRA_RESTORE_ITEM = "restore_item";
    private static final String STATE_GOOGLE_ACCOUNTS = "google_accounts";
    private static final String STATE_CURRENT_STAGE = "current_stage";

    /**
     * Integer.MAX_VALUE is above every stage value, so with this default the stop check in
     * checkProvisioning never fires.
     */
    private static final int DONT_STOP = Integer.MAX_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent i = getIntent();
        handler = new Handler();
        // Page number and total fall back to 1 and 6 when the launching intent does not carry
        // CurrentPage or TotalPages.
        super.onCreate(savedInstanceState, i.getIntExtra("CurrentPage", 1),
                i.getIntExtra("TotalPages", 6));
        setTitleText(R.string.provisioner_title);
        hideCallToAction();
        // The Next button stays disabled because doNext is empty; the flow advances only through
        // checkProvisioning and its callbacks.
        btnNext.setEnabled(false);
        // After recreation the saved stage and account snapshot are restored, so onResume
        // continues the pending step instead of restarting.
        if (savedInstanceState != null) {
            currentStage = savedInstanceState.getInt(STATE_CURRENT_STAGE, STAGE_NONE);
            googleAccounts = savedInstanceState.getStringArray(STATE_GOOGLE_ACCOUNTS);
        }
        forceReauth = i.getBooleanExtra(EXTRA_FORCE_REAUTH, false);
        cloudSignup = i.getBooleanExtra(EXTRA_CLOUD_SIGNUP, true);
        stopAfterStage = i.getIntExtra(EXTRA_STOP_AFTER_STAGE, DONT_STOP);
        // Only the exact reason string "storage" turns on storage reprovisioning; any other or
        // missing Reprovision extra leaves it false.
        reprovisionStorage = REPROVISION_STORAGE.equals(i.getStringExtra("Reprovision"));
        restoreItem = (RestoreItem) i.getParcelableExtra(EXTRA_RESTORE_ITEM);
        // A non-null value is the task retained by the previous instance in
        // onRetainNonConfigurationInstance; it is reattached to this instance's callbacks in
        // onResume.
        task = (ReattachableAsyncTask<Void, ?, ?>) getLastNonConfigurationInstance();
        reattachToTask = (task != null);
        LOGGER.debug("forceReauth:{} cloudSignup:{}", forceReauth, cloudSignup);
        LOGGER.debug("currentStage:{} stopAfterStage:{}",
                currentStage, stopAfterStage);
        LOGGER.debug("reattachToTask:{} restoreItem:{}",
                reattachToTask, restoreItem);
        findEntry(this.getIntent());
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stage and the account snapshot are the only flow state saved; the other flags are
        // rebuilt from the intent in onCreate.
        outState.putInt(STATE_CURRENT_STAGE, currentStage);
        outState.putStringArray(STATE_GOOGLE_ACCOUNTS, googleAccounts);
    }


    @Override
    public Object onRetainNonConfigurationInstance() {
        // The running task is detached before being returned, so the next instance can pick it up
        // through getLastNonConfigurationInstance; null is returned when nothing runs.
        if (task != null) {
            task.detach();
        }
        return task;
    }


    @Override
    protected void onResume() {
        paused = false;
        LOGGER.debug("onResume reattach:{} task:{}", reattachToTask, task);
        super.onResume();
        // Cancels the notification with id 111 from NotificationManager on every resume, before
        // any provisioning step runs.
        cancelDBInstallNotification();
        BIHelper.logEvent(this, BIHelper.Event.htc_account.toString(), Boolean.toString(hasHtcAccount()), getEntry().name());
        BIHelper.logEvent(this, BIHelper.Event.cloud_account.toString(), StorageFactory.getStorage(getApplicationContext(), true).getCloudStorageAccountType(), getEntry().name());
        // onPause dismissed the wait dialog, so it is shown again while a task is still
        // outstanding.
        if (task != null) {
            showWaitDialog();
        }
        if (reattachToTask) {
            reattachTask(task);
            reattachToTask = false;
        }
        // A first resume starts the flow; later resumes only recover a token check or a
        // temporary-account wait whose task is gone.
        if (currentStage == STAGE_NONE) {
            checkProvisioning();
        }
        else {
            // A Vdisk token check without a task means its result was lost across recreation. The
            // stage moves to STAGE_RETRY_TOKEN, so another resume does not post a second retry,
            // and 1500 ms later weiboHandler continues or gives up depending on whether the Vdisk
            // account exists.
            if ((task == null) && (currentStage == STAGE_WEIBO_TOKEN_CHECK)) {
                currentStage = STAGE_RETRY_TOKEN;
                showWaitDialog();
                handler.postDelayed(weiboHandler, 1500);
            }
            else if ((task == null) && (currentStage == STAGE_GDRIVE_TOKEN_CHECK)) {
                // Same recovery for a lost Google Drive token check: after 1500 ms gdriveHandler
                // re-enters checkProvisioning, which reaches authorizeGDrive again while
                // forceReauth is set or storage is not initialized.
                showWaitDialog();
                currentStage = STAGE_RETRY_TOKEN;
                handler.postDelayed(gdriveHandler, 1500);
            }
            else if ((task == null) && (currentStage == STAGE_SELECT_TEMP_ACCOUNT)) {
                // For the temporary-account stage no new task is started; the dialog is shown
                // again and the flow waits.
                LOGGER.debug("Going to keep waiting for the temp token ");
                showWaitDialog();
            }
        }
    }


    private void cancelDBInstallNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.cancel(111);
    }


    /**
     * DropboxInstallFromAssetTask is reattached to the install callback and the three token tasks
     * to tokenTaskCallback; a task of any other type is left unattached.
     */
    private void reattachTask(ReattachableAsyncTask<?, ?, ?> task) {
        if (task instanceof DropboxInstallFromAssetTask) {
            ((DropboxInstallFromAssetTask) task).reattach(dropboxInstallCallback);
        }
        else if (task instanceof WeiboTokenTask) {
            ((WeiboTokenTask) task).reattach(tokenTaskCallback);
        }
        else if (task instanceof GDriveTokenTask) {
            ((GDriveTokenTask) task).reattach(tokenTaskCallback);
        }
        else if (task instanceof TempTokenTask) {
            ((TempTokenTask) task).reattach(tokenTaskCallback);
        }
    }


    @Override
    protected void onPause() {
        LOGGER.debug("Time to pause");
        super.onPause();
        // Dismissing the dialog here and setting paused afterwards keeps showWaitDialog from
        // creating a dialog on a paused activity; onResume shows it again if a task remains.
        removeWaitDialog();
        paused = true;
    }


    /**
     * Each call starts at the top and skips steps whose requirement already holds. The first
     * missing one sets currentStage, launches an activity, task or prompt, and returns. The result
     * handlers then call this method again, so a run goes, for example, account, storage pick,
     * Dropbox install, Dropbox account and Dropbox auth over several calls before okAndFinish.
     */
    private void checkProvisioning() {
        LOGGER.debug("continue provisioning - currentStage {}", currentStage);
        // With stopAfterStage 2 (STAGE_SELECT_STORAGE), a successful picker result re-enters here
        // with currentStage 2, 2 >= 2 holds, and the activity finishes with RESULT_OK before any
        // storage-specific step.
        if (currentStage >= stopAfterStage) {
            okAndFinish(null);
            return;
        }
        // The StorageAccountRemovalReceiver is turned off on the first pass only and turned back
        // on in both backAndFinish and okAndFinish.
        if (currentStage == STAGE_NONE) {
            setSARRenabled(false);
        }
        Context context = getApplicationContext();
        if (!ManifestManager.hasTemporaryAccountForRestore()) {
            // Without a temporary restore account, the LegacyRestore extra requests a temporary
            // token instead of a full com.htc.cs account sign-in.
            if (getIntent().getBooleanExtra("LegacyRestore", false)) {
                triggerAddHtcAccount(true);
                return;
            }
            if (!hasHtcAccount()) {
                triggerAddHtcAccount(false);
                return;
            }
        }
        // a temporary account exists: still require an HTC account when started from the settings screens
        else
            if (getIntent().getStringExtra("entryClass").equals(BackupSettings.class.getName())
                    || getIntent().getStringExtra("entryClass").equals(EnableHTCBackup.class.getName())) {
                // The com.htc.cs account is looked up directly through AccountManager here; a null
                // or empty result launches the regular account sign-in.
                Account[] htcAccount = AccountManager.get(this)
                        .getAccountsByType("com.htc.cs");
                if (htcAccount == null || htcAccount.length == 0) {
                    triggerAddHtcAccount(false);
                    return;
                }
            }
        // When StorageFactory.isChina reports false, a mismatch between the care account and the
        // storage account can reroute the flow.
        if (!StorageFactory.isChina(getApplicationContext())) {
            boolean backupDelayed = "backupDelayed".equalsIgnoreCase(
                    getIntent().getStringExtra("IntentSource"));
            // All four conditions must hold: no restore item was passed, the care account is
            // signed in, the launch came from the backupDelayed source or carries
            // ProgressBarNumber, and the storage account does not match the care account. The flow
            // then skips the storage-specific steps and goes straight to authorizeGDrive.
            if (!getIntent().hasExtra(EXTRA_RESTORE_ITEM)
                    && CommonUtil.isCareAccountSignedIn(getApplicationContext())
                    && (backupDelayed
                            || getIntent().hasExtra("ProgressBarNumber"))
                    && !CommonUtil.isStorageAccountMatchingCare(getApplicationContext())) {
                // re-determine storage when the storage account does not match the care account
                StorageFactory.setUserSelectedStorage(this, null);
                StorageFactory.determineStorageNoninteractive(this, true);
                authorizeGDrive();
                return;
            }
        }
        // triggerSelectStorage returns false when it chose storage non-interactively, so the
        // checks below run in this same call; true means the picker was launched and its result
        // resumes the flow.
        if (!StorageFactory.storageSelected(context) || reprovisionStorage) {
            if (triggerSelectStorage()) {
                return;
            }
        }
        // Dropbox steps run in a fixed order (install, then account, then authorization), and each
        // returns so that the next call re-checks from the top.
        if (StorageFactory.useDropbox(context)) {
            if (!isDropboxInstalled()) {
                triggerDropboxInstall();
                return;
            }
            if (!hasDropboxAccount()) {
                triggerAddDropboxAccount();
                return;
            }
            if (shouldReauth()) {
                triggerDropboxAuth();
                return;
            }
        }
        else if (StorageFactory.useVdisk(context)) {
            // Vdisk has no install or account step here; only the token check runs, and its
            // success finishes the activity directly.
            if (shouldReauth()) {
                triggerVdiskCheck();
                return;
            }
        }
        else if (StorageFactory.useGDrive(context)) {
            // An empty stored cloud account counts as needing a choice, even if a Google account
            // exists on the device.
            if (!hasGoogleAccount() || wantsToChoose()) {
                triggerAddGoogleAccount();
                return;
            }
            if (shouldReauth()) {
                authorizeGDrive();
                return;
            }
        }
        else {
            LOGGER.error("No cloudstorage has been configured.");
        }
        // Reached when every requirement holds, and also when no storage branch matched; both end
        // with RESULT_OK.
        okAndFinish(null);
    }


    /**
     * True when storage has no stored cloud account name, either null or empty.
     */
    private boolean wantsToChoose() {
        String account = StorageFactory.getStorage(this, true).getCloudAccount();
        return (account == null) || (account.length() == 0);
    }


    /**
     * forceReauth wins even when storage is initialized; otherwise a storage that is not
     * initialized needs a token step.
     */
    private boolean shouldReauth() {
        boolean initialized = StorageFactory.getStorage(getApplicationContext(), true).isInitialized();
        LOGGER.debug("Is storage initialized: {} forceAuth: {}", initialized, forceReauth);
        return forceReauth || (!initialized);
    }


    /**
     * Static completeness check that stops at the first unmet condition. The order is: com.htc.cs
     * account present, storage selected, the cloud account still on the device (skipped for
     * Vdisk), a non-empty stored account name, an unchanged authorized Dropbox account, and
     * finally whether storage is initialized.
     */
    public static boolean isProvisioned(Context context) {
        if (!OobeUtilities.hasAccount(context, "com.htc.cs")) {
            LOGGER.warn("No htcaccount");
            return false;
        }
        if (!StorageFactory.storageSelected(context)) {
            LOGGER.warn("user has not selected a storage");
            return false;
        }
        if (!StorageFactory.useVdisk(context)) {
            String account = StorageFactory.cloudAccount(context);
            // A null stored account name passes this check; the isEmpty test below then rejects
            // it.
            if (account != null && !OobeUtilities.hasAccount(context, account)) {
            	if (HtcBuildFlag.Htc_DEBUG_flag) 
            		LOGGER.warn("not logged into cloud storage account {}", account);
                return false;
            }
        }
        if (isEmpty(StorageFactory.getStorage(context, true).getCloudAccount())) {
            LOGGER.warn("No account name associated with cloud storage");
            return false;
        }
        // Besides returning false, this path clears the cached Dropbox keys, so a changed Dropbox
        // account also loses its stored authorization.
        if (StorageFactory.useDropbox(context) && OobeUtilities.isAuthorizedDropboxAccountChanged(context)) {
            OobeUtilities.clearCachedDropboxKeys(context);
            LOGGER.warn("special case - dropbox account name has changed");
            return false;
        }
        boolean initialized = StorageFactory.getStorage(context, true).isInitialized();
        LOGGER.debug("Storage initialized? {}", initialized);
        return initialized;
    }


    private static boolean isEmpty(String s) {
        return (s == null) || s.isEmpty();
    }


    private boolean hasHtcAccount() {
        return OobeUtilities.hasAccount(this, "com.htc.cs");
    }


    private boolean hasDropboxAccount() {
        return OobeUtilities.hasAccount(this, StorageFactory.StorageSolution.DROPBOX.account);
    }


    private boolean hasGoogleAccount() {
        return OobeUtilities.hasAccount(this, StorageFactory.StorageSolution.GDRIVE.account);
    }


    private boolean hasWeiboAccount() {
        return OobeUtilities.hasAccount(this, StorageFactory.StorageSolution.VDISK.account);
    }


    private boolean isDropboxInstalled() {
        return OobeUtilities.dropboxInstalled(this);
    }


    /**
     * With temp set, a TempTokenTask fetches a temporary token and tokenTaskCallback finishes with
     * it. Otherwise the account-manager add flow for com.htc.cs starts, and its result arrives as
     * ADD_HTC_ACCOUNT_REQ in onActivityResult.
     */
    private void triggerAddHtcAccount(boolean temp) {
        LOGGER.debug("triggering add htc account flow");
        if (temp) {
            currentStage = STAGE_SELECT_TEMP_ACCOUNT;
            showWaitDialog();
            task = new TempTokenTask(this, tokenTaskCallback);
            task.execute();
            LOGGER.debug("Create a tmp account");
        }
        else {
            currentStage = STAGE_HTC_ACCOUNT;
            AccountManager am = AccountManager.get(this);
            Bundle bundle = new Bundle();
            // The requestType option is added only when figureOutAddAccountRequestType returns
            // non-null; a null result leaves the option bundle without it.
            String requestrType = figureOutAddAccountRequestType();
            if (requestrType != null) {
                LOGGER.debug("add account option: {}", requestrType);
                bundle.putString("requestType", requestrType);
            }
            // The progress numbers are copied only when both extras are present; pageNumber is the
            // fallback for a missing value.
            if (getIntent().hasExtra("ProgressBarNumber")
                    && getIntent().hasExtra("ProgressBarMaxNumber")) {
                bundle.putInt("ProgressBarNumber", getIntent().getIntExtra("ProgressBarNumber", pageNumber));
                bundle.putInt("ProgressBarMaxNumber", getIntent().getIntExtra("ProgressBarMaxNumber", pageNumber));
            }

            attachProgressForHtcAccount(bundle, pageNumber);
        	// The future from addAccount is handed to StartAddAccountForResult, which reports the
        	// outcome as an activity result or calls onAddAccountError.
        	StartAddAccountForResult startAddAccount = new StartAddAccountForResult(this, OobeConstants.ADD_HTC_ACCOUNT_REQ);
        	AccountManagerFuture<Bundle> accountFuture = am.addAccount("com.htc.cs",
        			"default", null, bundle,
        			null, null, null);
        	@SuppressWarnings("unchecked")
			AccountManagerFuture<Bundle>[] accountManagerFutures = new AccountManagerFuture[]{ accountFuture };
        	startAddAccount.execute(accountManagerFutures);
        }
    }


    /**
     * During an unfinished OOBE run whose ProvisioningStatus has origin OOBE and goal SCHEDULE,
     * the result is "signInSina" when StorageFactory.isChina is true and "signInGoogle" otherwise.
     * A RESTORE goal defers to StorageFactory.requestTypeRestore, and every other case returns
     * null.
     */
    private String figureOutAddAccountRequestType() {
        ProvisioningStatus ps = new ProvisioningStatus(this);
        LOGGER.debug("{}  storage {}", ps, StorageFactory.getDisplayName(this));
        LOGGER.debug("Figure out account and reqest type {} ",
                completedOobe());
        if (!completedOobe()
                && ps.getOrigin() == ProvisioningStatus.Origin.OOBE && ps.getGoal() == ProvisioningStatus.Goal.SCHEDULE) {
            if (StorageFactory.isChina(this)) {
                return "signInSina";
            }
            return "signInGoogle";
        }
        else if (ps.getGoal() == ProvisioningStatus.Goal.RESTORE) {
            return StorageFactory.requestTypeRestore(this);
        }
        return null;
    }


    /**
     * First tries to pick an existing Google account without prompting. With a restore item, it
     * picks the account whose hashed name equals the item's getCloudSA value. Before OOBE
     * completes, it takes the first account. If nothing was picked, the user is prompted to add an
     * account.
     */
    private void triggerAddGoogleAccount() {
        LOGGER.debug("triggering add google account flow");
        currentStage = STAGE_GOOGLE_ACCOUNT;
        // The snapshot is taken before any prompt, so saveGoogleAccountName can later find the
        // added account by difference.
        googleAccounts = allGoogleAccounts();
        String googleType = StorageFactory.StorageSolution.GDRIVE.account;
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType(googleType);
        Account selectedAccount = null;
        if (accounts.length > 0) {
            ManifestManager mmgr = ManifestManager.getManifestManager(this);
            // When no account hashes to the restore item's value, selectedAccount stays null and
            // the user is prompted instead.
            if (restoreItem != null) {
                String hashedGoogleAccount = restoreItem.getCloudSA();
                for (Account account : accounts) {
                    if (account.type.equals(googleType)) {
                        if (mmgr.hashAccount(account.name).equals(hashedGoogleAccount)) {
                            if (HtcBuildFlag.Htc_DEBUG_flag) {
                                LOGGER.debug("selecting google account to match restore item {}", account.name);
                            }
                            selectedAccount = account;
                            break;
                        }
                    }
                }
            }
            else if (!completedOobe()) {
                // accounts[0] is the first entry AccountManager returned; accounts.length > 0 was
                // checked above.
                selectedAccount = accounts[0];
                if (HtcBuildFlag.Htc_DEBUG_flag) {
                    LOGGER.debug("In OOBE - selecting first available goodle account {}", selectedAccount.name);
                }
            }
        }
        // The add prompt passes no options bundle; its result comes back as ADD_GOOGLE_ACCOUNT_REQ
        // with a null account name, which triggers the snapshot difference.
        if (selectedAccount == null) {
            LOGGER.debug("Prompting user to log in to or create new Google account");

            StartAddAccountForResult startAddAccount = new StartAddAccountForResult(this, OobeConstants.ADD_GOOGLE_ACCOUNT_REQ);
            AccountManagerFuture<Bundle> accountFuture = am.addAccount(
                    StorageFactory.StorageSolution.GDRIVE.account,
                    "default", null, null,
                    null, null, null);
			@SuppressWarnings("unchecked")
			AccountManagerFuture<Bundle>[] accountManagerFutures = new AccountManagerFuture[]{ accountFuture };
            startAddAccount.execute(accountManagerFutures);
        }
        else if (!isEmpty(selectedAccount.name)) {
            // Storing the name makes wantsToChoose false on the next pass. Posting
            // checkProvisioning after 100 ms lets this call return before the flow re-enters.
            saveGoogleAccountName(RESULT_OK, selectedAccount.name);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkProvisioning();
                }
            }, 100);
        }
        else {
            // A selected account with an empty name ends the flow as a back action.
            LOGGER.debug("something went very wrong selecting a Google Account - giving up.");
            backAndFinish();
        }
    }


    /**
     * Sets STAGE_SELECT_STORAGE even when no picker opens. The picker is launched, and true
     * returned, only when user selection is allowed and either reprovisioning was requested or
     * OOBE is complete, and no backupDelayed launch with a signed-in care account preempts it.
     * Every other case decides storage non-interactively and returns false.
     */
    private boolean triggerSelectStorage() {
        currentStage = STAGE_SELECT_STORAGE;
        boolean userSelectionAllowed = StorageFactory.userSelectionAllowed(this);
        boolean completedOobe = completedOobe();
        boolean stage = "backupDelayed".equalsIgnoreCase(
                getIntent().getStringExtra("IntentSource"));
        LOGGER.debug(
                "triggering select storage - userSelectionAllowed:{} completedOobe:{} reprovision:{}",
                userSelectionAllowed, completedOobe, reprovisionStorage);
        // A backupDelayed launch with a signed-in care account picks storage non-interactively,
        // even when the user would otherwise be allowed to choose.
        if (stage && CommonUtil.isCareAccountSignedIn(getApplicationContext())) {
            // storage is determined non-interactively when the care account is signed in
            StorageFactory.determineStorageNoninteractive(this, true);
        }
        else if (userSelectionAllowed && (reprovisionStorage || completedOobe)) {
            Intent intent = new Intent(this, CloudAccountPicker.class);
            startActivityForResult(intent, OobeConstants.CLOUD_STORAGE_PICKER_REQ);
            return true;
        }
        else {
            StorageFactory.determineStorageNoninteractive(this, true);
        }
        return false;
    }


    private void triggerAddDropboxAccount() {
        LOGGER.debug("triggering dropbox login prompt");
        currentStage = STAGE_DROPBOX_ACCOUNT;
        // Cached Dropbox keys are cleared before sign-in, so the authorization step later cannot
        // reuse keys from a previous account.
        OobeUtilities.clearCachedDropboxKeys(this);
        // With cloudSignup, the in-app login screen opens and reports back as DROPBOX_SIGNIN_REQ;
        // otherwise the helper's launchExistingAccount is called and no request code is registered
        // here.
        if (cloudSignup) {
            Intent intent = new Intent(this, OobeDropboxLogin.class);
            attachProgressToIntent(intent, pageNumber + 2);
            intent.putExtra("dropbox_signup", cloudSignup);
            startActivityForResult(intent, OobeConstants.DROPBOX_SIGNIN_REQ);
        }
        else {
            OobeDropboxLogin.ExternalActivityHelper helper = new OobeDropboxLogin.ExternalActivityHelper(this);
            helper.launchExistingAccount();
        }
    }


    private void triggerDropboxAuth() {
        LOGGER.debug("triggering dropbox auth screen");
        currentStage = STAGE_DROPBOX_AUTH;
        // forceReauth is cleared before launching, so the pass after the auth result relies only
        // on whether storage is initialized.
        forceReauth = false;
        Intent intent = new Intent(getApplicationContext(), OobeCloudAuthInvoker.class);
        attachProgressToIntent(intent);

        startActivityForResult(intent, OobeConstants.DROPBOX_AUTH_REQ);
    }


    /**
     * The first attempt installs from the bundled asset; when that fails, the callback sets
     * STAGE_DROPBOX_NO_ASSET, and the next pass through here opens the OobeDropboxLanding screen
     * instead.
     */
    private void triggerDropboxInstall() {
        if (currentStage == STAGE_DROPBOX_NO_ASSET) {
            triggerDropboxInstallFromPlay();
        }
        else {
            triggerDropboxInstallFromAsset();
        }
    }


    /**
     * The install task reports a Boolean to dropboxInstallCallback, which records success or
     * failure in currentStage and re-enters checkProvisioning.
     */
    private void triggerDropboxInstallFromAsset() {
        LOGGER.debug("installing dropbox from asset");
        currentStage = STAGE_DROPBOX_INSTALL;
        showWaitDialog();
        task = new DropboxInstallFromAssetTask(this, dropboxInstallCallback);
        task.execute();
    }

    private void triggerDropboxInstallFromPlay() {
        LOGGER.debug("prompting user to install Dropbox");
        Intent intent = new Intent(this, OobeDropboxLanding.class);
        attachProgressToIntent(intent, pageNumber + 1);
        startActivityForResult(intent, OobeConstants.DROPBOX_INSTALL_REQ);
    }


    /**
     * The Vdisk token task reports through tokenTaskCallback, where a non-null result finishes
     * with RESULT_OK and null ends with a back action.
     */
    private void triggerVdiskCheck() {
        LOGGER.debug("triggering weibo token check");
        currentStage = STAGE_WEIBO_TOKEN_CHECK;
        showWaitDialog();
        task = new WeiboTokenTask(this, tokenTaskCallback);
        task.execute();
    }


    /**
     * Each request code logs a progress event and then goes through continueOnResult, which
     * re-enters checkProvisioning on an accepted result and finishes as back on anything else;
     * unknown request codes are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LOGGER.debug("Provisioner request code {} / result code {}", requestCode, resultCode);
        BIHelper.logProgressEvent(this.getApplicationContext(),  BIHelper.Event.provisioning, 
                OobeConstants.getConstantName(requestCode), getEntry().name(), Provisioner.class.getName(), OobeConstants.getConstantName(resultCode));
        switch (requestCode) {
            case OobeConstants.CHOOSE_GOOGLE_ACCOUNT_REQ:
                // Reads the chosen name from the authAccount extra; data must be non-null here.
                saveGoogleAccountName(resultCode, data.getStringExtra("authAccount"));
                continueOnResult(resultCode, RESULT_OK);
                break;
            case OobeConstants.GDRIVE_ACCESS_REQ:
                // On RESULT_OK the token and account are saved before checkProvisioning re-checks;
                // on failure authorizeGDriveResult already calls backAndFinish before
                // continueOnResult runs.
                authorizeGDriveResult(resultCode, data);
                continueOnResult(resultCode, RESULT_OK);
                break;
            case OobeConstants.DROPBOX_INSTALL_REQ:
                continueOnResult(resultCode, RESULT_OK);
                break;
            case OobeConstants.ADD_HTC_ACCOUNT_REQ:
                continueOnResult(resultCode, RESULT_OK);
                break;
            case OobeConstants.DROPBOX_AUTH_REQ:
                continueOnResult(resultCode, RESULT_OK);
                break;
            case OobeConstants.DROPBOX_SIGNIN_REQ:
                // The sign-in screen may return either its own DROPBOX_SIGNEDIN_RESULT or
                // RESULT_OK; both continue the flow.
                continueOnResult(resultCode, OobeConstants.DROPBOX_SIGNEDIN_RESULT, RESULT_OK);
                break;
            case OobeConstants.CLOUD_STORAGE_PICKER_REQ:
                // Clearing reprovisionStorage once a storage is selected keeps the next pass from
                // reopening the picker; if nothing was selected, the flag stays set and the picker
                // opens again.
                if (StorageFactory.storageSelected(getApplicationContext())) {
                    reprovisionStorage = false;
                }
                continueOnResult(resultCode, RESULT_OK);
                break;
            case OobeConstants.ADD_GOOGLE_ACCOUNT_REQ:
                // The add-account flow returns no name here, so null makes saveGoogleAccountName
                // find the new account against the snapshot.
                saveGoogleAccountName(resultCode, null);
                continueOnResult(resultCode, RESULT_OK);
                break;

            default:
        }
    }


    /**
     * With goodResults {DROPBOX_SIGNEDIN_RESULT, RESULT_OK}, either code continues; an empty array
     * makes every result finish as back.
     */
    private void continueOnResult(int receivedResult, int... goodResults) {
        if (contains(goodResults, receivedResult)) {
            checkProvisioning();
        }
        else {
            backAndFinish();
        }
    }


    private boolean contains(int[] array, int needle) {
        if (array != null) {
            for (int straw : array) {
                if (straw == needle) {
                    return true;
                }
            }
        }
        return false;
    }


    private boolean contains(String[] array, String needle) {
        if (array != null) {
            for (String straw : array) {
                if (straw.equals(needle)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Acts only on RESULT_OK. A null name is resolved by difference: a snapshot {a} and current
     * accounts {a, b} yield b. When no new name is found, nothing is stored and the method
     * returns.
     */
    private void saveGoogleAccountName(int resultCode, String accountName) {
        if (resultCode == RESULT_OK) {
            String newAccount = accountName;
            if (newAccount == null) {
                newAccount = minus(allGoogleAccounts(), googleAccounts);
                if (newAccount == null) {
                    LOGGER.warn("can't determine which google account is new!");
                    return;
                }
                LOGGER.debug("found new google account");
            }
            if (HtcBuildFlag.Htc_DEBUG_flag) 
                LOGGER.debug("saving account {} to storage", newAccount);
            // Storing the name selects Google Drive storage first; keys are stored with a null
            // token slot and the account name in the second slot, the same order
            // saveGDriveAccountAndToken uses with a real token.
            StorageFactory.setUserSelectedStorage(this,
                    StorageFactory.StorageSolution.GDRIVE);
            Storage cs = StorageFactory.getStorage(this, true);
            cs.storeKeys(new String[] {
                    null, newAccount
            });
        }
    }


    /**
     * Returns the first name in allAccounts that existing does not contain, or null when every
     * current name was already known.
     */
    private String minus(String[] allAccounts, String[] existing) {
        for (String account : allAccounts) {
            if (!contains(existing, account)) {
                return account;
            }
        }
        return null;
    }


    /**
     * Collects names of com.google accounts in AccountManager order; the array is empty when none
     * exist.
     */
    private String[] allGoogleAccounts() {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.google");
        String[] result = new String[accounts.length];
        int i = 0;
        for (Account account : accounts) {
            result[i++] = account.name;
        }
        return result;
    }


    /**
     * Chooses which Google account to request a token for. With no stored account, it uses the
     * first com.htc.cs account's name when the care account is signed in, and otherwise the first
     * Google account. A stored account still on the device is used as is; one that is gone first
     * offers the storage picker.
     */
    private void authorizeGDrive() {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.google");
        // With no Google account on the device, the flow ends through backAndFinish.
        if (accounts == null || accounts.length == 0) {
            backAndFinish();
            return;
        }
        Storage gdrive = StorageFactory.getStorage(this, true);
        String gdriveAccount = gdrive.getCloudAccount();
        if (gdriveAccount == null || gdriveAccount.length() == 0) {
            // failsafe to use the first one if the gdrive account is blank but accounts exist
            if (HtcBuildFlag.Htc_DEBUG_flag) 
                LOGGER.debug("no google account chosen, using first account {}", accounts[0].name);    
            // if the care account is signed in, use the HTC account's name
            if (CommonUtil.isCareAccountSignedIn(getApplicationContext())) {
                Account[] account = am.getAccountsByType("com.htc.cs");
                if (account != null && account.length > 0) {
                    accessGDriveAuthToken(account[0].name);
                    return;
                }
            }
            accessGDriveAuthToken(accounts[0].name);
        }
        else {
            if (!inAccount(accounts, gdriveAccount)) {
                // the chosen account is no longer on the device: let the user choose again,
                // otherwise fall back to the first one
                if (!triggerSelectStorage()) {
                	// Without a picker (triggerSelectStorage returned false), the token is
                	// requested for the first Google account instead of the missing one.
                	if (HtcBuildFlag.Htc_DEBUG_flag) 
                		LOGGER.warn("google account {} does not exist, defaulting to {}", gdriveAccount, accounts[0].name);
                    accessGDriveAuthToken(accounts[0].name);
                }
                if (HtcBuildFlag.Htc_DEBUG_flag) 
                    LOGGER.debug("google account {} does not exist, asking user to choose again",
                        gdriveAccount);
            }
            else {
            	if (HtcBuildFlag.Htc_DEBUG_flag) 
            		LOGGER.debug("using chosen google account {}", gdriveAccount);
                accessGDriveAuthToken(gdriveAccount);
            }
        }
    }


    /**
     * Exact, case-sensitive comparison of account names.
     */
    private boolean inAccount(Account[] accounts, String account) {
        for (Account account1 : accounts) {
            if (account.equals(account1.name)) {
                return true;
            }
        }
        return false;
    }


    /**
     * On RESULT_OK, token and account come from the authAccount and authtoken extras; any other
     * result ends the flow as back.
     */
    private void authorizeGDriveResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String authAccount = data.getStringExtra("authAccount");
            String authtoken = data.getStringExtra("authtoken");
            
            if (HtcBuildFlag.Htc_DEBUG_flag) 
                LOGGER.debug("Got back from task with account {} and token {}.",
                authAccount, authtoken);
            
            saveGDriveAccountAndToken(authAccount, authtoken);
        }
        else {
            backAndFinish();
        }
    }

    /**
     * Old keys are deleted before the new token and account name are stored, and initialize
     * receives !forceReauth, so a forced reauthorization passes false.
     */
    private void saveGDriveAccountAndToken(String accountName, String authToken) {
        StorageFactory.setUserSelectedStorage(this, StorageFactory.StorageSolution.GDRIVE);
        Storage cs = StorageFactory.getStorage(this, true);
        cs.deleteKeys();

        cs.storeKeys(new String[] {
                authToken, accountName
        });
        cs.initialize(this, !forceReauth);
    }


    /**
     * The token task reports through tokenTaskCallback; a result lost across recreation is
     * recovered in onResume through gdriveHandler.
     */
    private void accessGDriveAuthToken(String accountName) {
        LOGGER.debug("triggering Gdrive token check");
        currentStage = STAGE_GDRIVE_TOKEN_CHECK;
        showWaitDialog();
        task = new GDriveTokenTask(this, accountName, tokenTaskCallback);
        task.execute();
    }


    /**
     * Clears the task, then maps true to STAGE_DROPBOX_INSTALLED and false to
     * STAGE_DROPBOX_NO_ASSET before re-entering checkProvisioning, so triggerDropboxInstall can
     * switch to the landing screen on the next pass.
     */
    private ReattachableAsyncTask.Callback<Boolean> dropboxInstallCallback =
    new ReattachableAsyncTask.Callback<Boolean>() {
        @Override
        public void handleTaskResult(Boolean result) {
            LOGGER.debug("was dropbox installed? {}", result);
            task = null;
            removeWaitDialog();
            currentStage = result.booleanValue() ? STAGE_DROPBOX_INSTALLED : STAGE_DROPBOX_NO_ASSET;
            checkProvisioning();
        }
    };

    /**
     * The result type is taken from the task field, not from the result. It must be read before
     * task is cleared, because all three token tasks share this callback.
     */
    private ReattachableAsyncTask.Callback<Object> tokenTaskCallback =
    new ReattachableAsyncTask.Callback<Object>() {
        @Override
        public void handleTaskResult(Object result) {
            LOGGER.debug("TokenTask completing");
            boolean isWeiboTokenTask = false;
            boolean isTempTokenTask = false;
            boolean isGDriveTokenTask = false;
            if (task != null) {
                if (task instanceof WeiboTokenTask) {
                    isWeiboTokenTask = true;
                }
                else if (task instanceof TempTokenTask) {
                    isTempTokenTask = true;
                }
                else if (task instanceof GDriveTokenTask) {
                    isGDriveTokenTask = true;
                }
            }
            task = null;
            removeWaitDialog();
            if (isWeiboTokenTask) {
                if (result == null) {
                    LOGGER.warn("TokenTask failed");
                    // Both branches end the flow as back; the toast is shown only while the
                    // activity is in the foreground.
                    if (paused) {
                        LOGGER.debug("Got no token but provisioner is paused for weibo account, exit");
                        backAndFinish();
                    }
                    else {
                        Toast.makeText(Provisioner.this, R.string.storage_provider_no_token,
                                Toast.LENGTH_LONG).show();
                        backAndFinish();
                    }
                }
                else {
                    LOGGER.debug("TokenTask success");
                    currentStage = STAGE_TOKEN_OK;
                    forceReauth = false;
                    okAndFinish(null);
                }
            }
            else if (isTempTokenTask) {
                if (result == null) {
                    LOGGER.debug("Came back, but no token");
                    backAndFinish();
                }
                else {
                    LOGGER.debug("Came back with token");
                    ManifestManager mm = ManifestManager.getManifestManager(getApplicationContext());
                    // The token is stored as the temporary restore account and returned to the
                    // caller in the tempToken extra of the RESULT_OK intent.
                    mm.setTemporaryAccountForRestore((String) result);
                    Intent i = new Intent();
                    i.putExtra("tempToken", (String) result);
                    okAndFinish(i);
                }
            }
            else if (isGDriveTokenTask) {
                LOGGER.debug("Token task");
                if (TRY_AUTHORIZATION_AGAIN.equals(result)) {
                    LOGGER.debug("Need authorization - retry");
                    // A new GDriveTokenTask starts through authorizeGDrive, possibly for a
                    // different account if the stored one has changed.
                    retryAuthorizeGDrive();
                }
                else if (CURRENTLY_AUTHORIZING.equals(result)) {
                    LOGGER.debug("Need authorization - currently");
                    // The stage stays STAGE_GDRIVE_TOKEN_CHECK with no task, so the next onResume
                    // posts gdriveHandler. forceReauth then makes checkProvisioning request the
                    // token again.
                    forceReauth = true;
                }
                else {
                    LOGGER.debug("TokenTask success");
                    currentStage = STAGE_TOKEN_OK;
                    forceReauth = false;
                    okAndFinish(null);
                }
            }
            else {
                // Reached when the task field was null at callback time, so the result cannot be
                // matched to a task type and is dropped here; onResume recovers from currentStage.
                LOGGER.debug("Got no token but provisioner is paused, so will recover on resume");
            }
        }
    };

    /**
     * Posted by onResume after a lost Vdisk token check: an existing Vdisk account lets
     * checkProvisioning run again, otherwise the flow ends as back.
     */
    private Runnable weiboHandler = new Runnable() {
        @Override
        public void run() {
            if (hasWeiboAccount()) {
                LOGGER.debug("found weibo account, assuming we can proceed");
                checkProvisioning();
            }
            else {
                LOGGER.debug("no weibo account, giving up");
                backAndFinish();
            }
        }
    };

    /**
     * Posted by onResume after a lost Google Drive token check; checkProvisioning decides again
     * whether a token step is needed.
     */
    private Runnable gdriveHandler = new Runnable() {
        @Override
        public void run() {
            LOGGER.debug("gdrive retrying provisioning");
            checkProvisioning();
        }
    };


    @Override
    public void doBack(View view) {
        backAndFinish();
    }


    /**
     * Empty because the Next button is disabled in onCreate.
     */
    @Override
    public void doNext(View view) {

    }

    /**
     * Non-null only while a dialog is shown; both show and remove test it, so repeated calls do
     * not stack dialogs.
     */
    private Dialog waitDialog;


    private void showWaitDialog() {
        if ((waitDialog == null) && !paused)
        {
            waitDialog = HtcProgressDialog.show(this, null, getString(R.string.waiting));
        }
    }


    private void removeWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }


    /**
     * Ends as a back action: cancels the tracked task, re-enables the removal receiver, sets
     * RESULT_BACK_KEY, then calls cancelSwitch and switchAccount(false) on storage before
     * finishing.
     */
    private void backAndFinish() {
        if (task != null) {
            task.cancel(true);
        }
        setSARRenabled(true);
        setResult(OobeConstants.RESULT_BACK_KEY);

        StorageFactory.cancelSwitch(getApplicationContext());
        StorageFactory.getStorage(getApplicationContext(), true).switchAccount(false);
        finish();
    }


    /**
     * Ends successfully: cancels any tracked task, re-enables the removal receiver and asks the
     * backup service for the last backup, then returns RESULT_OK with the optional data intent.
     */
    private void okAndFinish(Intent i) {
        if (task != null) {
            task.cancel(true);
        }
        setSARRenabled(true);
        checkLastbackup();
        if (i != null) {
            setResult(RESULT_OK, i);
        }
        else {
            setResult(RESULT_OK);
        }
        finish();
    }


    /**
     * Any tracked task is cancelled first so only one token task runs; authorizeGDrive then starts
     * a new one.
     */
    private void retryAuthorizeGDrive() {
        if (task != null) {
            task.cancel(true);
        }
        authorizeGDrive();
    }


    /**
     * Enabling or disabling uses DONT_KILL_APP so the app process is not stopped by the state
     * change.
     */
    private void setSARRenabled(boolean enabled) {
        ComponentName sarr = new ComponentName(this, StorageAccountRemovalReceiver.class);
        PackageManager pm = getPackageManager();
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(sarr, state, PackageManager.DONT_KILL_APP);
        LOGGER.debug("turned StorageAccountRemovalReceiver {}", enabled ? "on" : "off");
    }


    /**
     * Explicit intent naming the service by package and class, with action
     * getLastSuccessfullBackup.
     */
    private void checkLastbackup() {
        Intent checkLastbackup = new Intent("getLastSuccessfullBackup");
        checkLastbackup.setClassName("com.htc.backup", "com.htc.backup.BackupRestoreManager");
        startService(checkLastbackup);
    }


    /**
     * Any failure to start or complete the com.htc.cs add flow ends provisioning as a back action.
     */
    @Override
    public void onAddAccountError(Exception e) {
        LOGGER.error("unable to add HTC account", e);
        backAndFinish();
    }


    /**
     * Delegates with no stop stage and no reprovision reason, so the activity runs until
     * provisioning finishes.
     */
    public static void startForResult(Activity activity, int pageNumber, boolean forceReauth,
            boolean cloudSignUp) {
        startForResult(activity, pageNumber, forceReauth, cloudSignUp, null, null);
    }


    /**
     * Delegates with a stop stage but no reprovision reason.
     */
    public static void startForResult(Activity activity, int pageNumber, boolean forceReauth,
            boolean cloudSignUp, Integer stopAfterStage) {
        startForResult(activity, pageNumber, forceReauth, cloudSignUp, stopAfterStage, null);
    }


    /**
     * Builds the launch intent and starts it with PROVISIONER_REQ. A null stopAfterStage or reason
     * leaves its extra out, so onCreate falls back to DONT_STOP and no reprovisioning.
     */
    public static void startForResult(Activity activity, int pageNumber, boolean forceReauth,
            boolean cloudSignUp,
            Integer stopAfterStage, String reason) {
        Intent intent = new Intent(activity, Provisioner.class);
        // Callers outside the OobeBase hierarchy get no progress extras and are marked with
        // NonOobe instead.
        if (activity instanceof OobeBase) {
            ((OobeBase) activity).attachProgressToIntent(intent);
        }
        else {
            intent.putExtra("NonOobe", true);
        }
        intent.putExtra("CurrentPage", pageNumber);
        intent.putExtra(EXTRA_FORCE_REAUTH, forceReauth);
        intent.putExtra(EXTRA_CLOUD_SIGNUP, cloudSignUp);
        if (stopAfterStage != null) {
            intent.putExtra(EXTRA_STOP_AFTER_STAGE, stopAfterStage);
        }
        if (reason != null) {
            // onCreate enables storage reprovisioning only when this reason equals "storage".
            intent.putExtra("Reprovision", reason);
        }
        // A RestoreList caller passes its selected backup, which makes triggerAddGoogleAccount
        // match the account hash and skips the care-account reroute in checkProvisioning.
        if (activity instanceof RestoreList) {
            RestoreList rl = (RestoreList) activity;
            intent.putExtra(EXTRA_RESTORE_ITEM, rl.getSelectedBackupItem());
        }
        if (activity instanceof OobeBase) {
            intent.putExtra("entry", ((OobeBase) activity).getEntry().name());
        }
        if (activity.getIntent().getBooleanExtra("contextual_reminder_backup_signup", false)) {
            intent.putExtra("contextual_reminder_backup_signup", true);
        }
        // LegacyRestore is passed on only from a StartRestore caller; checkProvisioning then
        // requests a temporary token instead of a full account.
        if (activity.getIntent().getBooleanExtra("LegacyRestore", false)
                && activity instanceof StartRestore) {
            intent.putExtra("LegacyRestore", true);
        }
        // Progress extras are copied only as a pair, the same rule triggerAddHtcAccount applies
        // when passing them on.
        if (activity.getIntent().hasExtra("ProgressBarNumber")
                && activity.getIntent().hasExtra("ProgressBarMaxNumber")) {
            intent.putExtra("ProgressBarNumber", activity.getIntent().getIntExtra("ProgressBarNumber", pageNumber));
            intent.putExtra("ProgressBarMaxNumber", activity.getIntent().getIntExtra("ProgressBarMaxNumber", pageNumber));
        }
        if (activity.getIntent().hasExtra("IntentSource")) {
            intent.putExtra("IntentSource", activity.getIntent().getStringExtra("IntentSource"));
        }
        // checkProvisioning compares this class name against BackupSettings and EnableHTCBackup to
        // decide whether a com.htc.cs account is still required when a temporary account exists.
        intent.putExtra("entryClass", activity.getClass().getName());
        activity.startActivityForResult(intent, OobeConstants.PROVISIONER_REQ);
    }


}
