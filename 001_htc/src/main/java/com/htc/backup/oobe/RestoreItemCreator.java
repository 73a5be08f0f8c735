/*
 * Rebuilds RestoreItem objects from a Parcel for RestoreItem.CREATOR, and allocates typed arrays
 * of them.
 */
package com.htc.backup.oobe;

import android.os.Parcel;
import android.os.Parcelable;

final class RestoreItemCreator implements Parcelable.Creator<RestoreItem>
{
    public RestoreItem createFromParcel(final Parcel in)
    {
        return new RestoreItem(in);
    }

    public RestoreItem[] newArray(final int size)
    {
        return new RestoreItem[size];
    }
}
