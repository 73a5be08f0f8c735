/*
 * Decides how to get Dropbox ready as backup storage, starts whichever step is still needed, and
 * reports outcomes to an IDropboxAccountProvisioningView. Both provisioning methods check three
 * things in order: whether the app is installed, whether a Dropbox account exists, and whether
 * storage already holds tokens. Depending on the answers they either notify the view or launch an
 * activity for result from the caller's Activity. When the app is missing, a background task
 * copies a bundled APK, checks its SHA-1 against a fixed list and passes it to the system
 * installer. The install observer then posts back to the main thread, which re-runs the same
 * provisioning method.
 */
package com.htc.backup.provisioning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.htc.backup.RestoreDispatcher;
import com.htc.backup.oobe.OobeCloudAuthInvoker;
import com.htc.backup.oobe.OobeConstants;
import com.htc.backup.oobe.OobeDropboxLanding;
import com.htc.backup.oobe.OobeDropboxLogin;
import com.htc.backup.oobe.OobeDropboxLogin.ExternalActivityHelper;
import com.htc.backup.oobe.OobeUtilities;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.cs.backup.util.ApkInstaller;
import com.htc.cs.backup.util.ApkInstaller.Observer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropboxAccountProvisioningPresenter {
    static final Logger LOGGER = LoggerFactory.getLogger(DropboxAccountProvisioningPresenter.class
            .getCanonicalName());
    public static final String ACCOUNT_TYPE_DROPBOX = "com.dropbox.android.account";

    /**
     * Set on the first asset-install request and never cleared, so each presenter starts at most
     * one install task; later requests only log that task's state.
     */
    private DropboxInstallFromAssetTask task = null;

    /**
     * Returns false both when AccountManager gives a null array and when it gives an empty one;
     * any single account of ACCOUNT_TYPE_DROPBOX gives true.
     */
    public static boolean isDropboxAccountExists(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] dropboxAccounts = am.getAccountsByType(ACCOUNT_TYPE_DROPBOX);
        return (dropboxAccounts != null && dropboxAccounts.length != 0);
    }

    private final Context context;
    /**
     * Package-private so the install task can report failure straight to the view.
     */
    IDropboxAccountProvisioningView dropboxAccountProvisioningView;

    public DropboxAccountProvisioningPresenter(Context context,
            IDropboxAccountProvisioningView dropboxAccountProvisioningView) {
        this.context = context;
        this.dropboxAccountProvisioningView = dropboxAccountProvisioningView;
    }

    /**
     * Clears cached Dropbox keys, then has ExternalActivityHelper open the existing-account
     * sign-in; only the OOBE flow reaches this, when no account exists.
     */
    private void triggerSigninExistingDropboxAccount(Activity activity) {
        LOGGER.debug("triggerSigninExistingDropboxAccount");
        OobeUtilities.clearCachedDropboxKeys(context);
        new ExternalActivityHelper(activity).launchExistingAccount();
    }

    /**
     * The triggered Activity returns a result.
     */
    public void provisionDropboxForHTCBackupStorage(final Activity activity) {
        // Cases: installed with account and tokens notifies the view; installed with account but
        // no tokens selects Dropbox storage and opens auth; installed without account opens
        // sign-up; not installed uses Play when a Google account exists, otherwise the bundled
        // APK. Activity results come back to the caller under DROPBOX_INSTALL_REQ,
        // DROPBOX_SIGNIN_REQ or DROPBOX_AUTH_REQ.
        LOGGER.info("provisionDropboxForHTCBackupStorage, activity={}", activity);
        if (OobeUtilities.dropboxInstalled(context)) {
            if (OobeUtilities.hasAccount(context, StorageSolution.DROPBOX.account)) {

                // Tokens count as present only when Dropbox is the selected storage and its
                // storage object is initialized; when useDropbox is false, && short-circuits and
                // getStorage is never called.
                boolean hasTokens = StorageFactory.useDropbox(context)
                        && StorageFactory.getStorage(context, true).isInitialized();

                if (hasTokens) {
                    dropboxAccountProvisioningView.onAddingDropboxAccountForHTCBackupStorage();
                } else {
                    // start Dropbox authentication
                    StorageFactory.setUserSelectedStorage(context, StorageSolution.DROPBOX);
                    triggerDropboxAuth(activity);

                }

            } else {
                // Opens OobeDropboxLogin in sign-up mode, unlike the OOBE flow, which opens the
                // existing-account sign-in here.
                triggerAddDropboxAccount(activity);
            }

        } else {
            // need to install Dropbox

            if (GoogleAccountProvisioningPresenter.isGoogleAccountExists(context)) {
                // can install from Play
                triggerDropboxInstallFromPlay(activity);

            } else {
                // no Google account to fall back to
                // do in-app install
                LOGGER.debug("triggerDropboxInstallFromAsset");
                // The listener re-enters this method after the installer answers; on that pass the
                // installed check decides again, so provisioning resumes at the account check.
                triggerDropboxInstallFromAsset(activity, new DropboxInstalledListener() {
                    @Override
                    public void onDropboxInstalled() {
                        LOGGER.debug("onDropboxInstalled");

                        // just trying again will be idempotent
                        provisionDropboxForHTCBackupStorage(activity);

                    }
                });
            }
        }
    }

    /**
     * Provisioning for the OOBE flow.
     * 
     * @param forceAuthentication authenticate again even if Dropbox storage is
     *            already initialized
     */
    public void provisionDropboxForHTCBackupStorageOOBEFlow(final Activity activity,
            final boolean forceAuthentication) {
        // Differs from the non-OOBE method in three ways: forceAuthentication can bypass the token
        // shortcut, a missing account leads to existing-account sign-in rather than sign-up, and a
        // missing app always uses the bundled APK, never Play.
        LOGGER.info("provisionDropboxForHTCBackupStorageOOBEFlow, activity={}", activity);
        if (OobeUtilities.dropboxInstalled(context)) {
            if (OobeUtilities.hasAccount(context, StorageSolution.DROPBOX.account)) {

                // With forceAuthentication true the condition fails at once, so storage selection
                // and auth run even when storage is already initialized.
                if (!forceAuthentication && StorageFactory.useDropbox(context)
                        && StorageFactory.getStorage(context, true).isInitialized()) {
                    dropboxAccountProvisioningView.onAddingDropboxAccountForHTCBackupStorage();
                } else {
                    // start Dropbox authentication
                    StorageFactory.setUserSelectedStorage(context, StorageSolution.DROPBOX);
                    triggerDropboxAuth(activity);
                }

            } else {
                triggerSigninExistingDropboxAccount(activity);

            }
        } else {
            // do in-app install, whether Google account exists or not

            LOGGER.debug("triggerDropboxInstallFromAsset");
            // forceAuthentication is captured, so the retry after installation keeps the caller's
            // choice.
            triggerDropboxInstallFromAsset(activity, new DropboxInstalledListener() {
                @Override
                public void onDropboxInstalled() {
                    LOGGER.debug("onDropboxInstalled");

                    // just trying again will be idempotent
                    provisionDropboxForHTCBackupStorageOOBEFlow(activity, forceAuthentication);

                }
            });
        }
    }

    protected void triggerAddDropboxAccount(Activity activity) {
        LOGGER.debug("triggerAddDropboxAccount");
        OobeUtilities.clearCachedDropboxKeys(context);
        Intent addAccountIntent = new Intent(context, OobeDropboxLogin.class);
        // Marks the login screen for sign-up; cached keys are cleared first, just as on the
        // existing-account path.
        addAccountIntent.putExtra("dropbox_signup", true);
        activity.startActivityForResult(addAccountIntent, OobeConstants.DROPBOX_SIGNIN_REQ);
    }

    /**
     * Only opens OobeCloudAuthInvoker; both callers set Dropbox as the selected storage just
     * before calling.
     */
    protected void triggerDropboxAuth(Activity activity) {
        LOGGER.debug("triggering dropbox auth screen");

        Intent authDropboxIntent = new Intent(context, OobeCloudAuthInvoker.class);
        activity.startActivityForResult(authDropboxIntent, OobeConstants.DROPBOX_AUTH_REQ);
    }

    /**
     * Only the listener given with the first call is kept; listeners passed while a task already
     * exists are dropped.
     */
    protected void triggerDropboxInstallFromAsset(Activity activity,
            DropboxInstalledListener listener) {

        LOGGER.debug("start triggerDropboxInstallFromAsset, task={}", task);
        // A finished task stays assigned, so a second asset install through the same presenter
        // never runs.
        if (task == null) {
            task = new DropboxInstallFromAssetTask(this, activity, listener);
            task.execute();
        } else {
            LOGGER.info("task already fired, status={}, observerFinished={}", task.getStatus()
                    .name(), task.observerFinished);
        }
    }

    /**
     * Used only when a Google account exists, the case the caller marks as installable from Play.
     */
    protected void triggerDropboxInstallFromPlay(Activity activity) {
        LOGGER.debug("prompting user to install Dropbox");
        Intent installDropboxIntent = new Intent(context, OobeDropboxLanding.class);
        activity.startActivityForResult(installDropboxIntent, OobeConstants.DROPBOX_INSTALL_REQ);
    }

    /**
     * Called on the main thread once the install observer has answered, whether the install
     * succeeded or failed.
     */
    interface DropboxInstalledListener {
        void onDropboxInstalled();
    }

    /**
     * <ul>
     * <li>check integrity of Dropbox apk in Assets
     * <li>copy Dropbox asset to temporary file
     * <li>launch system installer
     * </ul>
     */
    static class DropboxInstallFromAssetTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Instance logger, which InstallObserver also uses through task.LOGGER.
         */
        final Logger LOGGER = LoggerFactory.getLogger(DropboxInstallFromAssetTask.class);
        final DropboxAccountProvisioningPresenter presenter;
        final Context context;
        /**
         * The same name is used for the asset that is read, the private file that copyAndVerify
         * writes and the file that cleanupInstallCopy deletes.
         */
        public static final String DROPBOX_ASSET_NAME = "dropbox.apk";
        /*
         * SHA1 digests of the accepted Dropbox asset
         */
        private final byte[][] validHashes = {
                {
                        -124, 111, -61, -43, -49, -36, 38, 18, -121, 12, 18, -25, 73, -51, -25, 79,
                        -21, 66, -107, -69
                },

                { -105, -57, -49, -38, 81, -126, 40, -51, -123, 110, 70, 4, -36, 63, -85, 82,
                        -118, -62, -36, 70
                }

        };

        private final DropboxInstalledListener callback;
        /**
         * Set to true only inside the observer's main-thread Runnable; onPostExecute reads it to
         * tell whether the installer has answered.
         */
        volatile boolean observerFinished = false;

        public DropboxInstallFromAssetTask(DropboxAccountProvisioningPresenter presenter,
                Activity activity, DropboxInstalledListener callback) {
            this.presenter = presenter;
            // Keeps the application context rather than the Activity for the rest of the task's
            // life.
            this.context = activity.getApplicationContext();
            this.callback = callback;
        }

        /**
         * Accept only the digests listed in {@link #validHashes}.
         * 
         * @return true if digest matches one in the list
         */
        private boolean checkHash(byte[] digest) {
            // Linear scan with Arrays.equals, which compares length and every byte, so a digest of
            // any other length never matches.
            for (byte[] validHash : validHashes) {
                if (Arrays.equals(digest, validHash)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * cleanup unneeded files
         */
        final void cleanupInstallCopy() {
            // getFileStreamPath resolves the name inside the app's private files directory, the
            // same place openFileOutput writes to.
            File installCopy = context.getFileStreamPath(DROPBOX_ASSET_NAME);
            if (installCopy != null && installCopy.exists()) {
                installCopy.delete();
            }
        }

        /**
         * @param inputStream of asset to verify
         */
        @SuppressLint("WorldReadableFiles")
        private File copyAndVerify(InputStream inputStream) {
            OutputStream outputStream = null;
            try {
                // the copy must be readable by the system installer
                int mode = Context.MODE_WORLD_READABLE;
                // Any earlier copy is deleted before a new one is written.
                cleanupInstallCopy();
                outputStream = context.openFileOutput(DROPBOX_ASSET_NAME, mode);

                int bufferSize = 8192;
                byte[] buffer = new byte[bufferSize];
                int bytes;
                // The hash is updated in the same loop that writes, so the bytes checked are
                // exactly the bytes on disk; a missing SHA1 algorithm throws into the catch and
                // yields null.
                MessageDigest digester = MessageDigest.getInstance("SHA1");
                while ((bytes = inputStream.read(buffer)) != -1) {
                    digester.update(buffer, 0, bytes);
                    outputStream.write(buffer, 0, bytes);
                }
                // Closed here so the file is complete before it is checked; the second close in
                // finally has no effect on an already closed stream.
                outputStream.close();

                byte[] digest = digester.digest();
                // A copy with an unlisted hash is left on disk until a later cleanupInstallCopy
                // call.
                if (checkHash(digest)) {
                    File installCopy = context.getFileStreamPath(DROPBOX_ASSET_NAME);
                    if (installCopy.exists() && installCopy.canRead()) {
                        return installCopy;
                    } else {
                        LOGGER.debug("Dropbox not accessible after copy {} {}",
                                installCopy.exists(), installCopy.canRead());
                    }

                } else {
                    LOGGER.debug("Dropbox asset had unknown hash {}", print(digest));
                }

            } catch (Exception ex) {
                LOGGER.warn("unable to use Dropbox asset", ex);
            } finally {
                // Both streams are closed on every path, including exceptions, and close failures
                // are ignored; this method owns and closes the caller's input stream.
                if (null != outputStream) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            // null covers an unlisted hash, a copy that is missing or unreadable, and any
            // exception.
            return null;
        }

        /*
         * formats the digest as a list of signed byte values
         */
        private String print(byte[] digest) {
            // Each entry takes at most six characters ("-128, "), so a 20-byte SHA-1 digest fits
            // in 120; the bytes 0x01 and 0xFE print as {1, -2}.
            StringBuilder output = new StringBuilder(digest.length * 6);
            String delimiter = "{";
            for (byte eachByte : digest) {
                output.append(delimiter);
                output.append(eachByte);
                delimiter = ", ";
            }
            return output.append("}").toString();
        }

        /**
         * This runs on its own thread. Don't do anything in here that needs the
         * UI.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            LOGGER.debug("doInBackground task={}", this);

            boolean installSuccess;
            InputStream inputStream;
            try {
                // A missing or unopenable asset returns false at once, and onPostExecute reports
                // that to the view as a failure.
                inputStream = context.getResources().getAssets().open(DROPBOX_ASSET_NAME);
            } catch (Exception ex) {
                LOGGER.debug("Dropbox asset not found");
                return false;
            }
            File installCopy = copyAndVerify(inputStream);

            if (installCopy == null) {
                installSuccess = false;
            } else {
                // the verifier is resumed again in InstallObserver
                RestoreDispatcher.suspendVerifier(context, "com.dropbox.android");

                // A true result leaves the verifier suspended and the copy on disk until
                // InstallObserver runs; a false result resumes the verifier at once below.
                installSuccess = new ApkInstaller(context).installFromFilename(
                        installCopy.toString(), new InstallObserver(this));

                if (!installSuccess) {
                    RestoreDispatcher.resumeVerifier(context);
                }
            }
            return installSuccess;
        }

        /**
         * Reports a failure to the view and notifies the callback once the
         * observer has finished.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            LOGGER.debug("onPostExecute task={}, success={}, observerFinished={}", this, result,
                    observerFinished);

            // A false result from doInBackground covers asset, copy, hash or installer-start
            // failure; a false result from the observer covers an install return code other than
            // success.
            if (!result) {
                presenter.dropboxAccountProvisioningView.onAddDropboxAccountFailure();
            }

            // After doInBackground returns true, observerFinished is normally still false, so this
            // pass only logs; the callback fires on the observer's later call.
            if (observerFinished) {
                callback.onDropboxInstalled();
            }
        }

        /**
         * Reaches the task through its explicit task field rather than through the enclosing
         * instance.
         */
        class InstallObserver extends Observer {
            final DropboxInstallFromAssetTask task;

            InstallObserver(DropboxInstallFromAssetTask task) {
                this.task = task;
            }

            @Override
            public void packageInstalled(String packageName, int returnCode) {

                boolean success;

                // Resumes the verifier suspended in doInBackground and deletes the temporary copy,
                // whatever the return code.
                RestoreDispatcher.resumeVerifier(task.context);

                task.cleanupInstallCopy();

                task.LOGGER.debug("InstallObserver, task={}, returnCode={}", task, returnCode);

                // 1 is PackageManager.INSTALL_SUCCEEDED
                if (returnCode != 1) {
                    task.LOGGER.error("dropbox install failed: {}", ApkInstaller.rc(returnCode));
                    success = false;

                } else {
                    task.LOGGER.debug("dropbox install succeeded");
                    success = true;
                }

                // Copied into a final local so the anonymous Runnable can capture it.
                final boolean result = success;
                // packageInstalled arrives on a binder thread, so the result is posted to the UI
                // thread. The task's own onPostExecute, if it has not run yet, is cancelled, so the
                // callback is notified once.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Setting observerFinished before the direct call is what makes
                        // onPostExecute invoke the callback. A failed install therefore still
                        // reaches the callback, after the view has been told of the failure.
                        task.cancel(false);
                        task.observerFinished = true;
                        task.onPostExecute(result);
                    }
                });

            }
        }

    }
}
