/*
 * Supplies fixed bind actions, a target package and two content collection URIs for the DM_CLIENT
 * session type. Each getter returns a constant set once when the class loads.
 */
package com.htc.cs.dm.session;

import android.net.Uri;

public class DMClientSession implements ClientSession {

	private static final String BIND_CONFIG_SERVICE_ACTION = "com.htc.cs.dm.intent.action.BIND_CORE_SERVICE";
	private static final String BIND_TEST_SERVICE_ACTION = "com.htc.cs.dm.intent.action.BIND_TESTV2_SERVICE";
	private static final String TARGET_PACKAGE_NAME = "com.htc.cs.dm";
	/**
	 * This authority differs from the one in DMClientHspSession, so each session type reads from
	 * its own provider.
	 */
	private static final Uri CONFIG_CONTENT_COLLECTION_URI = Uri.parse("content://com.htc.cs.dm.provisioning/configs/");
	private static final Uri DMAPP_CONTENT_COLLECTION_URI = Uri.parse("content://com.htc.cs.dm.provisioning/apps/");

	@Override
	public String getBindConfigServiceAction() {
		return BIND_CONFIG_SERVICE_ACTION;
	}

	@Override
	public Uri getConfigContentUri() {
		return CONFIG_CONTENT_COLLECTION_URI;
	}

	@Override
	public String getBindTestServiceAction() {
		return BIND_TEST_SERVICE_ACTION;
	}

	@Override
	public String getTargetPackageName() {
		return TARGET_PACKAGE_NAME;
	}

	@Override
	public Uri getDMAppContentUri() {
		return DMAPP_CONTENT_COLLECTION_URI;
	}
}
