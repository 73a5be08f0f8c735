/*
 * Exposes a few device values as static helpers. Sense version and debug flag come from
 * DeviceVersionUtil, while each system property getter ignores its key.
 */
package com.htc.cs.env;

import com.htc.cs.util.DeviceVersionUtil;

/**
 * @hide
 */
public class HtcWrapper {
	/**
	 * Read once when the class loads, whereas isHtcDebugEnabled asks DeviceVersionUtil again on
	 * every call.
	 */
	public static final boolean SECURITY_DEBUG_BUILD = DeviceVersionUtil.getDebugFlag();
	
	public static String getSenseVersion() {
		return DeviceVersionUtil.getSenseVersion();
	}
	
	public static boolean isHtcDebugEnabled() {
		return DeviceVersionUtil.getDebugFlag();
	}
	
	// The system property getters below always return the given default.
	public static final String getSystemProperty(String key, String def) {
		return def;
	}

	public static final int getSystemPropertyAsInt(String key, int def) {
		return def;
	}

	public static final long getSystemPropertyAsLong(String key, long def) {
		return def;
	}

	public static final Boolean getSystemPropertyAsBoolean(String key, Boolean def) {
		return def;
	}
}
