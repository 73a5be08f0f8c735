package com.htc.cs.env;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets version information regarding the client application/module.
 * 
 * @hide
 */
public class Version {

	/**
	 * The package name of the library.
	 */
	public static final String PACKAGE_NAME = "com.htc.cs.lib";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Version.class);

	private static Version sInstance = null;
	
	/**
	 * Resolved once in the constructor. If com.htc.cs.lib.BuildInfo cannot be found or loaded,
	 * this holds the anonymous placeholder.
	 */
	private IBuildInfo csLibBuildInfo;

	/**
	 * Creates the client library specialized instance of this class.
	 * 
	 * @param context
	 *            the client's context
	 */
	private Version(Context context) {
		// Cache all useful information in member variables
		csLibBuildInfo = BuildInfoFinder.getBuildInfo(context, PACKAGE_NAME);
	}
	
	public static Version get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized(Version.class) { 
			if (sInstance == null) {
				// Uses the application context, so the cached lookup does not depend on the
				// caller's lifecycle.
				sInstance = new Version(context.getApplicationContext());
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	
	public String getUserAgentString() {
		// A fixed string that is not derived from csLibBuildInfo.
		return "cs-lib-hms/1.1.1.2 (hotfix in-package)";
	}
}
