package com.htc.cs.dm.config;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an Authorization change event.
 */
public class AuthorizationChangeEvent extends ChangeEvent implements Parcelable {

    public int authorizationCode;
    public String authorizationDataJson;
    public String authorizationHash;

    /**
     * This is public so CREATOR can call it. It reads the base fields first, then the code, the
     * data JSON and the hash, mirroring writeToParcel exactly.
     */
    public AuthorizationChangeEvent(Parcel in) {
        super(in);

        authorizationCode = in.readInt();
        authorizationDataJson = in.readString();
        authorizationHash = in.readString();
    }

    private AuthorizationChangeEvent(String appID, ChangeEvent.Action action, String configID, int authorizationCode, String authorizationDataJson, String authorizationHash) {
        super(appID, action, configID);

        // authorizationCode is expected to be one of the ConfigManager.AuthorizationCode values:
        // 0, 1, or -1 when undefined.
        this.authorizationCode = authorizationCode;
        this.authorizationDataJson = authorizationDataJson;
        this.authorizationHash = authorizationHash;
    }

    /**
     * Construct an "add" authorization event.
     * @param appID the application ID associated with this change event
     * @param configID the configuration identifier
     * @param authorizationCode the authorization code as returned by {@link com.htc.cs.dm.config.ConfigManager} getAuthorization calls
     * @param authorizationDataJson describes an "authorization" configuration document and any relevant metadata, may be null to indicate none
     * @param authorizationHash the hash value associated with the authorization data, may be null
     * @return the change event
     */
    public static AuthorizationChangeEvent createAddEvent(String appID, String configID, int authorizationCode, String authorizationDataJson, String authorizationHash) {
        return new AuthorizationChangeEvent(appID, ChangeEvent.Action.ADD, configID, authorizationCode, authorizationDataJson, authorizationHash);
    }

    /**
     * Construct a "remove" authorization event.
     * @param appID the application ID associated with this change event
     * @return the change event
     */
    public static AuthorizationChangeEvent createRemoveEvent(String appID) {
        // A remove event carries only the app ID. configID, the data JSON and the hash are null,
        // and the code is UNDEFINED (-1).
        return new AuthorizationChangeEvent(appID, ChangeEvent.Action.REMOVE, null, ConfigManager.AuthorizationCode.UNDEFINED, null, null);
    }

    /**
     * Construct an "update" authorization event.
     * @param appID the application ID associated with this change event
     * @param configID the configuration identifier
     * @param authorizationCode the authorization code as returned by {@link com.htc.cs.dm.config.ConfigManager} getAuthorization calls
     * @param authorizationDataJson describes an "authorization" configuration document and any relevant metadata, may be null to indicate none
     * @param authorizationHash the hash value associated with the authorization data, may be null
     * @return the change event
     */
    public static AuthorizationChangeEvent createUpdateEvent(String appID, String configID, int authorizationCode, String authorizationDataJson, String authorizationHash) {
        return new AuthorizationChangeEvent(appID, ChangeEvent.Action.UPDATE, configID, authorizationCode, authorizationDataJson, authorizationHash);
    }

    /* (non-Javadoc)
     * @see com.htc.cs.dm.config.ChangeEvent#getBroadcastAction()
     */
    @Override
    public String getBroadcastAction() {
        // Receivers tell authorization events apart from configuration events by this broadcast
        // action.
        return ConfigManager.ACTION_AUTHORIZATION_CHANGE;
    }

    /**
     * Android looks up this field by the name CREATOR when unmarshalling. The abstract base class
     * has none, so each concrete event must declare its own.
     */
    public static final Parcelable.Creator<AuthorizationChangeEvent> CREATOR = new Parcelable.Creator<AuthorizationChangeEvent>() {
        @Override
        public AuthorizationChangeEvent createFromParcel(Parcel in) {
            return new AuthorizationChangeEvent(in);
        }

        @Override
        public AuthorizationChangeEvent[] newArray(int size) {
            return new AuthorizationChangeEvent[size];
        }
    };

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @SuppressLint("DefaultLocale") @Override
    public String toString() {
        // The hash is not part of this string.
        return String.format(
                "<%s appID=%s, action=%s, configID=%s, authorizationCode=%d, authorizationDataJson=%s>",
                this.getClass().getSimpleName(),
                appID,
                action,
                configID,
                authorizationCode,
                authorizationDataJson
                );
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must be written first, so that the Parcel constructor reads them back in
        // the same order.
        super.writeToParcel(dest, flags);

        dest.writeInt(authorizationCode);
        // writeString and readString round-trip null, so a null hash or data JSON arrives as null.
        dest.writeString(authorizationDataJson);
        dest.writeString(authorizationHash);
    }
}
