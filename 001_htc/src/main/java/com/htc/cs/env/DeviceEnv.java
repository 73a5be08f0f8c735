/*
 * Gathers device facts for callers through one shared instance. Most values are delegated to
 * DeviceVersionUtil. The serial comes from Build.SERIAL and the device ID from TelephonyManager.
 * getHandsetDeviceId combines those two into an MD5-based UUID, so it gives the same result for
 * the same serial and device ID. getRomVersion trims the ROM string down to its leading numeric
 * part.
 */
package com.htc.cs.env;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.htc.cs.util.DeviceVersionUtil;
import com.htc.cs.util.UUIDConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class provides information for device including cid, handset device id, version, ROM version, android version, device SN, device model id.
 * @hide
 */
public class DeviceEnv {
	private static final String ANDROID_API_LEVEL_OVERRIDE_KEY = "cs.android.apilevel";
	private static final String ANDROID_VERSION_OVERRIDE_KEY = "cs.android.version";
	private static final String BUILD_NUMBER_OVERRIDE_KEY = "cs.build.description";
	private static final String CID_OVERRIDE_KEY = "cs.cid";
	private static final String DEVICE_SN_OVERRIDE_KEY = "cs.device.sn";
	private static final String DEVICE_MID_OVERRIDE_KEY = "cs.device.mid";
	private static final String SENSE_VERSION_OVERRIDE_KEY = "cs.sense.version";

	private static final String BUILD_NUMBER_KEY = "ro.build.description";
	private static final String DEVICE_SN_KEY = "ro.serialno";
	private static final String DEVICE_MID_KEY = "ro.mid";
	private static final String ANDROID_VERSION_KEY = "ro.build.version.release";
	private static final String CID_KEY = "ro.cid";
	private static final String HTC_SENSE_VERSION_KEY = "Htc_Sense_Version";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceEnv.class);

	private static DeviceEnv sInstance = null;
	
	private Context context;

	private DeviceEnv(Context context) {
		this.context = context;
	}

	/**
	 * The first caller's application context is stored, so later calls get the same instance
	 * whatever context they pass. Keeping the application context, rather than the context passed
	 * in, avoids holding a short-lived component.
	 */
	public static DeviceEnv get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (DeviceEnv.class) {
			if (sInstance == null) {
				sInstance = new DeviceEnv(context.getApplicationContext());
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException if the utility returns a non-numeric string.
	 */
	public int getAndroidApiLevel() {
		String apiLevel = DeviceVersionUtil.getAndroidApiLevel();
		return Integer.parseInt(apiLevel);
	}

	public String getAndroidVersion() {
		return DeviceVersionUtil.getAndroidVersion();
	}

	public String getCID() {
		return DeviceVersionUtil.getCid();
	}

	/**
	 * Locale.toString gives forms such as "en_US", or only "en" when there is no country.
	 */
	public String getDefaultLocale() {
		Locale locale = Locale.getDefault();
		return locale.toString();
	}

	/**
	 * get unique ID for each Device (IMEI for GSM and MEID for CDMA phones).
	 *
	 * @return the device ID reported by the telephony service
	 */
	public String getDeviceId() {
		// TelephonyManager.getDeviceId needs the phone-state permission and can return null, for
		// example on devices without telephony.
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getDeviceId();
	}

	public String getDeviceModelId() {
		return DeviceVersionUtil.getModelId();
	}

	public String getDeviceSN() {
		// rule: "Build.SERIAL" is preferred, except when it is null or ""
		String serialNumber = Build.SERIAL;
		if (TextUtils.isEmpty(serialNumber)) {
			serialNumber = "<unknown>";
		}
		return serialNumber;
	}

	public UUID getHandsetDeviceId() {
		// With serial "ABC" and device ID "123", the buffer becomes "ABC.123.", because the third
		// slot is empty. A null device ID is formatted as the text "null".
		String buffer = String.format("%s.%s.%s", getDeviceSN(), getDeviceId(), "");
		MessageDigest cipher;
		try {
			cipher = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input could hash
			// differently under another default.
			cipher.update(buffer.getBytes());
			byte[] digest = cipher.digest();
			// MD5 yields 16 bytes, which are passed whole to UUIDConverter.
			return UUIDConverter.byteArrayToUUID(digest);
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so this branch is not reached in normal
			// use.
			throw new IllegalStateException("No cipher algorithm: requested algorithm=" + "MD5");
		}
	}

	public String getRomVersion() {
		String ROMVersion = DeviceVersionUtil.getRomVersion();
		StringBuffer fixedVersion = new StringBuffer();
		// Trimming first means leading whitespace does not stop the scan at the first character.
		ROMVersion = ROMVersion.trim();
		// Keep only the leading run of digits and dots
		for (int i = 0; i < ROMVersion.length(); i++) {
			char c = ROMVersion.charAt(i);
			if (c != '.' && !Character.isDigit(c)) {
				break;
			}
			fixedVersion.append(c);
		}
		return fixedVersion.toString();
	}

	public String getSenseVersion() {
		return DeviceVersionUtil.getSenseVersion();
	}
}
