/*
 * Carries one restore progress event: an app or setting identifier, a display name, and a status
 * that RestoreProgressAdapter reads. Identity rests on the identifier alone, so two events for the
 * same identifier are equal whatever their status or display name. Parcel order is identifier,
 * status, display name.
 */
package com.htc.backup.oobe;

import android.os.Parcel;
import android.os.Parcelable;

public class RestoreProgressEventItem implements Parcelable
{
    String app_or_setting_name;
    String display_name;
    int status; // 0 processing, 1 succeed, -1 failed

    /**
     * Must read in the same order that writeToParcel writes.
     */
    public RestoreProgressEventItem(Parcel in)
    {
        this.app_or_setting_name = in.readString();
        this.status = in.readInt();
        this.display_name = in.readString();
    }

    /**
     * The display name stays null until setDisplay_name is called.
     */
    public RestoreProgressEventItem(String packageName, int status)
    {
        this.app_or_setting_name = packageName;
        this.status = status;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        RestoreProgressEventItem item = (RestoreProgressEventItem) o;
        if (this.app_or_setting_name.equals(item.getApp_or_setting_name()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String getApp_or_setting_name()
    {
        return app_or_setting_name;
    }

    public String getDisplay_name()
    {
        return display_name;
    }

    public int getStatus()
    {
        return status;
    }

    @Override
    public int hashCode()
    {
        // Matches equals by hashing only the identifier, which must be non-null.
        return this.app_or_setting_name.hashCode();
    }

    public void setApp_or_setting_name(String app_or_setting_name)
    {
        this.app_or_setting_name = app_or_setting_name;
    }

    public void setDisplay_name(String display_name)
    {
        this.display_name = display_name;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.app_or_setting_name);
        dest.writeInt(this.status);
        dest.writeString(this.display_name);
    }

    public final static Parcelable.Creator<RestoreProgressEventItem> CREATOR = new RestoreProgressEventItemCreator();
}
