package com.htc.cs.env;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class provides information about the running application.
 * @hide
 */
public class AppEnv {
	private static final Logger LOGGER = LoggerFactory.getLogger(AppEnv.class);

	private static AppEnv sInstance = null;

	private Context context;

	private AppEnv(Context context) {
		this.context = context;
	}

	public static AppEnv get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (AppEnv.class) {
			if (sInstance == null) {
				// Keeps the application context rather than the caller's, so the singleton does
				// not hold on to a shorter-lived context.
				sInstance = new AppEnv(context.getApplicationContext());
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}

	/**
	 * @return the version name of this application's package, or null if the package manager does
	 *         not know it.
	 */
	public String getAppVersion() {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LOGGER.error("Couldn't find my package: {}", context.getPackageName());
			return null;
		}
	}
}
