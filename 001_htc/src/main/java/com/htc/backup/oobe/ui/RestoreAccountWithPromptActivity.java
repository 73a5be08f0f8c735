/*
 * Prompts the user to sign in again to an account being restored, then restores that account's
 * sync adapters. onCreate reads a login intent, a platform account, a sync adapter list and user
 * data from its own intent extras. It builds an in-memory Account from them and launches the login
 * intent for a result. When the result comes back, RestoreSyncAdaptersTask waits fifteen seconds.
 * It then restores the adapters through BackupAccounts, but only if the platform now lists an
 * account of that type, and finishes the activity. Logins aimed at one particular package are
 * instead handed to AccountLoginTriggerService, and the activity finishes at once. A theme change
 * is only flagged by the observer and turned into a recreate() on the next onResume.
 */
package com.htc.backup.oobe.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.htc.cs.backup.AccountLoginTriggerService;
import com.htc.cs.backup.accounts.BackupAccounts;
import com.htc.cs.backup.data.Account;
import com.htc.lib1.cc.util.HtcCommonUtil;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreAccountWithPromptActivity extends Activity {
    private static final int REQUEST_CODE = 439;
    /**
     * The delay in milliseconds before sync adapters are restored.
     */
    private static final long FIFTEEN_SECONDS = 15000;
    static final Logger LOGGER = LoggerFactory.getLogger(RestoreAccountWithPromptActivity.class);

    Account account;
    /**
     * Set by the theme observer and cleared in onResume, so one theme change causes one
     * recreation.
     */
    boolean isThemeChanged = false;
    private HtcCommonUtil.ThemeChangeObserver themeChangeObserver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resultCode is not checked, so even a cancelled login starts the task; the task
        // decides by whether the account now exists. Any other request code just finishes. The
        // serial executor runs such tasks one at a time.
        if (requestCode == REQUEST_CODE) {
            // START BACKGROUND PRECESSING FOR SYNC ADAPTERS!
            new RestoreSyncAdaptersTask(this)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void) null);
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This is only called for changes the activity declares it handles, so shared resources
        // are refreshed here instead of through a restart.
        HtcCommonUtil.updateCommonResConfiguration(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {
            @Override
            public void onThemeChange(int option) {
                isThemeChanged = true;
            }
        };

        // The same observer is registered for options 0 and 1, and onDestroy unregisters both.
        HtcCommonUtil.registerThemeChangeObserver(getApplicationContext(),
                0, themeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(getApplicationContext(), 1,
                themeChangeObserver);

        ContextThemeWrapper contextTheme = new ContextThemeWrapper(getApplicationContext(),
                R.style.Theme_HtcSetings_NoActionBar_LightTheme);
        // The theme is set up from a themed application context before setContentView, so the
        // layout inflates with it.
        HtcCommonUtil.initTheme(contextTheme, 1);

        setContentView(R.layout.prompting_sign_in);
        // The activity expects the login intent and the account extras to be present; both are
        // used without a null check.
        Intent intent = getIntent().getParcelableExtra(
                "com.htc.cs.backup.loginIntent");

        android.accounts.Account restoreAccount = getIntent().getParcelableExtra(
                "com.htc.cs.backup.accountType");
        ArrayList restoreSyncAdapters = getIntent().getParcelableArrayListExtra(
                "com.htc.cs.backup.syncAdapters");

        Bundle restoreUserData = getIntent().getBundleExtra(
                "com.htc.cs.backup.userData");
        // memory-only accounts we constructing:
        account = new Account(restoreAccount.name, restoreAccount.type, null);
        account.setSyncAdapters(restoreSyncAdapters);
        account.setUserData(restoreUserData);

        // Pre-fills the login screen with the name of the account being restored.
        intent.putExtra("username", restoreAccount.name);
        // Clears URI read and write grants, so the forwarded intent passes no content access to
        // the target. NEW_TASK is added for the service path, which starts the intent outside this
        // activity.
        intent.setFlags(intent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityInfo targetInfo = intent.resolveActivityInfo(getPackageManager(), 0);
        // If no activity resolves, or the one that does is not exported, the activity finishes
        // without launching anything.
        if (targetInfo == null || !targetInfo.exported) {
            LOGGER.warn("Login intent does not resolve to an exported activity");
            finish();
            return;
        }

        Intent serviceIntent = new Intent(getApplicationContext(), AccountLoginTriggerService.class);
        serviceIntent.putExtra("original", intent);

        // For this package, the service launches the login instead and no result comes back here,
        // so sync adapters are not restored on this path.
        if (intent.getComponent().getPackageName().equals("com.facebook.katana")) {
            // Facebook Fix
            startService(serviceIntent);
            finish();
            return;
        } else {
            // NEW_TASK is removed again because startActivityForResult into a new task returns a
            // cancelled result at once instead of waiting for the login.
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HtcCommonUtil.unregisterThemeChangeObserver(0,
                themeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, themeChangeObserver);
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (isThemeChanged) {
            // recreate() is posted to the next animation frame, so it runs after onResume has
            // returned.
            getWindow().getDecorView().postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });

            isThemeChanged = false;
        }
    }

    // Async Tasks
    static class RestoreSyncAdaptersTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The task keeps the activity to read its account and to finish it afterwards.
         */
        final RestoreAccountWithPromptActivity activity;

        RestoreSyncAdaptersTask(RestoreAccountWithPromptActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = true;
            BackupAccounts accountManager = BackupAccounts.getInstance(activity);
            final android.accounts.AccountManager platformAccountManager = (android.accounts.AccountManager) activity
                    .getSystemService(Context.ACCOUNT_SERVICE);
            android.accounts.Account[] htcBackupAccounts = platformAccountManager
                    .getAccountsByType(activity.account.type);

            // A non-empty list means the sign-in created the account; otherwise there is nothing
            // to restore.
            if (htcBackupAccounts != null && htcBackupAccounts.length > 0) {
                // wait fifteen seconds, then restore the sync adapters
                try {
                    Thread.sleep(FIFTEEN_SECONDS);
                    accountManager.restoreSyncAdapters(activity.account);
                } catch (InterruptedException e) {
                    // An interrupt skips the restore but still leaves success true.
                    LOGGER.error("Error with thread: {} ", e);
                }
            } else {
                // There is no action to take here
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean value) {
            super.onPostExecute(value);
            // Runs whether or not the restore happened; the Boolean result is not otherwise used.
            activity.finish(); // close the activity
        }
    }
    // End Async Task

}
