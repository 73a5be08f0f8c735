/*
 * Holds one row of the cloud account list: a storage solution, an optional account name, and a
 * byte flag marking the row as chosen (1) or not (0). Items can be passed through a Parcel and are
 * ordered by solution and then by account name.
 */
package com.htc.backup.oobe;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.cs.backup.connect.StorageFactory.StorageSolution;

public class CloudListItem implements Parcelable, Comparable<CloudListItem>{
	public static final Parcelable.Creator<CloudListItem> CREATOR = new CloudListItem.Creator<CloudListItem>() {
		public CloudListItem createFromParcel(final Parcel source) {
			return new CloudListItem(source);
		}

		public CloudListItem[] newArray(final int size) {
			return new CloudListItem[size];
		}
	};
	
	/**
	 * Both constructors replace this empty string; null marks a row for a solution that has no
	 * accounts.
	 */
	private String accountName ="";
	private StorageSolution storage;
	private byte buttonSelected =0; 

	
	@Override
	public int compareTo(CloudListItem another) {
	    int result;
	    // A null argument sorts after this item.
	    if(another==null){
	        result = -1;
	    }else{
	        result = storage.compareTo(another.storage);
	        if(result==0){
	            // items without an account name sort first
	            if(accountName == null || another.accountName == null){
	                // Null names sort first: comparing (GDRIVE, null) with (GDRIVE, "a") gives -1,
	                // and two null names compare equal.
	                result = accountName == another.accountName ? 0 : (accountName == null ? -1 : 1);
	            }else{
	                result = accountName.compareTo(another.accountName);
	            }
	        }
	    }
	    
        return result;
	}
	
	public CloudListItem(StorageSolution storage, String accountName, byte buttonSelected) {
		this.storage = storage;
		this.accountName = accountName;
		this.buttonSelected = buttonSelected;
	}
	
	 /**
	  * Reads the fields in the order writeToParcel writes them: solution name, account name, flag.
	  * The name must be a valid StorageSolution constant, or valueOf throws.
	  */
	 public CloudListItem(Parcel in) {
		String name = in.readString();
        storage = StorageSolution.valueOf(name);
        accountName = in.readString();
        buttonSelected = in.readByte();
    }
	
	@Override
	public int describeContents() {
		
		return 0;
	}
	
	public String getAccountName() {
		return accountName;
	}
	
	public StorageSolution getStorage() {
		return storage;
	}
	
	public byte isButtonSelected() {
		return buttonSelected;
	}
	public void setButtonSelected(byte buttonSelected) {
		this.buttonSelected = buttonSelected;
	}

	@Override
	public String toString() {
		return "CloudListItem [storage=" + storage + ", accountName="
				+ accountName +  "]";
	}

	@Override
    public void writeToParcel(Parcel out, int flags) {
        // storage must be non-null here. name() gives the constant name that the Parcel
        // constructor turns back into the enum with valueOf.
        out.writeString(storage.name());
        out.writeString(accountName);
        out.writeByte(buttonSelected);
    }
}
