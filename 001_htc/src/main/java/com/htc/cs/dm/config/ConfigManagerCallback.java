package com.htc.cs.dm.config;

import com.htc.cs.util.service.ServiceCallback;
import com.htc.cs.util.service.ServiceFuture;

/**
 * Service callback that receives its future as a {@link ConfigManagerFuture}.
 */
public abstract class ConfigManagerCallback implements ServiceCallback
{
	/**
	 * Called when the config manager request completes.
	 * 
	 * @param future
	 *            - the completed config manager future
	 */
	public abstract void run(ConfigManagerFuture future);
	
	/* (non-Javadoc)
	 * @see com.htc.cs.util.service.ServiceCallback#run(com.htc.cs.util.service.ServiceFuture)
	 */
	@Override
	public final void run(ServiceFuture future)
	{
		// The cast throws ClassCastException if the service passes any other future type; because
		// this overload is final, subclasses only ever implement the typed one.
		run((ConfigManagerFuture) future);
	}
}
