/*
 * Checks whether a device's backup file can be verified in storage, and reports the outcome to the
 * caller as an activity result code. onCreate registers theme observers, resolves the backup file
 * path from the "deviceSN" intent extra through ManifestManager, and starts the SanityCheck task
 * with that path. onResume shows a progress dialog while the task is still running, and onPause
 * and finish dismiss it. When the task completes, onPostExecute sets the result and finishes the
 * activity.
 */
package com.htc.backup.oobe;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.util.HtcCommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SanityCheckActivity extends Activity {
    static final Logger LOGGER = LoggerFactory.getLogger(SanityCheckActivity.class);
    public HtcCommonUtil.ThemeChangeObserver themeChangeObserver;
    /**
     * Set by the theme observer and read in onResume, which recreates the activity once and clears
     * the flag.
     */
    boolean isThemeChanged = false;
    Dialog sanityCheckWaitDialog = null;

    /**
     * Three outcomes, so that a verification that could not be performed (UNKNOWN) is reported
     * differently from a file that failed verification (BAD).
     */
    enum isBackupValid {GOOD, BAD, UNKNOWN};
    SanityCheck validateBackup;

    class SanityCheck extends AsyncTask<String, Void, isBackupValid>
    {
        @Override
        protected isBackupValid doInBackground(String... params) {

            isBackupValid backupvalid = isBackupValid.BAD;

            // A missing argument, a null path or a path without "/" all give BAD without touching
            // storage; for example, a null filename from onCreate ends here.
            if( (params == null) || (params.length < 1) )
                backupvalid = isBackupValid.BAD;

            else
            {
                String path = params[0];

                if( (path == null) || (path.contains ("/") == false) )
                    backupvalid = isBackupValid.BAD;

                else {
                    if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                        LOGGER.debug("Continuing with task  {} ", path);
                    try {
                        // verifyFile decides GOOD versus BAD, and any exception from obtaining the
                        // storage or verifying gives UNKNOWN instead.
                        if(StorageFactory.getStorage(getApplicationContext(), true).verifyFile(path)) {
                            backupvalid = isBackupValid.GOOD;
                        }
                        else {
                            backupvalid = isBackupValid.BAD;
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Exception while doing sanity check for this backup");
                        backupvalid = isBackupValid.UNKNOWN;
                    }
                }

            }
            return backupvalid;
        }

        @Override
        protected void onPostExecute( isBackupValid backupValidity){
            super.onPostExecute(backupValidity);
            LOGGER.debug("Sane or not?  {} ",  backupValidity);

            // Maps the outcome to a result code for the caller: GOOD gives RESULT_FIRST_USER, BAD
            // gives RESULT_OK and UNKNOWN gives RESULT_CANCELED.
            switch (backupValidity)
            {
                case GOOD:
                    SanityCheckActivity.this.setResult(Activity.RESULT_FIRST_USER);
                    break;
                case BAD:
                    SanityCheckActivity.this.setResult(Activity.RESULT_OK);
                    break;
                case UNKNOWN:
                    SanityCheckActivity.this.setResult(Activity.RESULT_CANCELED);
                    break;
            }

            // The activity finishes as soon as the check completes, whatever the outcome.
            finish();
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Dismissing here as well as in onPause makes sure the progress dialog does not outlive
        // the finishing activity.
        if (sanityCheckWaitDialog != null) {
            sanityCheckWaitDialog.dismiss();
            sanityCheckWaitDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        HtcCommonUtil.updateCommonResConfiguration(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeChangeObserver = new HtcCommonUtil.ThemeChangeObserver()
        {
            @Override
            public void onThemeChange(int type)
            {
                isThemeChanged = true;
            }
        };

        // The same observer is registered under types 0 and 1 and is unregistered under both in
        // onDestroy.
        HtcCommonUtil.registerThemeChangeObserver(getApplicationContext(),
                0, themeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(getApplicationContext(),
                1, themeChangeObserver);
        HtcCommonUtil.initTheme(new ContextThemeWrapper(getApplicationContext(),
                R.style.Theme_Oobe),
                1);

        String deviceSN = getIntent().getStringExtra("deviceSN");
        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            LOGGER.debug("looking for {}", deviceSN);
        String filename;

        // The first file name is tried first, and the second is looked up only if the first lookup
        // returns null; if both are null, the task reports BAD.
        filename = ManifestManager.getFilePath(getApplicationContext(), deviceSN, "ba$@pm@.bak#android");
        if( null == filename)
            filename = ManifestManager.getFilePath(getApplicationContext(), deviceSN, "ba$@pm@.bak");

        if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            LOGGER.debug("Checking path {}", filename);

        validateBackup = new SanityCheck();
        validateBackup.execute(filename);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HtcCommonUtil.unregisterThemeChangeObserver(0, themeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, themeChangeObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sanityCheckWaitDialog != null) {
            sanityCheckWaitDialog.dismiss();
            sanityCheckWaitDialog = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isThemeChanged) {
            // Recreation is posted to the next animation frame instead of running inside onResume,
            // and the flag is cleared so it happens only once per theme change.
            getWindow().getDecorView().postOnAnimation(new Runnable(){
                @Override
                public void run() {
                    recreate();
                }
            });
            isThemeChanged = false;
        }

        // The dialog is shown only while the check is still running; if the task already
        // completed, onPostExecute has finished the activity.
        AsyncTask.Status status = validateBackup.getStatus();
        if( status == AsyncTask.Status.RUNNING ){
            sanityCheckWaitDialog = HtcProgressDialog.show(this, null, getString(R.string.Progress_message));
            sanityCheckWaitDialog.show();
        }
    }

}
