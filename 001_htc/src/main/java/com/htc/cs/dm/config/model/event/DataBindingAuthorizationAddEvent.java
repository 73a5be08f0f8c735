/*
 * Signals an added authorization whose data is a typed binding object of type T rather than JSON,
 * together with its config ID and integer code; the source can be any Model.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;

public class DataBindingAuthorizationAddEvent<T> extends DataBindingBaseEvent {
	protected String configID;
	protected int authorizationCode;
	protected T authorizationDataBinding;
	
	public DataBindingAuthorizationAddEvent(Model source, String configID, int authorizationCode, T authorizationDataBinding) {
		super(source);
		this.configID = configID;
		this.authorizationCode = authorizationCode;
		this.authorizationDataBinding = authorizationDataBinding;
	}
	
	public int getAuthorizationCode() {
		return authorizationCode;
	}
	public T getAuthorizationData() {
		return authorizationDataBinding;
	}
	public String getConfigID() {
		return configID;
	}
	
	@Override
	public String toString() {
		// The binding is printed through %s, so its own toString decides how it appears.
		return String.format("<%s: source=%s, configID=%s, authorizationCode=%d, authorizationDataBinding=%s>",
				getClass().getSimpleName(),
				source,
				configID,
				authorizationCode,
				authorizationDataBinding);
	}
}
