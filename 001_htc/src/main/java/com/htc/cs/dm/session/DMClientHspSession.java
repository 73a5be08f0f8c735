/*
 * Supplies fixed bind actions, a target package and two content collection URIs for the
 * DM_CLIENT_HSP session type. Each getter returns a constant that is created once when the class
 * loads.
 */
package com.htc.cs.dm.session;

import android.net.Uri;

public class DMClientHspSession implements ClientSession {

	private static final String BIND_CONFIG_SERVICE_ACTION = "com.htc.cs.dm.test.hsp.intent.action.BIND_CONFIGV2_SERVICE";
	private static final String BIND_TEST_SERVICE_ACTION = "com.htc.cs.dm.test.hsp.intent.action.BIND_TESTV2_SERVICE";
	private static final String TARGET_PACKAGE_NAME = "com.htc.cs.dm.test.hsp";
	/**
	 * Both URIs use the same provider authority and differ only in the last path segment. The
	 * trailing slash marks each one as a collection root.
	 */
	private static final Uri CONFIG_CONTENT_COLLECTION_URI = Uri.parse("content://com.htc.cs.dm.test.hsp.provisioning/configs/");
	private static final Uri DMAPP_CONTENT_COLLECTION_URI = Uri.parse("content://com.htc.cs.dm.test.hsp.provisioning/apps/");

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
