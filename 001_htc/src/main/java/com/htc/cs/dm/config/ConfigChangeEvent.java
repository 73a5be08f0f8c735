package com.htc.cs.dm.config;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a configuration change event.
 */
public class ConfigChangeEvent extends ChangeEvent implements Parcelable {

    public String configJson;
    public String configHash;

    /**
     * The base fields come first, then the JSON, then the hash, matching writeToParcel below.
     */
    public ConfigChangeEvent(Parcel in) {
        super(in);

        configJson = in.readString();
        configHash = in.readString();
    }

    private ConfigChangeEvent(String appID, ChangeEvent.Action action, String configID, String configJson, String configHash) {
        super(appID, action, configID);

        this.configJson = configJson;
        this.configHash = configHash;
    }

    /**
     * Construct an "add" configuration event.
     * @param appID the application ID associated with this change event
     * @param configID the configuration identifier
     * @param configJson the configuration document encoded as a JSON file and any relevant metadata, may be null to indicate none
     * @param configHash the hash value associated with the config data, may be null
     * @return the change event
     */
    public static ConfigChangeEvent createAddEvent(String appID, String configID, String configJson, String configHash) {
        return new ConfigChangeEvent(appID, ChangeEvent.Action.ADD, configID, configJson, configHash);
    }

    /**
     * Construct a "remove" configuration event.
     * @param appID the application ID associated with this change event
     * @return the change event
     */
    public static ConfigChangeEvent createRemoveEvent(String appID) {
        // A remove event carries only the app ID. configID, the JSON and the hash all stay null.
        return new ConfigChangeEvent(appID, ChangeEvent.Action.REMOVE, null, null, null);
    }

    /**
     * Construct an "update" configuration event.
     * @param appID the application ID associated with this change event
     * @param configID the configuration identifier
     * @param configJson the configuration document encoded as a JSON file and any relevant metadata, may be null to indicate none
     * @param configHash the hash value associated with the config data, may be null
     * @return the change event
     */
    public static ConfigChangeEvent createUpdateEvent(String appID, String configID, String configJson, String configHash) {
        return new ConfigChangeEvent(appID, ChangeEvent.Action.UPDATE, configID, configJson, configHash);
    }

    /* (non-Javadoc)
     * @see com.htc.cs.dm.config.ChangeEvent#getBroadcastAction()
     */
    @Override
    public String getBroadcastAction() {
        // Receivers tell configuration events apart from authorization events by this broadcast
        // action.
        return ConfigManager.ACTION_CONFIG_CHANGE;
    }

    /**
     * The Parcelable machinery finds this field by its name, CREATOR. The abstract base declares
     * none, so this one is required.
     */
    public static final Parcelable.Creator<ConfigChangeEvent> CREATOR = new Parcelable.Creator<ConfigChangeEvent>() {
        @Override
        public ConfigChangeEvent createFromParcel(Parcel in) {
            return new ConfigChangeEvent(in);
        }

        @Override
        public ConfigChangeEvent[] newArray(int size) {
            return new ConfigChangeEvent[size];
        }
    };

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @SuppressLint("DefaultLocale") @Override
    public String toString() {
        // The hash is not part of this string.
        return String.format(
                "<%s appID=%s, action=%s, configID=%s, configJson=%s>",
                this.getClass().getSimpleName(),
                appID,
                action,
                configID,
                configJson
                );
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first. Any new field must be appended here and read at the same
        // position in the Parcel constructor.
        super.writeToParcel(dest, flags);

        dest.writeString(configJson);
        dest.writeString(configHash);
    }
}
