/*
 * Signals a config binding replaced by another, keeping the old and new config IDs and the old and
 * new bindings of type T in separate fields of this class.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;

public class DataBindingConfigChangeEvent<T> extends DataBindingBaseEvent {	
	protected String oldConfigID;
	protected T oldConfigBinding;

	protected String newConfigID;
	protected T newConfigBinding;
	
	public DataBindingConfigChangeEvent(Model source, String oldConfigID, T oldConfigBinding, String newConfigID, T newConfigBinding) {
		super(source);

		this.oldConfigID = oldConfigID;
		this.oldConfigBinding = oldConfigBinding;

		this.newConfigID = newConfigID;
		this.newConfigBinding = newConfigBinding;

	}
	
	/**
	 * getConfig and getConfigID return the new side, matching the add event's names; getOldConfig
	 * and getOldConfigID return what was replaced.
	 */
	public T getConfig() {
		return newConfigBinding;
	}
	
	public String getConfigID() {
		return newConfigID;
	}

	public T getOldConfig() {
		return oldConfigBinding;
	}
	
	public String getOldConfigID() {
		return oldConfigID;
	}
	
	@Override
	public String toString() {
		return String.format("<%s: source=%s, configID=%s->%s, configBinding=%s->%s>",
				getClass().getSimpleName(),
				source,
				oldConfigID,
				newConfigID,
				oldConfigBinding,
				newConfigBinding);
	}
}
