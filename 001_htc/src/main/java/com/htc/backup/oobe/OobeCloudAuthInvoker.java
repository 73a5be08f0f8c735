/*
 * Blank activity that drives storage sign-in across two onResume passes and reports the outcome
 * with setResult before finishing. The first pass forces the storage to reinitialize and finishes
 * with RESULT_OK at once if that already succeeds. Otherwise it sets needPostInit and stays. The
 * next resume post-initializes, caches the Dropbox account, and returns RESULT_OK or
 * DROPBOX_AUTH_FAILED. needPostInit is saved in the instance state so a recreated activity resumes
 * in the second pass.
 */
package com.htc.backup.oobe;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.htc.cs.backup.connect.StorageFactory;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.util.HtcCommonUtil.ThemeChangeObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OobeCloudAuthInvoker extends Activity{
    private static final Logger LOGGER = LoggerFactory.getLogger(OobeCloudAuthInvoker.class);
    private static final String STATE_NEED_POST_INIT = "needPostInit";

    /**
     * Decides which onResume pass runs; restored from savedInstanceState in onCreate.
     */
    private boolean needPostInit = false;

    public ThemeChangeObserver themeChangeObserver;
    boolean isThemeChanged = false;
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HtcCommonUtil.updateCommonResConfiguration(getApplicationContext());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeChangeObserver = new ThemeChangeObserver() {
            @Override
            public void onThemeChange(int type) {
                isThemeChanged = true;
            }
        };
        HtcCommonUtil.registerThemeChangeObserver(getApplicationContext(), 0, themeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(getApplicationContext(), 1, themeChangeObserver);
        // Unlike OobeBase, this uses Theme_Oobe with mode 1.
        HtcCommonUtil.initTheme(new ContextThemeWrapper(getApplicationContext(), R.style.Theme_Oobe),
            1);        
        LOGGER.debug("OobeCloudAuthInvoker onCreate()");
        setContentView(R.layout.intentchain_blank);
        if (savedInstanceState != null) {
            needPostInit = savedInstanceState.getBoolean(STATE_NEED_POST_INIT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HtcCommonUtil.unregisterThemeChangeObserver(0, themeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, themeChangeObserver);
    }
    
    protected void onResume() {
        LOGGER.debug("onresume called");
        super.onResume();
        // The flag set by the observer causes one recreate on the next frame; onResume still
        // carries on with the storage pass below.
        if(isThemeChanged){
            getWindow().getDecorView().postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
            isThemeChanged = false;            
        }
        if (needPostInit) {
            LOGGER.debug("dropbox is going to postInitialzation");
            // A false result is only logged; the isInitialized check below decides the result
            // code.
            if (!StorageFactory.getStorage(this, false).postInitialize()) {
                LOGGER.debug("Authentication not succesfull, yet.");
            }

            /* Update Dropbox account cache */
            OobeUtilities.cacheDropboxAccount(getApplicationContext());

            // The result code depends only on isInitialized, whatever postInitialize returned.
            if (StorageFactory.getStorage(this, false).isInitialized()) {
                setResult(OobeConstants.RESULT_OK);
            } else {
                LOGGER.debug("Not initialized.");
                setResult(OobeConstants.DROPBOX_AUTH_FAILED);
            }

            finish();
        } else {
            LOGGER.debug("onresume initialize dropbox");
            // Set before the reinit so that, if sign-in leaves this activity and it resumes later,
            // the post-init pass runs.
            needPostInit = true;

            if (StorageFactory.getWithForcedReinit(this).isInitialized()) {
                LOGGER.debug("dropbox is initialized");
                // Activity.RESULT_OK, the same value -1 as OobeConstants.RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_NEED_POST_INIT, needPostInit);
    }
}
