package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.backup.service.model.DMConfigModelDataBinding;

/**
 * Provides synchronous methods for initializing with the server.
 * 
 * 
 */
public class InitClientResourceProxy extends BackupServiceClientResourceProxy<InitClientResource>
{

	protected InitClientResourceProxy(Context context, InitClientResource resource)
	{
		super(context, resource);

	}

	
	
	/**
	 * Creates a new instance of a {@code InitClientResourceProxy}.
	 * 
	 * @param context the application {@link Context}
	 * @return client resource proxy for the init resource
	 */
	public static InitClientResourceProxy create(Context context)
	{
		// The base URI comes from the stored DM configuration. The resource and the proxy both get
		// the application context, so neither holds on to a shorter-lived one.
		String uri=DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig().getBaseUri();
		Context localContext = context.getApplicationContext();
		InitClientResource resource = new InitClientResource(localContext,uri);
		return new InitClientResourceProxy(localContext, resource);
	}

	/**
	 * Initializes the client with the server.
	 *
	 */
	public InitRespPayload init()
	{
		return callResource(new BackupServiceClientResourceProxy.Callable<InitRespPayload>()
		{

			@Override
			public InitRespPayload call()
			{
				return clientResource.init();
			}
		});
	}
	
	/**
	 * The token is final so the anonymous callable can capture it. Null falls back to the
	 * resource's normal authentication.
	 */
	public InitRespPayload init(final String token)
	{
		return callResource(new BackupServiceClientResourceProxy.Callable<InitRespPayload>()
		{

			@Override
			public InitRespPayload call()
			{
				return clientResource.init(token);
			}
		});
	}

}
