/*
 * Holds one restorable backup entry shown in the restore picker: its display text, backup time,
 * storage type and hint, size, source device fields and selection state. The full constructor
 * derives the secondary text as a relative time string, and it appends a current-device label when
 * hiddenText matches the device serial. Parcel reading and writing must keep the same field order.
 * Equality and hashing look only at cloudSA and saType, ignoring case, which the adapter uses to
 * group rows by storage, while compareTo orders entries by backup time.
 */
package com.htc.backup.oobe;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.htc.cs.backup.connect.StorageFactory.StorageSolution;

import java.util.Date;
import java.util.Locale;

public class RestoreItem implements Parcelable, Comparable<RestoreItem>
{
    public static final Parcelable.Creator<RestoreItem> CREATOR = new RestoreItemCreator();
    public static final int BAD = -1;
    public static final int GOOD = 1;
    public static final int UNKOWN = 0;
    private Date backupTime;
    private String primaryText;
    /**
     * Starts as "" rather than null because the adapter calls isEmpty on it; it stays "" when no
     * usable backup time is given.
     */
    private String secondaryText = "";
    private String hiddenText;
    /**
     * Kept as a byte so it maps straight onto Parcel.writeByte; the adapter treats exactly 1 as
     * selected and any other value as unselected.
     */
    private byte isButtonSelected = 0;
    private String saType;
    private String saHint;
    private long backupSize = 0;
    private int checked = 0;
    private String cloudSA;
    private int manifestVersion = 0;
    private String deviceMN = "";

