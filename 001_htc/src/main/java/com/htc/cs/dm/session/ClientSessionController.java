/*
 * Keeps one process-wide choice between two client sessions and hands out the matching
 * ClientSession. The sessions are made once in a static block and shared. Callers pick one with
 * setCurrent, and getCurrent then returns it until the next change.
 */
package com.htc.cs.dm.session;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSessionController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientSessionController.class);
	
	public enum ClientType {
		DM_CLIENT,
		DM_CLIENT_HSP,
	}
	
	/**
	 * Both enum values get an entry, so getCurrent never returns null for the types that exist
	 * today. A new ClientType needs an entry here as well.
	 */
	private static final Map<ClientType, ClientSession> CLIENT_MAP ;
	
	static {
		CLIENT_MAP = new HashMap<ClientType, ClientSession>();
		CLIENT_MAP.put(ClientType.DM_CLIENT, new DMClientSession());
		CLIENT_MAP.put(ClientType.DM_CLIENT_HSP, new DMClientHspSession());
	}
	
	private static ClientSessionController sInstance = null;
	
	/**
	 * The default is used until setCurrent is first called.
	 */
	private ClientType currentType = ClientType.DM_CLIENT;
	
	/**
	 * The context is ignored, since the class keeps no state that depends on it.
	 */
	private ClientSessionController(Context context) {
		
	}
	
	public static ClientSessionController get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (ClientSessionController.class) {
			if (sInstance == null) {
				sInstance = new ClientSessionController(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	
	public ClientSession getCurrent() {
		return CLIENT_MAP.get(currentType);
	}
	
	public ClientType getCurrentType() {
		return currentType;
	}
	
	/**
	 * The field is neither volatile nor guarded by a lock, and the singleton shares it across the
	 * whole process.
	 */
	public void setCurrent(ClientType type) {
		// Sanity check
		if (type == null) {
			throw new IllegalArgumentException("No model type specified!");
		}
		this.currentType = type;
	}
}
