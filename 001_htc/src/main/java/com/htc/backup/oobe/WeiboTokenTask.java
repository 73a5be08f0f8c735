/*
 * Obtains an auth token of type WEIBO_TOKEN_TYPE on a background thread, from the first account of
 * type HTC_ACCOUNT_TYPE. If no such account exists, it adds one first. The token, account name and
 * "user_email" from the returned bundle are stored in the storage from StorageFactory, which is
 * then initialized. Any old token held by that storage is sent as "invalidateToken" so the
 * authenticator can replace it. The task returns the token bundle, or null on any exception.
 */
package com.htc.backup.oobe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.VDiskStorage;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiboTokenTask extends ReattachableAsyncTask<Void, Void, Object>{


    private static final Logger LOGGER = LoggerFactory.getLogger(WeiboTokenTask.class);
    
    
    private volatile Context context;
    private volatile Activity activity;
    private AccountManager mAccountManager;

    /**
     * These package-private strings serve as the account type, token type and option key and value
     * for the AccountManager calls below.
     */
    String HTC_ACCOUNT_TYPE = "com.htc.cs";
    String WEIBO_TOKEN_TYPE="com.htc.cn.social.weibo";
    String KEY_REQUEST_TYPE="requestType";
    String TYPE_SIGN_IN_SINA="signInSina";
    
    

    public WeiboTokenTask (Activity activity, ReattachableAsyncTask.Callback<Object> callback) {

        super(callback);
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.mAccountManager = AccountManager.get(activity);
        
        


    }


    /**
     * Unlike the one-time sign-in options, these carry only the calling package's name.
     */
    private Bundle createOptions() {
        
        Bundle options = new Bundle();
        
        options.putString("app", context.getPackageName());
        
        return options;
    }
    
    
    /**
     * Hands the storage three keys in a fixed order: token, account name, email. It then
     * initializes the storage. A key missing from the bundle becomes a null entry in the array.
     */
    private void weiboComplete(Bundle accountInfo) {
          
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
        LOGGER.debug("initializing storage for weibo account {}", accountInfo.getString(AccountManager.KEY_ACCOUNT_NAME));
        }
        Storage storage = StorageFactory.getStorage(context, true);  
        storage.storeKeys(new String[]{accountInfo.getString(AccountManager.KEY_AUTHTOKEN),
                accountInfo.getString(AccountManager.KEY_ACCOUNT_NAME),
                accountInfo.getString("user_email")});
        storage.initialize(context,true);
     
        
    }
    
    /**
     * With signIn true, the request carries requestType "signInSina". With false, it carries no
     * options at all, which is how doInBackground calls it. The result bundle is discarded, and
     * the method returns whichever account the AccountManager lists first for the type afterwards.
     */
    public Account addHtcAccount(boolean signIn) throws AuthenticatorException, OperationCanceledException, IOException {
        Bundle option = null;
        if (signIn) {
            option = new Bundle();
            option.putString(KEY_REQUEST_TYPE, TYPE_SIGN_IN_SINA);
        }
        AccountManagerFuture<Bundle> future = mAccountManager.addAccount(HTC_ACCOUNT_TYPE, "default", null, option, activity, null, null);
        future.getResult();
        Account[] accounts = mAccountManager.getAccountsByType(HTC_ACCOUNT_TYPE);
        return accounts[0];
    }

    
    @Override
    protected Bundle doInBackground(Void... params) {
       
        String oldToken;
        Bundle options;
        Account possibleTokenHolder;
        Account[] accounts;
        Bundle result;
        
        Storage storage = StorageFactory.getStorage(context, true);
        
        // The storage is cast to VDiskStorage to read the token saved by an earlier sign-in.
        oldToken = ((VDiskStorage)storage).oldToken();

        options = createOptions();
        // When there is no earlier token, the "invalidateToken" key is left out entirely.
        if (oldToken != null) options.putString("invalidateToken", oldToken);
        
        try {
            accounts = mAccountManager.getAccountsByType(HTC_ACCOUNT_TYPE);
            // An empty list leads to adding an account first. Otherwise the first listed account
            // is used, even when several exist.
            if (accounts.length == 0) {
                possibleTokenHolder = addHtcAccount(false);
            } else {
               possibleTokenHolder =  accounts[0];
            }
            
            result = getSinaAuthToken(possibleTokenHolder, options);
            
            // Storage is filled and initialized before the bundle is returned, so the result is
            // only delivered after this step.
            weiboComplete(result);

        } catch (Exception e) {
            // The catch covers failures in adding the account, fetching the token and storing it,
            // and all of them end as a null result.
            LOGGER.error("exception getting weibo token", e);
            LOGGER.debug("No weibo account added");
            return null;
            
        }
        

        return result;

    }
    
    
    
    
     /**
      * The activity is passed so the authenticator can show a prompt. getResult blocks, and the
      * returned bundle is what weiboComplete reads its keys from.
      */
     public Bundle getSinaAuthToken(Account account, Bundle options) throws AuthenticatorException, OperationCanceledException, IOException {
        AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(account, WEIBO_TOKEN_TYPE, options, activity, null, null);

        Bundle auth_token_bundle = future.getResult();
        return auth_token_bundle;
    }

    
    
}
