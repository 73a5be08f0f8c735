/*
 * Signals a config that was replaced by another, keeping the old ID and JSON here while the parent
 * holds the new ones.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

public class CoreConfigChangeEvent extends CoreConfigEvent {	
	private String oldConfigID;
	private String oldConfigJson;

	public CoreConfigChangeEvent(CoreConfigModel source, String oldConfigID, String oldConfigJson, String newConfigID, String newConfigJson) {
		// The inherited getConfigID and getConfigJson therefore return the new values; the old
		// ones are read through getOldConfigID and getOldConfigJson.
		super(source, newConfigID, newConfigJson);
		this.oldConfigID = oldConfigID;
		this.oldConfigJson = oldConfigJson;
	}
	
	public String getOldConfigID() {
		return oldConfigID;
	}
	public String getOldConfigJson() {
		return oldConfigJson;
	}
	
	@Override
	public String toString() {
		return String.format("<%s: source=%s, configID=%s->%s, configJson=%s->%s>",
				getClass().getSimpleName(),
				source,
				oldConfigID,
				configID,
				oldConfigJson,
				configJson);
	}
}
