/*
 * Holds the data shared by authorization add and change events: a config ID, an integer
 * authorization code and the authorization data as JSON text.
 */
package com.htc.cs.dm.config.model.event;

import android.annotation.SuppressLint;

import com.htc.cs.dm.config.model.CoreConfigModel;

public abstract class CoreAuthorizationEvent extends CoreAuthorizationBaseEvent {
	/**
	 * These fields are protected so that subclasses, such as the change event, can read them
	 * directly in their own toString.
	 */
	protected String configID;
	protected int authorizationCode;
	protected String authorizationDataJson;
	
	public CoreAuthorizationEvent(CoreConfigModel source, String configID, int authorizationCode, String authorizationDataJson) {
		super(source);
		this.configID = configID;
		this.authorizationCode = authorizationCode;
		this.authorizationDataJson = authorizationDataJson;
	}
	
	public int getAuthorizationCode() {
		return authorizationCode;
	}
	public String getAuthorizationDataJson() {
		return authorizationDataJson;
	}
	public String getConfigID() {
		return configID;
	}
	
	/**
	 * The lint suppression covers String.format using the default locale, so %d is rendered with
	 * that locale's digits.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("<%s: source=%s, configID=%s, authorizationCode=%d, authorizationDataJson=%s>",
				getClass().getSimpleName(),
				source,
				configID,
				authorizationCode,
				authorizationDataJson);
	}
}
