/*
 * Abstract root of all authorization events; it only ties each event to a CoreConfigModel source.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

public abstract class CoreAuthorizationBaseEvent extends CoreBaseEvent {
	public CoreAuthorizationBaseEvent(CoreConfigModel source) {
		super(source);
	}
}
