/*
 * Gets a Google OAuth token for one account on a background thread, saves it with the account name
 * into the Drive backup storage, and tests the connection before returning it. The Activity passed
 * in provides the application context used for the token and storage calls, and it launches
 * Google's consent screen when the token request fails in a way the user can resolve. The Object
 * result is the token string on success, "CURRENTLY_AUTHORIZING" while consent is pending,
 * "TRY_AUTHORIZATION_AGAIN" after a failed connection test, or null on any other auth or I/O
 * error.
 */
package com.htc.backup.oobe;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.htc.cs.backup.connect.GDriveStorage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.htcjavaflag.HtcBuildFlag;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDriveTokenTask extends ReattachableAsyncTask<Void, Void, Object> {

    /**
     * Scope string given to GoogleAuthUtil.getToken: the "oauth2:" prefix followed by
     * space-separated scopes requests one access token that covers all of them, so editing this
     * list changes what the user is asked to grant.
     */
    public static final String HTC_PLUS_PRIVILEGES = "oauth2: https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/plus.stream.read https://www.googleapis.com/auth/plus.stream.write https://www.googleapis.com/auth/plus.circles.read https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/drive.appdata";

    private String accountName;
    /**
     * Volatile so that the values set in the constructor are visible to the thread that runs
     * doInBackground.
     */
    private volatile Context context;
    private volatile Activity activity;
    private final static Logger LOGGER = LoggerFactory.getLogger(GDriveTokenTask.class);

    /**
     * Request code attached to the consent intent, so the activity can tell this result apart from
     * others when it comes back.
     */
    private static final int TO_GET_TOKEN = 91;

    public GDriveTokenTask(Activity activity, String account, Callback<Object> callback) {
        super(callback);
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.accountName = account;
    }

    @Override
    protected Object doInBackground(Void... params) {
        if (HtcBuildFlag.Htc_DEBUG_flag) {
            LOGGER.debug("Using activity {} for {} ", activity.getComponentName().getClassName(), accountName);
        }
        // Fetch a token using the account name and account data
        String token = null;
        try {
            // This call can block on network and account services, which is why it runs here and
            // not on the caller's thread.
            token = GoogleAuthUtil.getToken(context, accountName, HTC_PLUS_PRIVILEGES);
            if (HtcBuildFlag.Htc_DEBUG_flag) {
                LOGGER.debug("Token obtained");
            }
        } catch (UserRecoverableAuthException e) {
            LOGGER.info("Recoverable error  {}", e.getMessage());
            // The exception carries the intent Google wants shown; the task returns a marker
            // instead of null so the caller waits for the user rather than treating this as a
            // failure.
            activity.startActivityForResult(e.getIntent(), TO_GET_TOKEN);
            return "CURRENTLY_AUTHORIZING";
        } catch (GoogleAuthException e) {
            LOGGER.error("GoogleAuthException  {}", e.getMessage());
            return null;
        } catch (IOException e) {
            LOGGER.error("IOException  {}", e);
            return null;
        }
        // save information
        GDriveStorage gds = (GDriveStorage) StorageFactory.getStorage(context, true);
        // The key array holds the token first and the account name second, and it is stored before
        // initialize is called.
        gds.storeKeys(new String[] { token, accountName });
        gds.initialize(context, true);

        try {
            LOGGER.debug("testing account");
            gds.testConnection();
        } catch (GoogleJsonResponseException gjoe) {
            LOGGER.warn("error during test   {} ", gjoe.getMessage());
            // A 401 means the token was rejected, so drop it from the cache before asking again.
            if (gjoe.getStatusCode() == 401) {
                GoogleAuthUtil.invalidateToken(context, token);
            }
            // Any JSON error status ends here, not only 401; only a 401 also clears the cached
            // token.
            return "TRY_AUTHORIZATION_AGAIN";
        } catch (IOException ioe) {
            // Other I/O errors are logged only, and execution falls through to return the token.
            LOGGER.warn("unacounted for exception during test {} ", ioe.getMessage());
        }

        // The account name is cleared only on this path, after the token has been stored.
        accountName = null;
        return token;
    }
}
