/*
 * Signals an authorization removal, carrying only the source model and no ID or data.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

public class CoreAuthorizationRemoveEvent extends CoreAuthorizationBaseEvent {
	public CoreAuthorizationRemoveEvent(CoreConfigModel source) {
		super(source);
	}
}
