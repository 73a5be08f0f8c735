/*
 * Copies a Dropbox APK bundled in the app's assets into the app's files directory, checks its
 * SHA-1 against a fixed list, and starts installing it with ApkInstaller from the background
 * thread. While the install runs, RestoreDispatcher's verifier is suspended for the Dropbox
 * package; it is resumed when starting the install fails or when InstallObserver reports back.
 * onPostExecute passes a false result on at once but drops a true one. InstallObserver later posts
 * the real outcome to the handler, which hands it to ReattachableAsyncTask's onPostExecute. The
 * copied file is deleted before each copy and after the install reports.
 */
package com.htc.backup.oobe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.htc.backup.RestoreDispatcher;
import com.htc.cs.backup.util.ApkInstaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AsyncTask for installing Dropbox from asset to device.
 * 
 * When the install is started, the result is only delivered
 * once the install observer has reported back.
 */
public class DropboxInstallFromAssetTask extends ReattachableAsyncTask<Void, Void, Boolean> {

    static final Logger LOGGER = LoggerFactory.getLogger(DropboxInstallFromAssetTask.class);

    /**
     * Accepted SHA-1 digests of the asset, two entries of 20 bytes each; a copy is used only if
     * its digest equals one of them exactly.
     */
    private static final byte[][] validHashes = {
        {-124, 111, -61, -43, -49, -36, 38, 18,
            -121, 12, 18, -25, 73, -51, -25, 79,
            -21, 66, -107, -69},
        {-105, -57, -49, -38, 81, -126, 40, -51,
            -123, 110, 70, 4, -36, 63, -85, 82,
            -118, -62, -36, 70}};

    public static final String DROPBOX_ASSET_NAME = "dropbox.apk";

    final Context context;
    final Handler handler;
    /**
     * Set on the handler's thread just before the observer's result is delivered; volatile so that
     * other threads see the update.
     */
    volatile boolean observerFinished = false;

    public DropboxInstallFromAssetTask(Context context, Callback<Boolean> callback) {
        super(callback);
        // Keeps the application context, which outlives any single activity, since the install
        // finishes after the task's own background work.
        this.context = context.getApplicationContext();
        // new Handler() binds to the looper of the constructing thread, so the task must be built
        // on a thread with a looper, and the observer's result is delivered there.
        this.handler = new Handler();
    }

    /**
     * Linear scan with Arrays.equals, which compares length and every byte; a null or differently
     * sized hash matches nothing.
     */
    private boolean checkHash(byte[] hash) {
        boolean result = false;
        for (byte[] validHash : validHashes) {
            if (Arrays.equals(hash, validHash)) {
                result = true;
                break;
            }
        }
        return result;
    }

    class InstallObserver extends ApkInstaller.Observer {

        @Override
        public void packageInstalled(String packageName, int rc) {
            boolean rv = true;
            // Resumes the verifier and deletes the copy on every outcome, before the result is
            // reported.
            RestoreDispatcher.resumeVerifier(context);
            cleanupInstallCopy();
            // 1 means the install succeeded
            if ( rc != 1) {
                rv = false;
                LOGGER.error("dropbox install failed: {}", ApkInstaller.rc(rc));
            } else {
                LOGGER.debug("dropbox install succeeded");
            }
            final boolean result = rv;
            // The result is posted to the handler rather than delivered here, so delivery runs on
            // the handler's thread instead of on whichever thread calls the observer.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observerFinished = true;
                    DropboxInstallFromAssetTask.super.onPostExecute(result);
                }
            });
        }
    }

    /**
     * Deletes any copied Dropbox installer file.
     */
    final void cleanupInstallCopy() {
        // getFileStreamPath names the same file in the app's private files directory that
        // openFileOutput writes.
        File copy = context.getFileStreamPath(DROPBOX_ASSET_NAME);
        if ( copy != null && copy.exists()) {
            copy.delete();
        }
    }

    private String print(byte[] hash) {
        // Formats signed byte values for the log, e.g. the bytes 1 and -2 become "{1, -2}"; six
        // characters per byte is only an initial capacity.
        StringBuilder sb = new StringBuilder(hash.length * 6);
        String comma = "{";
        for (byte b : hash) {
            sb.append(comma).append(b);
            comma = ", ";
        }
        sb.append("}");
        return sb.toString();
    }

    @SuppressLint("WorldReadableFiles")
    private File copyAndVerify(InputStream fromAssets) {
        OutputStream toDevice = null;
        File copy = null;
        try {
            // Removes any leftover copy from an earlier run before writing.
            cleanupInstallCopy();
            // the copy has to be world readable so the installer can read it
            toDevice = context.openFileOutput(DROPBOX_ASSET_NAME,
                    Context.MODE_PRIVATE|Context.MODE_WORLD_READABLE);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] buf = new byte[8192];
            int nread;
            // Each chunk is hashed and written in the same pass, so the digest covers exactly the
            // bytes written to the copy.
            while ((nread = fromAssets.read(buf)) != -1) {
                md.update(buf, 0, nread);
                toDevice.write(buf, 0, nread);
            }
            // a failing close means the copy is unusable
            toDevice.close();
            byte[] hash = md.digest();
            // An unknown digest or an unreadable file leaves copy null, so the caller skips the
            // install.
            if (!checkHash(hash)) {
                LOGGER.debug("Dropbox asset had unknown hash {}", print(hash));
            } else {
                // the copy may not be readable, so check it before installing
                File file = context.getFileStreamPath(DROPBOX_ASSET_NAME);
                if (!file.exists() || !file.canRead()) {
                    LOGGER.debug("Dropbox not accessible after copy {} {}", file.exists(), file.canRead());
                } else {
                    copy = file;
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a missing SHA1 algorithm or a write error, also returns
            // null.
            LOGGER.warn("unable to use Dropbox asset", e);
        } finally {
            // Both streams are closed here on every path; close errors are ignored because the
            // result is already decided.
            if (null != toDevice) {
                try {
                    toDevice.close();
                } catch (IOException e) {
                    // ok
                }
            }
            if (null != fromAssets) {
                try {
                    fromAssets.close();
                } catch (IOException e) {
                    // ok
                }
            }
        }
        return copy;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean rv = false;
        InputStream fromAssets;
        // Without the asset the task ends with false and no install is tried.
        try {
            Resources res = context.getResources();
            fromAssets = res.getAssets().open(DROPBOX_ASSET_NAME);
        } catch (Exception e) {
            LOGGER.debug("Dropbox asset not found");
            return false;
        }
        File asset = copyAndVerify(fromAssets);
        if (null == asset) {
            return false;
        }
        // The verifier is suspended for the Dropbox package before starting; the observer resumes
        // it after the install reports, and the else branch resumes it if the install never
        // starts.
        RestoreDispatcher.suspendVerifier(context, "com.dropbox.android");
        ApkInstaller installer = new ApkInstaller(context);
        // True here only means the install was started; the final outcome arrives later through
        // InstallObserver.
        if (installer.installFromFilename(asset.toString(), new InstallObserver())) {
            rv = true;
        } else {
            RestoreDispatcher.resumeVerifier(context);
        }
        return rv;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // A false result is delivered at once; a true one is delivered by the install observer.
        if (!result) {
            super.onPostExecute(false);
        }
    }
}
