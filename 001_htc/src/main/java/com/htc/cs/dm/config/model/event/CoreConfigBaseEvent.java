/*
 * Abstract parent of the config events that carry data; it adds nothing beyond the CoreConfigModel
 * source.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

public abstract class CoreConfigBaseEvent extends CoreBaseEvent {
	public CoreConfigBaseEvent(CoreConfigModel source) {
		super(source);
	}
}
