package com.htc.cs.dm.config.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.dm.config.AuthorizationChangeEvent;
import com.htc.cs.dm.config.ChangeEvent.Action;
import com.htc.cs.dm.config.ConfigChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.config.ConfigManagerFuture;
import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.config.UnauthorizedException;
import com.htc.cs.dm.config.model.event.CoreAuthorizationAddEvent;
import com.htc.cs.dm.config.model.event.CoreAuthorizationChangeEvent;
import com.htc.cs.dm.config.model.event.CoreAuthorizationEvent;
import com.htc.cs.dm.config.model.event.CoreAuthorizationRemoveEvent;
import com.htc.cs.dm.config.model.event.CoreConfigAddEvent;
import com.htc.cs.dm.config.model.event.CoreConfigChangeEvent;
import com.htc.cs.dm.config.model.event.CoreConfigEvent;
import com.htc.cs.dm.config.model.event.CoreConfigRemoveEvent;
import com.htc.cs.dm.config.receiver.ChangeEventReceiverController;
import com.htc.cs.util.model.BaseModel;
import com.htc.cs.util.model.Model.ResetType;
import com.htc.cs.util.model.ModelHandlerTask;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model class encompassing all of the core state managed / maintained by the lifecycle of a
 * particular process configuration (AKA "instance").
 */
