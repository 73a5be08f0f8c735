/*
 * Holds a config ID and its JSON text for config add and change events, and prints both with the
 * class name and source.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

public abstract class CoreConfigEvent extends CoreConfigBaseEvent {
	/**
	 * These fields are protected so the change event's toString can show them beside the old
	 * values.
	 */
	protected String configID;
	protected String configJson;
	
	public CoreConfigEvent(CoreConfigModel source, String configID, String configJson) {
		super(source);
		this.configID = configID;
		this.configJson = configJson;
	}
	
	public String getConfigID() {
		return configID;
	}
	
	public String getConfigJson() {
		return configJson;
	}
	
	@Override
	public String toString() {
		return String.format("<%s: source=%s, configID=%s, configJson=%s>",
				getClass().getSimpleName(),
				source,
				configID,
				configJson);
	}
}
