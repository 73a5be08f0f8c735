/*
 * Signals that a typed authorization binding was replaced, holding both the old and the new config
 * ID, code and binding of type T. Unlike the Core change event, it extends the base event directly
 * and stores the new values in its own fields. The unprefixed getters therefore read the new
 * values, and the getOld getters read the old ones.
 */
package com.htc.cs.dm.config.model.event;

import android.annotation.SuppressLint;

import com.htc.cs.util.model.Model;

public class DataBindingAuthorizationChangeEvent<T> extends DataBindingBaseEvent {
	protected String oldConfigID;
	protected int oldAuthorizationCode;
	protected T oldAuthorizationDataBinding;

	protected String newConfigID;
	protected int newAuthorizationCode;
	protected T newAuthorizationDataBinding;
	
	public DataBindingAuthorizationChangeEvent(Model source,
			String oldConfigID, int oldAuthorizationCode, T oldAuthorizationDataBinding,
			String newConfigID, int newAuthorizationCode, T newAuthorizationDataBinding) {
		super(source);

		this.oldConfigID = oldConfigID;
		this.oldAuthorizationCode = oldAuthorizationCode;
		this.oldAuthorizationDataBinding = oldAuthorizationDataBinding;

		this.newConfigID = newConfigID;
		this.newAuthorizationCode = newAuthorizationCode;
		this.newAuthorizationDataBinding = newAuthorizationDataBinding;

	}

	/**
	 * The unprefixed getters mirror the add event's names, so listeners read the current values
	 * the same way from either event.
	 */
	public int getAuthorizationCode() {
		return newAuthorizationCode;
	}
	public T getAuthorizationData() {
		return newAuthorizationDataBinding;
	}
	public String getConfigID() {
		return newConfigID;
	}

	public int getOldAuthorizationCode() {
		return oldAuthorizationCode;
	}
	public T getOldAuthorizationData() {
		return oldAuthorizationDataBinding;
	}
	public String getOldConfigID() {
		return oldConfigID;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("<%s: source=%s, configID=%s->%s, authorizationCode=%d->%d, authorizationDataBinding=%s->%s>",
				getClass().getSimpleName(),
				source,
				oldConfigID,
				newConfigID,
				oldAuthorizationCode,
				newAuthorizationCode,
				oldAuthorizationDataBinding,
				newAuthorizationDataBinding);
	}
}
