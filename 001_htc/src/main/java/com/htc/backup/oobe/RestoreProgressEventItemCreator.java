/*
 * Serves as RestoreProgressEventItem.CREATOR, letting Android rebuild events from a Parcel through
 * the Parcel constructor and allocate arrays of them.
 */
package com.htc.backup.oobe;

import android.os.Parcel;
import android.os.Parcelable;

final class RestoreProgressEventItemCreator implements
        Parcelable.Creator<RestoreProgressEventItem>
{
    public RestoreProgressEventItem createFromParcel(final Parcel in)
    {
        return new RestoreProgressEventItem(in);
    }

    public RestoreProgressEventItem[] newArray(final int size)
    {
        return new RestoreProgressEventItem[size];
    }
}
