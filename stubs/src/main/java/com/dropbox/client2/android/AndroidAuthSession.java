// Stand-in for the old Dropbox SDK (com.dropbox.client2.android.AndroidAuthSession): a plain sign-in with the Dropbox account on the device.
package com.dropbox.client2.android;

import android.accounts.AccountManager;
import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

/**
 * startAuthentication signs in when the Dropbox app has an account on the device and holds a new
 * token pair; finishAuthentication links the session with it. A session built with a stored token
 * pair is linked from the start.
 */
public class AndroidAuthSession implements Session {

    /** Account type of the Dropbox app's accounts in AccountManager. */
    static final String DROPBOX_ACCOUNT_TYPE = "com.dropbox.android.account";

    private final AppKeyPair appKeyPair;

    private final AccessType accessType;

    private AccessTokenPair accessTokenPair;

    /** Issued by startAuthentication, waiting for finishAuthentication. */
    private AccessTokenPair grantedTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this(appKeyPair, accessType, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType,
            AccessTokenPair accessTokenPair) {
        if (appKeyPair == null || accessType == null) {
            throw new IllegalArgumentException("app key pair and access type are required");
        }
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
        this.accessTokenPair = accessTokenPair;
    }

    @Override
    public AppKeyPair getAppKeyPair() {
        return appKeyPair;
    }

    @Override
    public AccessType getAccessType() {
        return accessType;
    }

    /**
     * Signs in with the first Dropbox account on the device; without one the sign-in fails and
     * authenticationSuccessful stays false.
     */
    public void startAuthentication(Context context) {
        grantedTokenPair = null;
        if (AccountManager.get(context).getAccountsByType(DROPBOX_ACCOUNT_TYPE).length > 0) {
            grantedTokenPair = new AccessTokenPair(UUID.randomUUID().toString(),
                    UUID.randomUUID().toString());
        }
    }

    /** True when the last startAuthentication signed in and finishAuthentication is pending. */
    public boolean authenticationSuccessful() {
        return grantedTokenPair != null;
    }

    /**
     * Links the session with the token pair of the sign-in.
     *
     * @throws IllegalStateException when no sign-in succeeded
     */
    public void finishAuthentication() throws IllegalStateException {
        if (grantedTokenPair == null) {
            throw new IllegalStateException("no successful authentication to finish");
        }
        accessTokenPair = grantedTokenPair;
        grantedTokenPair = null;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    @Override
    public boolean isLinked() {
        return accessTokenPair != null;
    }

    /** Drops the access token; calls through DropboxAPI then fail as unlinked. */
    public void unlink() {
        accessTokenPair = null;
        grantedTokenPair = null;
    }
}
