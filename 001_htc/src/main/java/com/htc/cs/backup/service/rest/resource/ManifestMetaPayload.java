/*
 * Holds one device's backup metadata: serial and model strings, device name, cloud storage account
 * fields, last update time and backup size. Jackson maps each field to the JSON key in its
 * annotation and skips unknown keys. The object crosses Android process boundaries through
 * writeToParcel and CREATOR, which must handle the fields in the same order. Callers fill it
 * through setters or deserialization and read it through getters.
 */
package com.htc.cs.backup.service.rest.resource;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * POJO to hold a deviceSN, the cloud storage account and related device and backup metadata.
 * <br>No constructor is defined, thus the default constructor will be assumed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManifestMetaPayload implements Parcelable {
	/**
	 * JSON key for backupSize; unlike the other keys it is private and has no static accessor.
	 */
	private static final String BACKUP_SIZE = "settingsSize";
	public static final String CLOUD_STORAGE_ACCOUNT = "cloudSA";
	public static final String CLOUD_STORAGE_ACCOUNT_HINT = "cloudSAHint";
	public static final String CLOUD_STORAGE_ACCOUNT_TYPE = "cloudSAType";
	public static final String DEVICEMN = "deviceMN";
	public static final String DEVICESN = "deviceSN";
	public static final String DEVICE_NAME = "deviceName";
	public static final String LAST_UPDATE_TIME = "lastUpdateTime";

	/**
	 * These static getters return key names, not the values held by an instance.
	 */
	public static String getCloudStorageAccount() {
		return CLOUD_STORAGE_ACCOUNT;
	}
	
	public static String getCloudStorageAccountHint() {
		return CLOUD_STORAGE_ACCOUNT_HINT;
	}
	
	public static String getCloudStorageAccountType() {
		return CLOUD_STORAGE_ACCOUNT_TYPE;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, with backupSize as a long
	 * between deviceName and cloudSAType; reordering either side shifts every later read onto the
	 * wrong value.
	 */
	public static final Parcelable.Creator<ManifestMetaPayload> CREATOR = new Parcelable.Creator<ManifestMetaPayload>() {
		@Override 
		public ManifestMetaPayload createFromParcel(Parcel in) { 
			ManifestMetaPayload newMeta = new ManifestMetaPayload();
			newMeta.deviceSN = in.readString();
			newMeta.deviceMN = in.readString();
			newMeta.lastUpdateTime = in.readString();
			newMeta.cloudSA = in.readString();
			newMeta.deviceName = in.readString();
			newMeta.backupSize = in.readLong();
			newMeta.cloudSAType = in.readString();	
			newMeta.cloudSAHint = in.readString();
			return newMeta;
		}

		@Override
		public ManifestMetaPayload[] newArray(int size) {
			return new ManifestMetaPayload[size];  
		}  
	};

	@JsonProperty(CLOUD_STORAGE_ACCOUNT)
	String cloudSA;

	@JsonProperty(DEVICESN)
	String deviceSN;

	@JsonProperty(LAST_UPDATE_TIME)
	String lastUpdateTime;

	@JsonProperty(DEVICEMN)
	String deviceMN;

	/**
	 * Uses the literal key, which matches DEVICE_NAME.
	 */
	@JsonProperty("deviceName")
	String deviceName;

	@JsonProperty(CLOUD_STORAGE_ACCOUNT_TYPE)
	String cloudSAType;

	@JsonProperty(CLOUD_STORAGE_ACCOUNT_HINT)
	String cloudSAHint;
	
	/**
	 * A primitive long, so JSON without settingsSize leaves it at 0 rather than null.
	 */
	@JsonProperty(BACKUP_SIZE)
	long backupSize;

	public long getBackupSize() {
		return backupSize;
	}

	public String getCloudSA() {
		return cloudSA;
	}

	public String getCloudSAHint() {
		return cloudSAHint;
	}

	public String getCloudSAType() {
		return cloudSAType;
	}

	public String getDeviceMN() {
		return deviceMN;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceSN() {
		return deviceSN;
	}

	/**
	 * The literal text "null" is reported as a real null; any other value, including an empty
	 * string, is returned unchanged.
	 */
	public String getLastUpdateTime() {
		if ("null".equals(lastUpdateTime))
			return null;
		return lastUpdateTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setBackupSize(long backupSize) {
		this.backupSize = backupSize;
	}

	public void setCloudSA(String cloudSA) {
		this.cloudSA = cloudSA;
	}
	
	public void setCloudSAHint(String cloudSAHint) {
		this.cloudSAHint = cloudSAHint;
	}

	public void setCloudSAType(String cloudSAType) {
		this.cloudSAType = cloudSAType;
	}

	public void setDeviceMN(String deviceMN) {
		this.deviceMN = deviceMN;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceSN(String deviceSN) {
		this.deviceSN = deviceSN;
	}

	/**
	 * Stores the value unchanged, so the text "null" is kept and only mapped to null by the
	 * getter.
	 */
	public void setLastUpdateTime(String dateTime) {
		lastUpdateTime = dateTime;
	}

	@Override
	public String toString() {
		// Prints the raw lastUpdateTime, so the text "null" appears here even though the getter
		// returns null.
		return "ManifestMetaPayload [cloudSA=" + cloudSA + ", deviceSN="
				+ deviceSN + ", lastUpdateTime=" + lastUpdateTime
				+ ", deviceMN=" + deviceMN + ", deviceName=" + deviceName
				+ ", cloudSAType=" + cloudSAType + ", cloudSAHint="
				+ cloudSAHint + ", backupSize=" + backupSize + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceSN);
		dest.writeString(deviceMN);		
		dest.writeString(lastUpdateTime); 
		dest.writeString(cloudSA);
		dest.writeString(deviceName);
		// Written with writeLong to match readLong in CREATOR; the strings around it may be null.
		dest.writeLong(backupSize);
		dest.writeString(cloudSAType);
		dest.writeString(cloudSAHint);
	}

}
