/*
 * Gets a Weibo auth token through the HTC account and installs it as the credentials for backup
 * storage. provisionWeiboForHTCBackupStorage starts a background task. If no HTC account exists,
 * the task adds one through AccountManager. It then requests a Weibo-type token for that account
 * and asks that any old storage token be invalidated. On success the task stores the token,
 * account name and email in the storage and initializes it. Success and failure are reported to
 * the view from the background thread. Cancelling affects only the most recently started task.
 */
package com.htc.backup.provisioning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.htc.cn.authenticator.AccountUtil;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.VDiskStorage;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiboAccountProvisioningPresenter {

    private static final String TAG = WeiboAccountProvisioningPresenter.class.getCanonicalName();
    static final Logger LOGGER = LoggerFactory.getLogger(TAG);

    Context context;
    AuthorizeWeiboAccountForHTCBackupStorageTask authorizeWeiboTask;
    IWeiboAccountProvisioningView weiboAccountProvisioningView;

    /**
     * HTC account type used both to look up and to add the account. The Weibo token is requested
     * from this account, not from a separate Weibo account.
     */
    String HTC_ACCOUNT_TYPE = "com.htc.cs";
    String WEIBO_TOKEN_TYPE = "com.htc.cn.social.weibo";
    String KEY_REQUEST_TYPE = "requestType";
    String TYPE_SIGN_IN_SINA = "signInSina";

    AccountManager mAccountManager;

    public WeiboAccountProvisioningPresenter(Context context, IWeiboAccountProvisioningView weiboAccountProvisioningView) {
        this.context = context;
        this.weiboAccountProvisioningView = weiboAccountProvisioningView;

        mAccountManager = AccountManager.get(context);
    }

    /**
     * Cancels only the task held in authorizeWeiboTask. The activity argument is not used.
     */
    public void cancelProvisioningWeiboForHTCBackupStorage(Activity activity) {
        if(authorizeWeiboTask != null) {
            authorizeWeiboTask.cancel(true);
        }
    }

    /**
     * Each call overwrites authorizeWeiboTask, so cancel can only reach the latest task.
     */
    public void provisionWeiboForHTCBackupStorage(Activity activity) {
        authorizeWeiboTask = new AuthorizeWeiboAccountForHTCBackupStorageTask(activity);
        authorizeWeiboTask.execute(new Void[0]);
    }

    public class AuthorizeWeiboAccountForHTCBackupStorageTask extends AsyncTask<Void, Void, Object> {

        /**
         * Passed to AccountManager so the authenticator can show its screens from this activity.
         * It is read on the background thread.
         */
        private volatile Activity activity = null;

        private AccountUtil weiboAccount;

        public AuthorizeWeiboAccountForHTCBackupStorageTask(Activity activity) {
            super();
            this.activity = activity;
        }

        /**
         * Carries the calling package name under "app". doInBackground adds the token to
         * invalidate, if there is one.
         */
        private Bundle createOptions() {
            Bundle options = new Bundle();
            options.putString("app", context.getPackageName());
            return options;
        }

        /**
         * Created lazily. weiboComplete clears it, so the next run builds a fresh one.
         */
        private void initSystemWeiboAccount() {
            if(weiboAccount == null) {
                weiboAccount = new AccountUtil(context, "com.htc.cs");
            }
        }

        /**
         * Maps result keys to storage keys in this order: authtoken, authAccount, user_email. The
         * keys are stored before initialize is called.
         */
        private void weiboComplete(Bundle b) {
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.debug("initializing storage for weibo account {}", b.getString("socialAccountName"));
            }
            Storage storage = StorageFactory.getStorage(context, true);
            storage.storeKeys(new String[] {b.getString("authtoken"),
                    b.getString("authAccount"),
                    b.getString("user_email")});
            storage.initialize(context, true);
            weiboAccount = null;
        }

        /**
         * With signInScreen true, the request type asks the authenticator for the Sina sign-in
         * screen. getResult blocks until the add flow ends, so this must run off the main thread.
         * Afterwards the first account of the HTC type is returned.
         */
        public Account addHtcAccount(boolean signInScreen) throws AuthenticatorException, OperationCanceledException, IOException {
            Bundle options = null;
            if(signInScreen) {
                options = new Bundle();
                options.putString(KEY_REQUEST_TYPE, TYPE_SIGN_IN_SINA);
            }

            mAccountManager.addAccount(
                    HTC_ACCOUNT_TYPE, "default", null,
                    options, activity, null, null).getResult();


            final Account[] accounts =
                    mAccountManager.getAccountsByType(HTC_ACCOUNT_TYPE);

            return accounts[0];
        }

        @Override
        protected Bundle doInBackground(Void... params) {

            LOGGER.debug("Doing in Background");
            initSystemWeiboAccount();

            // Casts to VDiskStorage to read oldToken. A non-null old token is forwarded as
            // "invalidateToken" so the authenticator can replace it.
            Storage storage = StorageFactory.getStorage(context, true);
            VDiskStorage vDiskStorage = (VDiskStorage) storage;
            String token = vDiskStorage.oldToken();
            Bundle options = createOptions();
            if(token != null) {
                options.putString("invalidateToken", token);
            }

            Bundle b = null;
            try {
                Account mAccount = null;
                final Account[] accounts = mAccountManager.getAccountsByType(
                        HTC_ACCOUNT_TYPE);
                // With no HTC account, one is added without the Sina screen. Otherwise the first
                // existing account is used.
                if (accounts.length == 0) {
                    mAccount = addHtcAccount(false);
                } else {
                    mAccount = accounts[0];
                }
                b = getSinaAuthToken(mAccount, options);

                // Success requires a non-null "authtoken". A missing token and any exception both
                // report failure, and in the exception case null is returned.
                if(b != null && b.getString("authtoken") != null) {
                    weiboComplete(b);
                    weiboAccountProvisioningView.onAddWeiboAccountSuccess();
                } else {
                    LOGGER.debug("No weibo account added");
                    weiboAccountProvisioningView.onAddWeiboAccountFailure();
                }

            } catch (Exception e) {
                LOGGER.error("exception getting weibo token", e);
                LOGGER.debug("No weibo account added");
                weiboAccountProvisioningView.onAddWeiboAccountFailure();
                b = null;
            }
            return b;
        }

        /**
         * Passing the activity lets the authenticator prompt the user. getResult blocks until the
         * token request finishes.
         */
        public Bundle getSinaAuthToken(Account mAccount, Bundle options)
                throws AuthenticatorException, OperationCanceledException, IOException {

            AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(mAccount, WEIBO_TOKEN_TYPE,
                        options, activity, null, null);

            return future.getResult();
        }
    }
}
