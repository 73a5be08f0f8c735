/*
 * Signals a newly added config, passing its ID and JSON text straight to CoreConfigEvent.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

public class CoreConfigAddEvent extends CoreConfigEvent {
	public CoreConfigAddEvent(CoreConfigModel source, String configID, String configJson) {
		super(source, configID, configJson);
	}
}
