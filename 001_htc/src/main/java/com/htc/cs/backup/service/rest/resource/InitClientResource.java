/*
 * Client resource for the init endpoint. It requires authentication, buffers entities, and in init
 * sends a GET to the base URI plus an "init" segment, parsing the JSON into InitRespPayload. The
 * token overload sends a caller's token instead.
 */
package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.rest.AuthRequirement;
import com.htc.cs.rest.NetworkTypeRequirement;

import java.io.IOException;

import org.restlet.data.Reference;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InitClientResource abstracts the resource-specific aspects of HTTP communication with the init resource.
 * 
 * 
 */
public class InitClientResource extends BackupServiceClientResource
{
	private static final Logger LOGGER = LoggerFactory.getLogger(APKClientResource.class);

	public InitClientResource(Context context,String uri)
	{
		super(context,uri);
		LOGGER.debug("baseURI {}",uri);
		setAuthRequirement(AuthRequirement.REQUIRED);
		
		setEntityBuffering(true);
		
	}

	private void setRequestUriForInit()
	{
		// Each call builds a fresh Reference from baseRef, so calling init again never stacks
		// "init" segments.
		Reference ref=new Reference(baseRef);
		ref.addSegment("init");
		getRequest().setResourceRef(ref);
		
	}

	public InitRespPayload init()
	{
		
		// Init overrides any wifi-only policy and allows any network.
		setNetworkTypeRequirement(NetworkTypeRequirement.ANY);
		setRequestUriForInit();
		LOGGER.info("This is init");
		Representation representation = get();
		JacksonRepresentation<InitRespPayload> parsedRepresentation = new JacksonRepresentation<InitRespPayload>(	representation, InitRespPayload.class);
		InitRespPayload payload=null;
		try
		{
			payload = parsedRepresentation.getObject();
		}
		catch (IOException e)
		{
			// A parse failure is only logged, so init returns null instead of throwing.
			LOGGER.error("Oh no!  Exception parsing response from init. "+e);
		}
		
		LOGGER.info("This is init done");
		return payload;
		
	}

	public InitRespPayload init(String token)
	{
		
		if(null!=token)
		{
			overrideAuthHeaders(token);
		}

		InitRespPayload initData=init();
		// Restores authentication after the token override. If init throws, this line is skipped.
		setAuthRequirement(AuthRequirement.REQUIRED);
		return initData;
		
	}

}
