/*
 * Signals an added config given as a typed binding object of type T instead of JSON, along with
 * its config ID.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;

public class DataBindingConfigAddEvent<T> extends DataBindingBaseEvent {
	protected String configID;
	protected T configBinding;
	
	public DataBindingConfigAddEvent(Model source, String configID, T configBinding) {
		super(source);
		this.configID = configID;
		this.configBinding = configBinding;
	}
	
	public T getConfig() {
		return configBinding;
	}
	
	public String getConfigID() {
		return configID;
	}
	
	@Override
	public String toString() {
		// The binding appears through its own toString via %s.
		return String.format("<%s: source=%s, configID=%s, configBinding=%s>",
				getClass().getSimpleName(),
				source,
				configID,
				configBinding);
	}
}
