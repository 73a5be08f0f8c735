/*
 * Signals removal of a config binding, carrying only the source Model.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;

public class DataBindingConfigRemoveEvent extends DataBindingBaseEvent {
	public DataBindingConfigRemoveEvent(Model source) {
		super(source);
	}
}
