/*
 * Signals removal of an authorization binding; it carries only the source Model.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;

public class DataBindingAuthorizationRemoveEvent extends DataBindingBaseEvent {
	public DataBindingAuthorizationRemoveEvent(Model source) {
		super(source);
	}
}
