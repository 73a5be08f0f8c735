/*
 * Static helpers for provisioning. They choose the add-account request type from the stored goal
 * and check whether both an HTC account and usable cloud storage are in place. They also provide
 * small array and string tests, and start the backup service or backup reset screen by explicit
 * component.
 */
package com.htc.backup.provisioning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.htc.backup.oobe.OobeUtilities;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvisioningUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProvisioningUtil.class);

    /**
     * RESTORE gives the storage's restore request type. SCHEDULE gives the backup type, but only
     * with a permanent HTC account. Anything else returns null; for example, goal BACKUP returns
     * null.
     */
    public static String figureOutAddAccountRequestType(Context context) {
        String requestType = null;
        ProvisioningStatus ui_prefs = new ProvisioningStatus(context);
        LOGGER.debug("{}  storage {}", ui_prefs, StorageFactory.getDisplayName(context));
        LOGGER.debug("Figure out account and reqest type {} ", OobeUtilities.isOobeCompleted(context));

        if (ui_prefs.getGoal() == ProvisioningStatus.Goal.RESTORE) {
            requestType = StorageFactory.requestTypeRestore(context);
        }
        else if (ui_prefs.getGoal() == ProvisioningStatus.Goal.SCHEDULE &&
                 OobeUtilities.hasPermHtcAccount(context)) {
            requestType = StorageFactory.requestTypeBackup(context);
        }
        return requestType;
    }

    public static String getHTCAccountName(Context context) {
        // Returns the first account of that type, or null when the device has none.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.htc.cs");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /**
     * Matches names ignoring case and stops at the first match. A null or empty array or name
     * returns false.
     */
    public static boolean inAccount(Account[] accounts, String name) {
        boolean found = false;

        if ((accounts == null) || (accounts.length <= 0) || (name == null) || name.isEmpty()) {
            return found;
        }

        for (Account account : accounts) {
            found = name.equalsIgnoreCase(account.name);
            if (found) {
                break;
            }
        }

        return found;
    }
    
    public static boolean isEmpty(String check) {
        return check == null || check.isEmpty();
    }

    /**
     * Checks in order: an HTC account exists, a storage is selected, and (except for Weibo) the
     * storage's cloud account is on the device. It then needs a non-empty cloud account name, an
     * unchanged Dropbox account when Dropbox is used, and initialized storage. Only that last step
     * can return true.
     */
    public static boolean isProvisioned(Context context) {
        boolean ready = false;

        if (!OobeUtilities.hasAccount(context, "com.htc.cs")) {
            LOGGER.warn("No htcaccount");
        } else if (!StorageFactory.storageSelected(context)) {
            LOGGER.warn("user has not selected a storage");
        } else {
            // Skip the device account check for Weibo storage.
            if (!StorageFactory.useVdisk(context)) {
                String cloudaccount = StorageFactory.cloudAccount(context);
                // A null cloud account passes this check and is caught by the empty-name test
                // below.
                if ((cloudaccount != null) && !OobeUtilities.hasAccount(context, cloudaccount)) {
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.warn("not logged into cloud storage account {}", cloudaccount);
                    return false;
                }
            }

            String name = StorageFactory.getStorage(context, /*silent */ true).getCloudAccount();
            if (ProvisioningUtil.isEmpty(name)) {
                LOGGER.warn("No account name associated with cloud storage");
            } else if (StorageFactory.useDropbox(context) && OobeUtilities.isAuthorizedDropboxAccountChanged(context)) {
                // Side effect: a changed Dropbox account clears the cached keys and the method
                // reports not provisioned.
                OobeUtilities.clearCachedDropboxKeys(context);
                LOGGER.warn("special case - dropbox account name has changed");
            } else {
                ready = StorageFactory.getStorage(context, /*silent */ true).isInitialized();
                LOGGER.debug("Storage initialized? {}", ready);
            }
        }

        return ready;
    }

    /**
     * Returns only the first element of initial that is missing from remove, not the full
     * difference, or null when every element is present. For example, {"a","b","c"} minus {"a"}
     * gives "b".
     */
    public static String minus(String[] initial, String[] remove) {
        for (String check : initial) {
            if (!contains(remove, check)) return check;
        }
        return null;
    }

    /**
     * A null haystack gives false. check.equals throws on a null element, and a null needle
     * matches nothing.
     */
    public static boolean contains(String[] haystack, String needle) {
        boolean contains = false;
        if (haystack != null) {
            for (String check : haystack) {
                if (check.equals(needle)) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    /**
     * Clear the previous storage account selection.
     */
    protected static void clearPreviousStorageSelection(Context context) {
        // Same reset the restore flow performs before asking for an HTC account.
        StorageFactory.getStorage(context, true).switchAccount(true);
        StorageFactory.clearPreviousStorageSolution();
    }

    public static void showBackupReset(Context context) {
        Intent showBackupReset = new Intent();
        showBackupReset.setComponent(new ComponentName("com.htc.backupreset", "com.htc.backupreset.ui.BackupResetActivity"));
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TOP reuses an existing
        // instance in that task.
        showBackupReset.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showBackupReset);
    }

    public static void startBackup(Context context) {
        Intent intent = new Intent("backup");
        // The backup is marked as requested by the user.
        intent.putExtra("user_requested", true);
        intent.setClassName("com.htc.backup", "com.htc.backup.BackupRestoreManager");
        context.startService(intent);
    }

    public static final String GOOGLE_DRIVE     = "googledrive";
    public static final String DROPBOX          = "dropbox";
    /**
     * The restore flow activity checks only for the presence of this extra key.
     */
    public static final String FORCE_AUTHENTICATION = "force_authentication";

    /**
     * Origination of first activity triggered.
     */
    public enum EntryUI {
        AppIcon,
        OOBE,
        SetupWizard,
        SetupUI,
        NA,
    }

}
