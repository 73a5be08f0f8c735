/*
 * Base for per-account-type adapters that recreate accounts through AccountManager. getInstance
 * turns an account type into a class name in this package and builds that class by reflection.
 * Each subclass therefore needs a public no-argument constructor and a name matching className's
 * output.
 */
package com.htc.cs.backup.accounts;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.htc.cs.backup.data.Account;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AddAccountAdapter {

    public static String BACKUP_SETTINGS_PACKAGE = "backupAppSettingsPackage";
    private static final Logger LOGGER = LoggerFactory.getLogger(AddAccountAdapter.class);

    /**
     * Drops literal acc$ and .bak, then capitalises each dot segment: com.example.mail.bak becomes
     * AddComExampleMailAccount in this package. An empty segment, from an empty type or from
     * doubled or leading dots, makes charAt throw.
     */
    public static String className(String accountType) {
        accountType = accountType.replace("acc$", "");
        accountType = accountType.replace(".bak", "");
        String[] segments = accountType.split("\\.");

        StringBuffer sb = new StringBuffer("com.htc.cs.backup.accounts.Add");
        for (String segment : segments) {
            char c = segment.charAt(0);
            char u = Character.toUpperCase(c);

            segment = segment.replaceFirst(Character.toString(c), Character.toString(u));
            sb.append(segment);
        }

        sb.append("Account");
        return sb.toString();
    }

    /**
     * Never returns null. Any failure, including a missing class or one that is not an
     * AddAccountAdapter, is wrapped in a RuntimeException, and the class name is logged only with
     * the debug flag on.
     */
    public static AddAccountAdapter getInstance(String accountType) {
        String className = null;
        try {
            className = className(accountType);
            Class<?> clazz = Class.forName(className);
            AddAccountAdapter ret = (AddAccountAdapter) (clazz.getConstructor().newInstance());
            return ret;
        } catch (Exception e) {
            LOGGER.error("Failed to find");
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("Failed to find: {}", className);
            }
            throw new RuntimeException(e);
        }
    }

    public abstract AccountManagerFuture<Bundle> add(AccountManager am, Account account, String auth_token);

    public abstract List<String> requiredPackageStates();

    public abstract List<String> requiredPackages();

    public abstract boolean supportsMultipleAccounts();
}