    public RestoreItem(String primaryText, Date backupTime, String hiddenText, String saType, long backupSize, String cloudSA, int manifestVersion, Context context, String mn)
    {
        this.hiddenText = hiddenText;
        this.primaryText = primaryText;
        this.backupTime = backupTime;
        this.cloudSA = cloudSA;
        this.manifestVersion = manifestVersion;
        // A time of 0 ms since the epoch is treated like a missing time, so no time string is
        // built.
        if (backupTime != null && backupTime.getTime() != 0)
        {
            secondaryText = makeTimeString(context, backupTime);
        }
        // This check reads hiddenText, so the assignment of hiddenText above must stay before it.
        if (isFromThisPhone())
        {
            this.primaryText += " " + context.getString(R.string.current_device);
        }
        this.saType = saType;
        this.backupSize = backupSize;
        this.deviceMN = mn;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored on the other. The secondary text is restored as stored and is not recomputed from
     * the time.
     */
    public RestoreItem(Parcel in)
    {
        this.primaryText = in.readString();
        this.secondaryText = in.readString();
        this.isButtonSelected = in.readByte();
        this.hiddenText = in.readString();
        this.saType = in.readString();
        this.saHint = in.readString();
        this.backupSize = in.readLong();
        this.cloudSA = in.readString();
        this.backupTime = new Date(in.readLong());
        this.manifestVersion = in.readInt();
        this.deviceMN = in.readString();
        this.checked = in.readInt();
    }

    @Override
    public int compareTo(RestoreItem another)
    {
        // Ascending by backup time, so older entries sort first.
        return this.backupTime.compareTo(another.backupTime);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        RestoreItem other = (RestoreItem) obj;
        // Only cloudSA and saType decide equality, case-insensitively. Two backups from the same
        // account and type at different times are therefore equal, e.g. cloudSA "Abc" vs "abc"
        // with the same saType.
        if (cloudSA == null)
        {
            if (other.cloudSA != null)
            {
                return false;
            }
        }
        else if (!cloudSA.equalsIgnoreCase(other.cloudSA))
        {
            return false;
        }
        if (saType == null)
        {
            if (other.saType != null)
            {
                return false;
            }
        }
        else if (!saType.equalsIgnoreCase(other.saType))
        {
            return false;
        }
        return true;
    }

    public long getBackupSize()
    {
        return backupSize;
    }

    public Date getBackupTime()
    {
        return backupTime;
    }

    public int getChecked()
    {
        return checked;
    }

    public String getCloudSA()
    {
        return cloudSA;
    }

    public String getDeviceMN()
    {
        return deviceMN;
    }

    public String getHiddenText()
    {
        return hiddenText;
    }

    public int getManifestVersion()
    {
        return manifestVersion;
    }

    public String getPrimaryText()
    {
        return primaryText;
    }

    public String getSAHint()
    {
        return saHint;
    }

    public String getSaType()
    {
        return saType;
    }

    public String getSecondaryText()
    {
        return secondaryText;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The values are lowercased with Locale.ROOT before hashing, so "Abc" and "abc" hash
        // alike, keeping hashCode consistent with equals.
        result = prime * result + ((cloudSA == null) ? 0 : cloudSA.toLowerCase(Locale.ROOT).hashCode());
        result = prime * result + ((saType == null) ? 0 : saType.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

    public byte isButtonSelected()
    {
        return isButtonSelected;
    }

    public boolean isFromThisPhone()
    {
        // A null hiddenText yields false, since the serial string is the receiver.
        return android.os.Build.SERIAL.equals(hiddenText);
    }

    private String makeTimeString(Context context, Date date)
    {
        long then = date.getTime();
        long now = System.currentTimeMillis();
        if (then > now)
        {
            // A future time is pulled back to 60000 ms before now, so the relative string reads as
            // just past rather than as a future time.
            then = now - (1000 * 60); // 1 minute before now means just now if it is future date
        }
        long minResolution = DateUtils.SECOND_IN_MILLIS;
        // 52 weeks is the transition point: a backup older than that is shown as an absolute date
        // instead of a relative one.
        long maxResolution = DateUtils.WEEK_IN_MILLIS * 52; // 1 yr

        CharSequence dateTimeString = DateUtils.getRelativeDateTimeString(context, then, minResolution, maxResolution, DateUtils.FORMAT_ABBREV_RELATIVE);
        return dateTimeString.toString();
    }

    public void setBackupSize(long backupSize)
    {
        this.backupSize = backupSize;
    }

    public void setButtonSelected(byte selected)
    {
        this.isButtonSelected = selected;
    }

    public void setChecked(int checked)
    {
        this.checked = checked;
    }

    public void setSAHint(String hint)
    {
        this.saHint = hint;
    }

    /**
     * Changing saType changes equals and hashCode, so do not call this while the item sits in a
     * hash-based collection.
     */
    public void setSaTypeUnknown()
    {
        this.saType = StorageSolution.UNKNOWN.name;
    }

    public void setSecondaryText(String text)
    {
        // The adapter calls isEmpty on this value, so pass "" rather than null to hide the line.
        this.secondaryText = text;
    }

    @Override
    public String toString()
    {
        return "RestoreItem [primaryText=" + primaryText + ", secondaryText=" + secondaryText
                + ", isButtonSelected=" + isButtonSelected + ", hiddenText=" + hiddenText
                + ", backupTime=" + backupTime + ", saType=" + saType + ", saHint=" + saHint
                + ", backupSize=" + backupSize + ", cloudSA=" + cloudSA + ", checked=" + checked
                + ", manifestVersion=" + manifestVersion + ", deviceMN=" + deviceMN + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(primaryText);
        dest.writeString(secondaryText);
        dest.writeByte(this.isButtonSelected);
        dest.writeString(hiddenText);
        dest.writeString(saType);
        dest.writeString(saHint);
        dest.writeLong(backupSize);
        dest.writeString(cloudSA);
        // backupTime must be non-null here; it is written as epoch milliseconds and rebuilt as a
        // Date on read.
        dest.writeLong(backupTime.getTime());
        dest.writeInt(manifestVersion);
        dest.writeString(deviceMN);
        dest.writeInt(checked);
    }
}
