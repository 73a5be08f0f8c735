/*
 * Runs a one-time sign-in through the platform AccountManager for account type "com.htc.cs" on a
 * background thread and yields the resulting "authkey" string. The constructor keeps the
 * application context and the launching activity. The activity is handed to addAccount so the
 * authenticator can show its own screens, and its intent supplies optional progress values.
 * doInBackground builds the options, blocks on the future and returns the token. It returns null
 * when the key is absent or when any of the three caught exceptions occurs, and the result goes to
 * the callback passed to the superclass.
 */
package com.htc.backup.oobe;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempTokenTask extends ReattachableAsyncTask<Void, Void, Object>{

    private static final Logger LOGGER = LoggerFactory.getLogger(TempTokenTask.class);


    private volatile Context context;
    private volatile Activity activity;

    public TempTokenTask (Activity activity, ReattachableAsyncTask.Callback<Object> callback) {


        super(callback);
        this.context = activity.getApplicationContext();
        this.activity = activity;


    }


    /**
     * Asks for a one-time account lifetime and the "signInExt" request type, and tags the request
     * with this package's name.
     */
    private Bundle createOptions() {
        
        
        Bundle options = new Bundle();
        options.putString("accountLifeTime", "oneTime");
        options.putString("requestType","signInExt");

        options.putString("app", context.getPackageName());
        
        // The progress values are forwarded only when both extras are present. Because hasExtra is
        // checked first, the default of 1 is never used.
        if ((activity.getIntent().hasExtra("ProgressBarNumber")) && (activity.getIntent().hasExtra("ProgressBarMaxNumber"))) {
            options.putInt("ProgressBarNumber", activity.getIntent().getIntExtra("ProgressBarNumber", 1));
            options.putInt("ProgressBarMaxNumber", activity.getIntent().getIntExtra("ProgressBarMaxNumber", 1));
        }
        
        
        return options;
    }
    
    @Override
    protected String doInBackground(Void... params) {
        
        LOGGER.debug("Doing tmpToken in Background");
        
        String token = null;
        
        
        Bundle options = createOptions();

        
        
        // Passing the activity lets the AccountManager start the authenticator's UI itself. The
        // two trailing nulls mean no callback or handler, so the result is read only through the
        // future.
        AccountManagerFuture<Bundle> future = AccountManager.get(context).addAccount(
                "com.htc.cs", "default", null, options, activity, null, null); 

          
        try {
            // getResult blocks until the authenticator finishes and must not be called on the main
            // thread, which is why this runs in doInBackground.
            Bundle bundle = future.getResult();
            LOGGER.debug("got temp authtoken {}", bundle.containsKey("authkey"));
            if (bundle.get("authkey") != null) {
                // The cast assumes the authenticator stores the key as a String.
                token = (String) bundle.get("authkey");
            } else {
                LOGGER.warn("No token, so sad.");
                token = null;
            }
            
        } catch (OperationCanceledException e) {
            // The caught exceptions are only logged. The token stays null, so every failure
            // reaches the caller as a null result.
            LOGGER.error("OperationCanceledException {} ", e.getMessage());
        } catch (AuthenticatorException e) {
            LOGGER.error("AuthenticatorException {} ", e.getMessage());
        } catch (IOException e) {
            LOGGER.error("IOException {} ", e.getMessage());
        }
  
        LOGGER.debug("We out of here");
        
        return token;

    }

}
