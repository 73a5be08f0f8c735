/*
 * Concrete authorization-added event that passes the config ID, integer code and JSON text
 * unchanged to its parent.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

public class CoreAuthorizationAddEvent extends CoreAuthorizationEvent {
	public CoreAuthorizationAddEvent(CoreConfigModel source, String configID, int authorizationCode, String authorizationDataJson) {
		super(source, configID, authorizationCode, authorizationDataJson);
	}
}
