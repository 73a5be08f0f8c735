/*
 * Signals a config removal; it carries only the CoreConfigModel source.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

public class CoreConfigRemoveEvent extends CoreBaseEvent {
	public CoreConfigRemoveEvent(CoreConfigModel source) {
		super(source);
	}
}
