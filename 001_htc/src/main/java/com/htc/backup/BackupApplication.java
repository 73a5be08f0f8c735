/*
 * Initialises the BI logger once per process at application start, with log version 1 and the
 * default user agreement flag.
 */
package com.htc.backup;

import android.app.Application;

import com.htc.BiLogClient.BiLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupApplication extends Application {
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupApplication.class);

	@Override
	public void onCreate() {
		super.onCreate();
		BiLogger.init(this, 1);
		LOGGER.info("BI init");

	}

}
