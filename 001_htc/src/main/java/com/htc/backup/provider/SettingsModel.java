/*
 * Backs the backup settings surface with static helpers and instance getters and setters over
 * several stores: AppModel switches, device-management config from DMConfigModelDataBinding, the
 * "brm" and default SharedPreferences, and BackupStatus. The static methods hold the enable,
 * schedule and restore logic and need only a Context, and the instance methods mostly pass the
 * stored context to them. Enabling has an order: setEnabled must set the user-enabled flag before
 * setScheduledEnabled will accept true. The instance restoreDataAvailable runs the manifest lookup
 * on a worker thread and waits at most ten seconds for it.
 */
package com.htc.backup.provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.htc.backup.BackupScheduler;
import com.htc.backup.CommonUtil;
import com.htc.backup.oobe.OobeBase;
import com.htc.backup.oobe.OobeUtilities;
import com.htc.backup.provisioning.ProvisioningUtil;
import com.htc.backup.state.BackupStatus;
import com.htc.cs.accnt.HtcAccountUnavailableException;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.cs.backup.service.model.AppException;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.resource.ManifestMetaPayload;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.CSBIHelper;
import com.htc.cs.backup.util.KeyRotationController;
import com.htc.cs.backup.util.ManifestManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsModel
{

    private static final Logger LOGGER                    = LoggerFactory.getLogger(SettingsModel.class);

    /**
     * Set by the constructor and used by every instance method to reach the static helpers, status
     * and resources.
     */
    Context                     context;

    private AppModel            model;

    /**
     * The private "brm" store, read for its "currentState" key; restoreFeatureAvailable opens the
     * same store by name.
     */
    private SharedPreferences   preferences;

    /**
     * Fetched once in the constructor for backupFeatureAvailable; the static checks call
     * getAppDMConfigModel again on each call instead.
     */
    private
    DMConfigModelDataBinding dmConfig;

    /**
     * Captures the model, config and "brm" preferences up front so the instance getters need no
     * lookups of their own.
     */
    public SettingsModel(Context context)
    {
        this.context = context;
        this.model = AppModel.get(context);
        this.dmConfig = DMConfigModelDataBinding.getAppDMConfigModel(context);
        preferences = this.context.getSharedPreferences("brm", Context.MODE_PRIVATE);
    }

    /**
     * Checks to see if a binary is available in default locations on phone.
     * 
     * @param binaryName
     *            The name of binary to be tested for.
     * @return Returns true if it was found and false if not found.
     */
    public static boolean findBinary(String binaryName)
    {
        boolean found = true;
        // Directories probed in this order; the first one holding a file with the given name ends
        // the search.
        final String locations[] =
            { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                    "/system/bin/failsafe/", "/data/local/" };

        for (String where : locations)
        {
            File binary = new File(where + binaryName);

            // Only existence is checked, not whether the file can be run, and the matching
            // directory is logged.
            if (binary.exists())
            {
                LOGGER.info("this is a rooted phone, {}", where);
                return found;
            }
        }

        // Reached only after every directory in the list was probed without a match.
        found = false;
        return found;
    }

    /**
     * Calls setEnabled first, because setScheduledEnabled refuses true unless the user-enabled
     * flag is already set. The scheduling result is ignored, only the enable result is returned,
     * and Settings.notifyUpdate runs even when enabling failed.
     */
    public static boolean optUserIntoBackup(Context context)
    {
        LOGGER.debug("optUserIntoBackup");

        boolean enabled = setEnabled(context, true);
        setScheduledEnabled(context, true);
        Settings.notifyUpdate(context);
        return enabled;
    }

    /**
     * True only when restoreFeatureAvailable allows restore and the account has at least one
     * manifest; a null or empty list, or any of the caught exceptions, leaves false.
     */
    public static boolean restoreDataAvailable(Context context)
    {
        boolean retValue = false;

        if (restoreFeatureAvailable(context))
        {
            ManifestManager shifter = ManifestManager.getManifestManager(context);
            try
            {
                LOGGER.debug("restoreDataAvailable, before manifester.getManifestsForAcccount");

                List<ManifestMetaPayload> reals = shifter.getManifestsForAcccount();

                if (reals != null && !reals.isEmpty())
                {
                    retValue = true;
                }

            }
            catch (NeedsInitializationException ex)
            {
                LOGGER.info("Exception while retrieving manifest restore list : {}", ex.getMessage());

                // Reset the key rotation state so a fresh restore can start
                KeyRotationController keyRotationController = new KeyRotationController(context,
                        StorageFactory.getStorage(context, false));
                keyRotationController.resetState(new NeedsInitializationException(NeedsInitializationException.Action.JUST_INIT_RESTORE));

                // Only the JUST_INIT action gets a second lookup after the reset; any other action
                // leaves the result false.
                if (ex.getAction().equals(NeedsInitializationException.Action.JUST_INIT))
                {
                    LOGGER.warn("There is hope, all backups not cleared.");
                    try
                    {
                        // Same check as the first attempt, so one non-empty manifest list after
                        // reinitialization is enough to report true.
                        List<ManifestMetaPayload> reals = shifter.getManifestsForAcccount();

                        if (reals != null && !reals.isEmpty())
                        {
                            retValue = true;
                        }
                    }
                    catch (NeedsInitializationException ennext)
                    {
                        LOGGER.warn("Unable to reinitialize " + ennext);
                    }
                    catch (AppException aex)
                    {
                        LOGGER.warn("Exception while retrieving manifest restore list : {}", aex.getMessage());
                    }
                }

            }
            catch (HtcAccountUnavailableException ex)
            {
                LOGGER.warn("Exception while retrieving manifest restore list : {}", ex.getMessage());
            }
            catch (AppException ex)
            {
                LOGGER.warn("Exception while retrieving manifest restore list : {}", ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Ands five checks: DM available with authorization code 0, a minimum restore version code no
     * higher than the running one, no restoreStep in the default preferences, no backup run from
     * this phone, and a brm currentState of ready. A missing state counts as ready, and case is
     * ignored. Example: running code 50 with required 51 makes versionOK false.
     */
    public static boolean restoreFeatureAvailable(Context context)
    {
        boolean retValue = false;

        DMConfigModelDataBinding dmConfig = DMConfigModelDataBinding.getAppDMConfigModel(context);

        boolean auth = dmConfig.isAvailable() && dmConfig.getAuthorizationCode() == 0;

        // An unauthorized config returns here, before the Android M override below can apply.
        if (!auth)
        {
            LOGGER.warn("DM not authorized.  Just say no. ");
            return retValue;
        }

        int runningVersionCode = Utility.getAppVersionCode(context);
        int backupVersionCode = dmConfig.getConfig().getMinRestoreVersionCode();

        LOGGER.debug("restore: App versionCode {}, DM required versionCode {}", runningVersionCode, backupVersionCode);

        boolean versionOK = (backupVersionCode <= runningVersionCode);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean neverRun = (prefs.getString("restoreStep", null) == null);

        // True when BackupStatus reports that no backup ran from this phone.
        boolean didBackup = !BackupStatus.getInstance(context).didBackupRanFromThisPhone();

        SharedPreferences brmPrefs = context.getSharedPreferences("brm", Context.MODE_PRIVATE);
        String currentState = brmPrefs.getString("currentState", "ready").toLowerCase();

        boolean isStateRight = currentState.equals("ready");

        LOGGER.debug("restoreFeatureAvailable  authorized + versionOk + restoreNeverRun + backupNeverRun + engineReady : "
                + auth
                + versionOK
                + neverRun
                + didBackup
                + isStateRight);
        retValue = (auth && versionOK && neverRun && didBackup && isStateRight);

        // On Android M the result becomes true whenever the authorization check above passed,
        // whatever the version, restore, backup and state checks gave.
        if (Utility.isAndroidM())
        {
            retValue = true;
        }
        return retValue;
    }

    /**
     * Disabling only clears the user flag and returns true. Enabling needs provisioning and a
     * permanent account; without them the provisioning UI is launched and false is returned
     * without touching the flag. With them, the platform backup manager is turned off and checked,
     * auto-restore is turned on, the flag is set and BackupScheduler is asked to reschedule.
     */
    public static boolean setEnabled(Context context, boolean enabled)
    {
        AppModel model = AppModel.get(context);
        boolean retValue = true;

        LOGGER.warn("###########1setEnabled= {}",enabled);
        
        // The switch event is logged before any check, so it is recorded even when enabling is
        // refused.
        CSBIHelper.backupSwitch(context, CSBIHelper.BACKUP_SWITCH_TYPE_Value.func, enabled);
        if (!enabled)
        {
            LOGGER.debug("Trying to disable vendor backup through content provider.");
            model.setBackupUserEnabled(false);
        }
        else
        {
            LOGGER.debug("Trying to enable vendor backup through content provider.");

            if (ProvisioningUtil.isProvisioned(context) && OobeUtilities.hasPermHtcAccount(context))
            {

                try
                {
                    Utility.getBackupManager(context).setBackupEnabled(false);
                    // Reads the state back after turning it off; if it still reads enabled, false
                    // is returned and the user flag stays unset.
                    if (Utility.getBackupManager(context).isBackupEnabled())
                    {
                        LOGGER.error("Unable to turn off BMS, NOT enabling VendorBackup {}");
                        return false;
                    }
                    Utility.getBackupManager(context).setAutoRestore(true);
                }
                catch (Exception ex)
                {
                    LOGGER.error("Error while attempting to disable BMS, NOT enabling VendorBackup {}", ex);
                    return false;
                }
                // Set only after the platform backup manager is confirmed off, so both backups are
                // never flagged on at once by this path.
                model.setBackupUserEnabled(true);
                Intent intentReschedule = new Intent(context, BackupScheduler.class);
                intentReschedule.setAction("com.htc.backup.rescheduleBackupAction");
                context.startService(intentReschedule);
            }
            else
            {
                LOGGER.debug("Trying to enable vendor backup through content provider. Launching dependency.");
                OobeUtilities.launchProvisioningUI(context, "settings", false);
                retValue = false;
            }

        }
        return retValue;
    }

    /**
     * Turning scheduling on needs DM authorization and the user-enabled flag; if either is
     * missing, nothing is stored and false is returned. Turning it off always stores false and
     * returns true.
     */
    public static boolean setScheduledEnabled(Context context, boolean enabled)
    {
        AppModel model = AppModel.get(context);
        boolean retValue = false;
        
        DMConfigModelDataBinding config = DMConfigModelDataBinding.getAppDMConfigModel(context);

        
        LOGGER.warn("###########1setScheduledEnabled= {}",enabled);
        
        CSBIHelper.backupSwitch(context, CSBIHelper.BACKUP_SWITCH_TYPE_Value.schedule, enabled);
        
        boolean auth = config.isAvailable() && config.getAuthorizationCode() == 0;
         
        if (enabled && !auth)
        {
            LOGGER.info("scheduled_enabled not authorized");
            return retValue;
        }

        if (enabled)
        {
            if (!model.isBackupUserEnabled())
            {
                LOGGER.info("Not enabling scheduled backup because we are not fully provisioned yet");
                return retValue;
            }
        }

        LOGGER.debug("Setting scheduled_enabled state to {}", enabled);
        model.setBackupScheduledUserEnabled(enabled);
        retValue = true;
        return retValue;
    }

    public boolean backupErrorSelectable() throws RemoteException
    {
        return true;
    }

    /**
     * Empty when the last backup did not fail. A failure reason is shown only for a user-requested
     * backup, or when CommonUtil.isLastBackupSuccessPassedInterval accepts the current time, last
     * success and failure notification time; otherwise it is hidden as an empty string.
     */
    public String backupError() throws RemoteException
    {
        BackupStatus status = BackupStatus.getInstance(context);
        if (!status.didBackupFail())
            return "";
        if (status.isBackupUserRequested()
                || CommonUtil.isLastBackupSuccessPassedInterval(context, System.currentTimeMillis(),
                        status.getMostRecentSuccess(), status.getBackupFailureNotificationTimeStamp()))
        {
            return status.getFailureReason();
        }
        else
        {
            return "";
        }
    }

    /**
     * Reports unavailable on Android M, the opposite of the override in restoreFeatureAvailable.
     * Otherwise it needs DM authorization and a minimum backup version code no higher than the
     * running one; for example, required 40 with running 42 gives true.
     */
    public boolean backupFeatureAvailable() throws RemoteException
    {
    	if (Utility.isAndroidM())
        {
            return false;
        }
            
        int runningVersionCode = Utility.getAppVersionCode(context);

        boolean auth = false;

        auth = dmConfig.isAvailable() && dmConfig.getAuthorizationCode() == 0;

        LOGGER.debug("Auth {}", auth);

        if (!auth)
            return auth;
        int backupVersionCode = dmConfig.getConfig().getMinBackupVersionCode();
        boolean oK = (backupVersionCode <= runningVersionCode);
        LOGGER.debug("Version {}", oK);
        return oK;
    }

    public boolean backupOverMobile() throws RemoteException
    {
        return model.isAlwaysAllowMobile();
    }

    public String backupScreenBodyText() throws RemoteException
    {
        // Text is loaded from app resources by raw id.
        return context.getString(2131427525);
    }

    public String backupScreenHeadingText() throws RemoteException
    {
        return context.getString(2131427523);
    }

    /**
     * Matches substrings in the order restore, backup, ready, so a value containing both restore
     * and backup reports restore. A missing key counts as ready, and anything else is unknown.
     */
    public String currentState() throws RemoteException
    {
        String value = preferences.getString("currentState", "ready").toLowerCase();
        if (value.contains("restore"))
            return "restore";
        else if (value.contains("backup"))
            return "backup";
        else if (value.contains("ready"))
            return "ready";
        return "unknown";
    }

    public boolean enabled() throws RemoteException
    {
        return model.isBackupUserEnabled();
    }

    /**
     * Serializes a view intent with the intent: scheme so a caller can rebuild it with
     * Intent.parseUri.
     */
    public String helpIntent() throws RemoteException
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/www/getstarted"));
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    public long lastBackupTime() throws RemoteException
    {
        BackupStatus status = BackupStatus.getInstance(context);
        return status.getMostRecentSuccess();
    }

    /**
     * Uses the same visibility rule as backupError but returns 0 when hidden, and it does not
     * first check didBackupFail.
     */
    public long lastFailureTime() throws RemoteException
    {
        BackupStatus status = BackupStatus.getInstance(context);

        if (status.isBackupUserRequested()
                || CommonUtil.isLastBackupSuccessPassedInterval(context, System.currentTimeMillis(),
                        status.getMostRecentSuccess(), status.getBackupFailureNotificationTimeStamp()))
        {
            return status.getMostRecentFailure();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Null when no restore step was ever recorded; restoreFeatureAvailable reads the same key and
     * treats null as never run.
     */
    public String lastRestoreStatus() throws RemoteException
    {
        String value = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        value = prefs.getString("restoreStep", null);

        return value;

    }

    /**
     * Runs the static lookup on a new single-thread executor and waits at most 10000 ms. On
     * execution failure, interrupt or timeout, the task is cancelled with interruption and false
     * is returned.
     */
    public boolean restoreDataAvailable() throws RemoteException
    {
        boolean retValue = false;

        // before start the callable, prepare the Executors

        ExecutorService executor = Executors.newSingleThreadExecutor();

        // a callable is used so the result can be returned to the future
        FutureTask<Boolean> futureRun = new FutureTask<Boolean>(new Callable<Boolean>()
        {
            public Boolean call()
            {
                boolean retValue = restoreDataAvailable(context);

                return Boolean.valueOf(retValue);
            }
        });

        executor.execute(futureRun);

        try
        {

            // Blocks the caller for up to ten seconds; a lookup that finishes in time returns its
            // own result.
            retValue = futureRun.get(10000, TimeUnit.MILLISECONDS).booleanValue();

        }
        catch (ExecutionException exp)
        {
            futureRun.cancel(true);
            LOGGER.warn("Call to get restoreData can not execute. {}", exp.getMessage());

        }
        catch (InterruptedException iexp)
        {
            futureRun.cancel(true);
            LOGGER.warn("Call to get restoreData interupted. {}", iexp.getMessage());

        }
        catch (TimeoutException exp)
        {
            futureRun.cancel(true);
            LOGGER.warn("Call to get restoreData timed out. {}", exp.getMessage());

        }
        finally
        {

            // Shuts the executor down on every path so each call's worker thread can end. Shutdown
            // alone does not stop a running task, which is why each failure path cancels first.
            executor.shutdown();
        }
        return retValue;
    }

    public boolean restoreFeatureAvailable() throws RemoteException
    {
        return restoreFeatureAvailable(context);
    }

    public boolean scheduledEnabled() throws RemoteException
    {
        boolean retValue = model.isBackupScheduledUserEnabled();
        return retValue;
    }

    public void setBackupOverMobile(boolean useMobileForBackup) throws RemoteException
    {
        model.setAlwaysAllowMobile(useMobileForBackup);
    }

    /**
     * Logs a checkbox event tagged with the setup entry UI before delegating, so calls that are
     * later refused are recorded too.
     */
    public boolean setEnabled(boolean enabled)
    {
        LOGGER.warn("###########setEnabled= {}",enabled);
        
        BIHelper.logEvent(context, BIHelper.Event.checkbox_oobe.toString(), Boolean.toString(enabled),
                OobeBase.EntryUI.SetupUI.name());
        return setEnabled(context, enabled);
    }

    public boolean setScheduledEnabled(boolean enabled)
    {
        LOGGER.warn("###########setScheduledEnabled= {}",enabled);
        
        return setScheduledEnabled(context, enabled);
    }

    /**
     * Empty until a storage has been selected; otherwise the account of the storage returned by
     * getStorage(context, true).
     */
    public String storageAccount() throws RemoteException
    {
        String retValue = "";
        if (StorageFactory.storageSelected(context))
        {
            retValue = StorageFactory.getStorage(context, true).getCloudAccount();
        }
        return retValue;

    }

    public String storageType() throws RemoteException
    {
        String retValue;
        // Falls back to the UNKNOWN solution's name when no storage has been selected.
        if (StorageFactory.storageSelected(context))
        {
            retValue = StorageFactory.cloudAccountType(context);
        }
        else
        {
            retValue = StorageSolution.UNKNOWN.name;
        }
        return retValue;

    }

    public String storageTypeLocalized() throws RemoteException
    {
        String retValue;
        // Same selection test as storageType, but it returns display names resolved through the
        // context.
        if (StorageFactory.storageSelected(context))
        {
            retValue = StorageFactory.getDisplayName(context);
        }
        else
        {
            retValue = StorageSolution.UNKNOWN.displayName(context);
        }
        return retValue;
    }

}
