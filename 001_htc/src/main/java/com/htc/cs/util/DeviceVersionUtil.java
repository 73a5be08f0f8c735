/*
 * Reads build and device properties from the platform's SystemProperties class and a vendor
 * build-flag class, both loaded by reflection, and returns them as a seven-slot string array. Each
 * getter calls getDeviceSpecArray afresh, so every call repeats all the lookups, and then picks
 * one slot: 0 model, 1 Android version, 2 Sense version, 3 ROM version, 4 SDK level, 5 CID, 6
 * debug flag.
 */
package com.htc.cs.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceVersionUtil {
	/**
	 * @return Android API Level: ie "4"
	 */
	public static String getAndroidApiLevel() {
		return getDeviceSpecArray()[4];
	}

	/**
	 * @return Android Version: ie "1.6"
	 */
	public static String getAndroidVersion() {
		return getDeviceSpecArray()[1];
	}

	/**
	 * @return CID: ie "HTC__001"
	 */
	public static String getCid() {
		return getDeviceSpecArray()[5];
	}

	/**
	 * @return Build debug flag: eg "false"
	 */
	public static Boolean getDebugFlag() {
		// Boolean.parseBoolean yields false for null, so a failed lookup reads as false rather
		// than throwing.
		return Boolean.parseBoolean(getDeviceSpecArray()[6]); 
	}

	/*
	 * Get Device Specification Array
	 */
	public static String[] getDeviceSpecArray() {
		// Slots are filled only after every lookup has run, so any of the caught exceptions below
		// leaves all seven entries null.
		String[] Value = new String[7];
		try {
			Class<?> c = DeviceVersionUtil.class.getClassLoader().loadClass("android.os.SystemProperties");
			// The static get(key, default) method returns the default text when the property is
			// unset; invoke ignores its receiver argument for static methods.
			Method m = c.getMethod("get", new Class[]{String.class, String.class});
			String ModelName = (String)m.invoke(c, new Object[]{"ro.mid", "** MODELID **"});
			String AndroidVersion = (String)m.invoke(c, new Object[]{"ro.build.version.release", "** ANDROIDVERSION **"});
			String ROMVersion = (String)m.invoke(c, new Object[]{"ro.build.description", "** ROMVERSION **"});
			// Keeps only the text before the first space of the build description.
			ROMVersion = ROMVersion.substring(0, ROMVersion.indexOf(" "));
			Class<?> c2 = DeviceVersionUtil.class.getClassLoader().loadClass("com.htc.htcjavaflag.HtcBuildFlag");
			Boolean HtcDebugFlag = (Boolean)c2.getDeclaredField("Htc_DEBUG_flag").get(c2);
			String SenseVersion = (String)m.invoke(c, new Object[]{"ro.build.sense.version", "** SENSEVERSION **"});
			String SDKVersion = (String)m.invoke(c, new Object[]{"ro.build.version.sdk", "** SDKVERSION **"});
			String CID = (String)m.invoke(c, new Object[]{"ro.cid", "** CID **"});
			Value[0] = ModelName;
			Value[1] = AndroidVersion;
			Value[2] = SenseVersion;
			Value[3] = ROMVersion;
			Value[4] = SDKVersion;
			Value[5] = CID;
			// Concatenation turns the Boolean into the text "true" or "false".
			Value[6] = HtcDebugFlag + "";
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return Value;
	}

	/**
	 * @return Model ID: ie "HTC Glacier"
	 */
	public static String getModelId() {
		return getDeviceSpecArray()[0];
	}

	/**
	 * @return ROM Version: ie "2.24.405.1"
	 */
	public static String getRomVersion() {
		return getDeviceSpecArray()[3];
	}

	/**
	 * @return Sense Version: ie "2"
	 */
	public static String getSenseVersion() {
		return getDeviceSpecArray()[2];
	}
}
