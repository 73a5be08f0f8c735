/*
 * Base class for the backup REST client resources. The constructor clears the auth token type.
 * checkNetworkType picks the network policy from the app's mobile-data setting, and
 * overrideAuthHeaders sends a token the caller supplies in place of the framework's own
 * authentication.
 */
package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.rest.AuthRequirement;
import com.htc.cs.rest.NetworkTypeRequirement;
import com.htc.cs.rest.resource.ClientResourceUtils;
import com.htc.cs.rest.resource.ServiceClientResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BackupServiceClientResource is a base class for service-generated REST client resources.
 */
public abstract class BackupServiceClientResource extends ServiceClientResource
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupServiceClientResource.class);

	public BackupServiceClientResource(Context context,String uri)
	{
		super(context,uri);
		setAuthTokenType(null);
		}


	/**
	 * Starts from WIFI and widens to ANY only when AppModel reports that mobile networks are
	 * allowed. The chosen policy is logged and applied to this resource.
	 */
	protected void checkNetworkType()
	{
		NetworkTypeRequirement requirementWifi=NetworkTypeRequirement.WIFI;
		if(AppModel.get(context).isMobileNetworkAllowed())
		{
			requirementWifi=NetworkTypeRequirement.ANY;
		}
		LOGGER.debug("Policy is now {}",requirementWifi.name());
		setNetworkTypeRequirement(requirementWifi);		
	}
	
	


	protected void overrideAuthHeaders(String authToken)
	{
		
		
		// Setting NONE means the framework no longer requires its own authentication. The token
		// then goes out in both headers below. Callers must set the requirement back themselves,
		// as InitClientResource.init(String) does.
		setAuthRequirement(AuthRequirement.NONE);
		ClientResourceUtils.setRequestHeader(getRequest(),"X-HTC-AuthKey", authToken);
		ClientResourceUtils.setRequestHeader(getRequest(),"AuthKey",authToken);
	}

}