public class CoreConfigModel extends BaseModel
{
	private static final boolean SECURITY_DEBUG_BUILD = false;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CoreConfigModel.class);
	
	/**
	 * The default timeout (in milliseconds) to attempt fetching the configuration from the DM.
	 */
	public static final long DEFAULT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(15);
	
	/**
	 * Options key specifying the soft timeout to wait for a fetch request to complete.  If this
	 * value (in milliseconds) passes, the fetch request will be considered timed out.
	 */
	public static final String OPTIONS_KEY_TIMEOUT = "timeout";
	
	/** Singleton instance of this class */
	private static CoreConfigModel	sInstance	= null;
	
	/** The (local) namespace managed by this model */
	protected String	managedNamespace;
	
	/** The config manager for this process's namespace */
	protected ConfigManager	configMgr;
	
	/** The representation of this process's authorization code; -1 while uninitialized */
	protected int		authorizationCode	= -1;
	
	/** The representation of this process's authorization data */
	protected String	authorizationDataJson;
	
	/** The representation of this process's configuration UUID */
	protected String	configID;
	
	/** The representation of this process's configuration */
	protected String	configJson;
	
	/**
	 * Constructor
	 * 
	 * @param appContext
	 *            - the context whose package name is the managed namespace
	 * @param modelID
	 *            - the model ID
	 */
	private CoreConfigModel(Context appContext, String modelID)
	{
		super(appContext, modelID);
		managedNamespace = appContext.getPackageName();
		configMgr = ConfigManager.get(appContext);
	}
	
	/**
	 * Fetch the configuration from the DM and update the authorization and configuration
	 * representations of this model.
	 * 
	 * @param options
	 *            - the fetch options, may be null
	 * @throws DMException 
	 */
	private void fetchConfigAndUpdate(Bundle options)
			throws DMException
	{		
		LOGGER.trace("options={}", options);
		if (options == null)
		{
			// An empty bundle lets fetchConfigFromDM read and copy the options without null
			// checks.
			options = Bundle.EMPTY;
		}
		
		// Fetch the config bundle from the DM
		Bundle configBundle = fetchConfigFromDM(options);
		
		// This is unchecked, so callers see it as a runtime failure and not as a DMException.
		if (configBundle == null)
		{
			throw new IllegalStateException("No result bundle!");
		}
		
		// Get the meta bundle and its components
		Bundle configMetaBundle = configBundle.getBundle("meta");
		if (configMetaBundle == null)
		{
			throw new IllegalStateException("No meta bundle!");
		}
		
		String configID = configMetaBundle.getString("configID");
		// Bundle.getInt yields 0 when the key is absent.
		int authCode = configMetaBundle.getInt("authorizationCode");
		String authDataJson = configMetaBundle.getString("authorizationDataJson");
		
		// Get the configuration JSON
		String configJson = configBundle.getString("configJson");
		
		// Authorization is updated before config, so listeners get the authorization event first.
		// Both calls also write configID; the previous ID is put back in between so the config
		// event reports it as the old ID.
		synchronized (this)
		{
			String previousConfigID = this.configID;
			updateAuthorizationRepresentation(configID, authCode, authDataJson);
			this.configID = previousConfigID;
			updateConfigRepresentation(configID, configJson);
		}
	}
	
	/**
	 * Get the singleton instance, creating it on first use.
	 * 
	 * @param appContext
	 *            - the context, must not be null
	 * @return the singleton instance
	 */
	public static CoreConfigModel get(Context appContext)
	{
		if (appContext == null)
		{
			throw new IllegalArgumentException("context is null");
		}
		
		// Locking on the class means two concurrent first calls create only one instance. Later
		// calls ignore the context they pass.
		synchronized (CoreConfigModel.class)
		{
			if (sInstance == null)
			{
				sInstance = new CoreConfigModel(appContext, "app:core_config");
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			
			return sInstance;
		}
	}
	
	/**
	 * Clear the current representation of the authorization data
	 * 
	 * @post The representation of the authorization data in this model is uninitialized
	 */
	protected synchronized void clearAuthorizationRepresentation()
	{		
		// -1 is the uninitialized marker, so the next update posts an Add event and not a Change
		// event.
		this.authorizationCode = -1;
		this.authorizationDataJson = null;
		postEvent(new CoreAuthorizationRemoveEvent(this));
	}
	
	/**
	 * Clear the current representation of the configuration
	 * 
	 * @post The representation of the configuration in this model is nullified
	 */
	protected synchronized void clearConfigRepresentation()
	{
		// A null configJson makes the next update post an Add event.
		this.configID = null;
		this.configJson = null;
		postEvent(new CoreConfigRemoveEvent(this));
	}
	
	/**
	 * Fetch the configuration, including its meta data, from the DM.
	 * 
	 * @param options
	 *            - a {@link ConfigManager ConfigManager-aware} options bundle
	 * @return the config result bundle
	 * @throws DMException 
	 */
	protected Bundle fetchConfigFromDM(Bundle options)
			throws DMException
	{
		// Working on a copy leaves the caller's bundle, which may be Bundle.EMPTY, unmodified when
		// includeMeta is added.
		Bundle configManagerOptions = new Bundle(options);
		// When the options have no "timeout" entry, the wait is DEFAULT_TIMEOUT_MS, which is 15000
		// ms.
		Long timeout = options.getLong(OPTIONS_KEY_TIMEOUT, DEFAULT_TIMEOUT_MS); 
		
		// Tell ConfigManager we want meta data along with the config
		configManagerOptions.putBoolean("includeMeta", true);
		
		ConfigManagerFuture configFuture = configMgr.getConfig(configManagerOptions);
		
		// Blocks the calling thread for up to the timeout, without holding this model's lock.
		Bundle configBundle = configFuture.getResult(timeout, TimeUnit.MILLISECONDS);
		return configBundle;
	}
	
	/**
	 * The authorization code can be used to determine entry into and exit from constrained
	 * mode.
	 * 
	 * @pre this model is {@link Model#isAvailable available}
	 * 
	 * @return the authorization code as determined by the DM
	 * 
	 * @see #getAuthorizationDataJson()
	 */
	public int getAuthorizationCode()
	{
		checkAvailable();
		return this.authorizationCode;
	}
	
	/**
	 * Helpful for analysis and debugging
	 * 
	 * @pre this model is {@link Model#isAvailable available}
	 * 
	 * @return the authorization data JSON representation
	 */
	public String getAuthorizationDataJson()
	{
		checkAvailable();
		return this.authorizationDataJson;
	}
	
	/**
	 * @pre this model is {@link Model#isAvailable available}
	 * 
	 * @return the configuration UUID
	 */
	public String getConfigID()
	{
		checkAvailable();
		return this.configID;
	}
	
	/**
	 * @pre this model is {@link Model#isAvailable available}
	 * 
	 * @return the application configuration JSON string
	 * 
	 * @throws UnauthorizedException
	 *             if we are not authorized
	 */
	public String getConfigJson()
			throws UnauthorizedException
	{
		checkAvailable();
		// Only code 0 counts as authorized. Any other value throws, including the -1 left by a
		// clear while the model is still available.
		if (authorizationCode != 0)
		{
			throw new UnauthorizedException(authorizationCode, authorizationDataJson,
					"Unauthorized");
		}
		
		return this.configJson;
	}
	
	@Override
	public void onFetch(ModelHandlerTask modelHandlerTask, Bundle options)
			throws DMException, InterruptedException
	{
		LOGGER.trace("model={}, options={}", this, options);
		super.onFetch(modelHandlerTask, options);
		
		try
		{
			// Suspend change event delivery while fetching; re-registered afterwards
			ChangeEventReceiverController.get(appContext).unregisterReceiver();
			fetchConfigAndUpdate(options);
		}
		finally
		{
			// Re-registering in finally restores delivery even when the fetch throws or is
			// interrupted.
			ChangeEventReceiverController.get(appContext).registerReceiver();
		}
	}
	
	@Override
	public synchronized void onReset(ResetType resetType, Bundle options)
	{
		LOGGER.trace("model={}, type={}, options={}", this, resetType, options);
		super.onReset(resetType, options);
		clearAuthorizationRepresentation();
		clearConfigRepresentation();
		// The receiver stays unregistered after a reset until the next fetch registers it again.
		ChangeEventReceiverController.get(appContext).unregisterReceiver();
	}
	
	/**
	 * Update the authorization representation stored by this model and notify listeners.
	 * 
	 * @param configID
	 *            - the configuration UUID
	 * @param authorizationCode
	 *            - the authorization code
	 * @param authorizationDataJson
	 *            - the authorization data JSON
	 */
	protected synchronized void updateAuthorizationRepresentation(String configID,
			int authorizationCode, String authorizationDataJson)
	{
		// Notify if this event took us from uninitialized to something else
		CoreAuthorizationEvent coreAuthorizationEvent = null;
		// The -1 marker decides between an Add and a Change event, so any clear must restore it.
		if (-1 == this.authorizationCode)
		{
			coreAuthorizationEvent = new CoreAuthorizationAddEvent(this, configID,
					authorizationCode, authorizationDataJson);
		}
		// Notify of regular change
		else
		{
			coreAuthorizationEvent = new CoreAuthorizationChangeEvent(this, 
					this.configID, this.authorizationCode, this.authorizationDataJson, 
					configID, authorizationCode, authorizationDataJson);
		}
		
		this.configID = configID;
		this.authorizationCode = authorizationCode;
		this.authorizationDataJson = authorizationDataJson;
		// The first successful update makes the model available, so the getters pass
		// checkAvailable from then on.
		isAvailable = true;
		postEvent(coreAuthorizationEvent);
	}
	
	/**
	 * Update the state of the core config model based on a
	 * {@link AuthorizationChangeEvent change event} received from the DM.
	 *
	 * @post the representation of the authorization data of this model matches
	 *       that of the supplied authorization change event
	 * 
	 * @param changeEvent
	 *            - the authorization change event
	 *            
	 * @see ChangeEvent.Action
	 * @see AuthorizationChangeEvent
	 */
	public void updateAuthorizationRepresentationFromChangeEvent(Context context,
			AuthorizationChangeEvent changeEvent)
	{
		synchronized (this)
		{
			String changeEventAppID = changeEvent.appID;
			Action changeEventAction = changeEvent.action;
			
			// If the change event is for our managed namespace, we handle it
			if (TextUtils.equals(changeEventAppID, managedNamespace))
			{				
				// If the change event is REMOVE, clear the representation
				if (Action.REMOVE.equals(changeEventAction))
				{
					clearAuthorizationRepresentation();
				}
				// In all other cases, use data from the event to update the representation
				else if (Action.ADD.equals(changeEventAction))
				{
					updateAuthorizationRepresentation(changeEvent.configID,
							changeEvent.authorizationCode, changeEvent.authorizationDataJson);
				}
				else if (Action.UPDATE.equals(changeEventAction))
				{
					updateAuthorizationRepresentation(changeEvent.configID,
							changeEvent.authorizationCode, changeEvent.authorizationDataJson);
				}
				else
				{
					// An unknown action throws while this model's lock is held, and nothing is
					// changed.
					throw new IllegalStateException("Unknown change event action: " + changeEventAction);
				}
			}
			else
			{
				// The change event is for a namespace other than the one we manage...
				LOGGER.info("Expecting change events for [{}] but received change event for [{}]",
						managedNamespace, changeEventAppID);
			}
		}
	}
	
	/**
	 * Update the configuration representation stored by this model and notify listeners.
	 * 
	 * @param configID
	 *            - the configuration UUID
	 * @param configJSON
	 *            - the configuration JSON
	 */
	protected synchronized void updateConfigRepresentation(String configID, String configJSON)
	{
		// Notify if this event took us from uninitialized to something else
		CoreConfigEvent coreConfigEvent = null;
		// A null configJSON stored here makes the following update post another Add event.
		if (this.configJson == null)
		{
			coreConfigEvent = new CoreConfigAddEvent(this, configID, configJSON);
		}
		// Notify of regular change
		else
		{
			coreConfigEvent = new CoreConfigChangeEvent(this, this.configID, this.configJson, 
					configID, configJSON);
		}
		
		this.configID = configID;
		this.configJson = configJSON;
		isAvailable = true;
		postEvent(coreConfigEvent);
	}
	
	/**
	 * Update the configuration representation of this model from a {@link ConfigChangeEvent
	 * config change event} received from the DM.
	 *
	 * @post this model has the same configuration JSON as the supplied change event
	 * 
	 * @param changeEvent
	 *            - the config change event received FROM THE DM
	 *            
	 * @see ChangeEvent.Action
	 * @see ConfigChangeEvent
	 * @see CoreConfigChangeEvent
	 */
	public void updateConfigRepresentationFromChangeEvent(Context context,
			ConfigChangeEvent changeEvent)
	{
		synchronized (this)
		{
			String changeEventAppID = changeEvent.appID;
			Action changeEventAction = changeEvent.action;
			
			// If the change event is for our managed namespace, we handle it
			if (TextUtils.equals(changeEventAppID, managedNamespace))
			{				
				// If the change event is REMOVE, clear the representation
				if (Action.REMOVE.equals(changeEventAction))
				{
					clearConfigRepresentation();
				}
				// In all other cases, use data from the event to update the representation
				else if (Action.ADD.equals(changeEventAction))
				{
					updateConfigRepresentation(changeEvent.configID, changeEvent.configJson);
				}
				else if (Action.UPDATE.equals(changeEventAction))
				{
					updateConfigRepresentation(changeEvent.configID, changeEvent.configJson);
				}
				else
				{
					// An unknown action throws while this model's lock is held, and nothing is
					// changed.
					throw new IllegalStateException("Unknown change event action: " + changeEventAction);
				}
			}
			else
			{
				// The change event is for a namespace other than the one we manage...
				LOGGER.info("Expecting change event for [{}] but received change event for [{}]: model={}",
						managedNamespace, changeEventAppID, this);
			}
		}
	}
}
