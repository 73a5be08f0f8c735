/*
 * Common root for data-binding events; unlike CoreBaseEvent, it accepts any Model as its source.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.event.BaseModelEvent;

public abstract class DataBindingBaseEvent extends BaseModelEvent {	
	public DataBindingBaseEvent(Model source) {
		super(source);
	}
}
