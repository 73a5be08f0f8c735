package com.htc.cs.dm.session;

import android.net.Uri;

/**
 * Describes the service actions, content URIs and target package of a client session.
 * 
 * @hide
 */
public interface ClientSession {

	/**
	 * Returns the intent action to use to bind to the config service.
	 * 
	 * @return
	 *  The action.
	 */
	public String getBindConfigServiceAction();

	/**
	 * Returns the content collection root URI for the config's content.
	 * 
	 * @return
	 *  The URI.
	 */
	public Uri getConfigContentUri();

	/**
	 * Returns the intent action to use to bind to the test service.
	 * 
	 * @return
	 *  The action.
	 */
	public String getBindTestServiceAction();

	/**
	 * Returns the target package name that receives intents sent by this client.
	 * 
	 * @return
	 *  The name.
	 */
	public String getTargetPackageName();

	/**
	 * Returns the content collection root URI for the DMApp's content.
	 * 
	 * @return
	 *  The URI.
	 */
	public Uri getDMAppContentUri();
}
