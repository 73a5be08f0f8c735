/*
 * Common root for config and authorization events, narrowing the BaseModelEvent source to a
 * CoreConfigModel.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;
import com.htc.cs.util.model.event.BaseModelEvent;

public abstract class CoreBaseEvent extends BaseModelEvent {	
	public CoreBaseEvent(CoreConfigModel source) {
		super(source);
	}
}
