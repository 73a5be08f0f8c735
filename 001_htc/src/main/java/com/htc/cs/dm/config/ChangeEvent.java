package com.htc.cs.dm.config;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an abstract change event.
 */
@SuppressLint("ParcelCreator")
public abstract class ChangeEvent implements Parcelable {

    /**
     * Actions travel through a Parcel as ordinals. Reordering or inserting constants changes the
     * meaning of every parcel written with the old order.
     */
    public static enum Action {
        ADD, REMOVE, UPDATE
    }

    public String appID;
    public Action action;
    public String configID;

    /**
     * Fields are read in exactly the order writeToParcel writes them. Subclass constructors read
     * their own fields after this.
     */
    public ChangeEvent(Parcel in) {
        appID = in.readString();
        // An ordinal outside 0..2 throws ArrayIndexOutOfBoundsException.
        action = ChangeEvent.Action.values()[in.readInt()];
        configID = in.readString();
    }

    protected ChangeEvent(String appID, ChangeEvent.Action action, String configID) {
        this.appID = appID;
        this.action = action;
        this.configID = configID;
    }

    /**
     * Retrieves the broadcast intent associated with this type of change event.
     * @return the broadcast action
     */
    public abstract String getBroadcastAction();

    /** We do not support parcelable files. */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @SuppressLint("DefaultLocale") @Override
    public String toString() {
        return String.format(
                "<%s appID=[%s], action=[%s], configID=[%s]>",
                this.getClass().getSimpleName(),
                appID,
                action,
                configID
                );
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appID);
        // action must be non-null here. appID and configID may be null.
        dest.writeInt(action.ordinal());
        dest.writeString(configID);
    }
}
