/*
 * Describes an authorization that was replaced by another. The parent holds the new config ID,
 * code and JSON, and this class keeps the old three values alongside them so listeners can compare
 * both sides.
 */
package com.htc.cs.dm.config.model.event;

import android.annotation.SuppressLint;

import com.htc.cs.dm.config.model.CoreConfigModel;

public class CoreAuthorizationChangeEvent extends CoreAuthorizationEvent {
	private String oldConfigID;
	private int oldAuthorizationCode;
	private String oldAuthorizationDataJson;

	public CoreAuthorizationChangeEvent(CoreConfigModel source,
			String oldConfigID, int oldAuthorizationCode, String oldAuthorizationDataJson,
			String newConfigID, int newAuthorizationCode, String newAuthorizationDataJson) {
		// The new values go to the parent, so the inherited getConfigID, getAuthorizationCode and
		// getAuthorizationDataJson return the replacement, not the old state.
		super(source, newConfigID, newAuthorizationCode, newAuthorizationDataJson);
		this.oldConfigID = oldConfigID;
		this.oldAuthorizationCode = oldAuthorizationCode;
		this.oldAuthorizationDataJson = oldAuthorizationDataJson;
	}
	
	public int getOldAuthorizationCode() {
		return oldAuthorizationCode;
	}
	
	public String getOldAuthorizationDataJson() {
		return oldAuthorizationDataJson;
	}
	
	public String getOldConfigID() {
		return oldConfigID;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// Prints each pair as old->new, for example configID=a->b, authCode=1->2.
		return String.format("<%s: source=%s, configID=%s->%s, authCode=%d->%d, authJson=%s->%s>",
				getClass().getSimpleName(),
				source,
				oldConfigID,
				configID,
				oldAuthorizationCode,
				authorizationCode,
				oldAuthorizationDataJson,
				authorizationDataJson);
	}
}
