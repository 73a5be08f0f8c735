package com.htc.cs.dm.config.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.config.AuthorizationChangeEvent;
import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigChangeEvent;
import com.htc.cs.dm.config.model.CoreConfigModel;
import com.htc.cs.util.workflow.CoreWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow class that processes an incoming change event. 
 * 
 * @hide
 */
public class ChangeEventWorkflow extends CoreWorkflow {
	
	/**
	 * The name of the change event in the workflow arguments ({@code ChangeEvent}).
	 */
	public static final String ARG_CHANGE_EVENT = "changeEvent";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ChangeEventWorkflow.class);

	/**
	 * One shared instance per process, created lazily under the class lock in get(Context) and
	 * never replaced.
	 */
	private static ChangeEventWorkflow sInstance = null;

	private ChangeEventWorkflow(Context context) {
		super(context);
	}
	
	/**
	 * Gets the specialized instance of the workflow.
	 * 
	 * @param context
	 *            the client's context
	 * @return the instance
	 */
	public static ChangeEventWorkflow get(Context context) {
		// A null context is rejected before the lock, even when the instance already exists, so
		// every call fails the same way.
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (ChangeEventWorkflow.class) {
			if (sInstance == null) {
				// Only the first caller's context reaches the base workflow; later calls return
				// this instance whatever context they pass.
				sInstance = new ChangeEventWorkflow(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	
	@Override
	public WorkflowResult call(Context context, Bundle arguments) {
		// A missing change-event argument fails fast instead of producing an empty result.
		ChangeEvent changeEvent = (ChangeEvent)arguments.getParcelable(ARG_CHANGE_EVENT);
		if (changeEvent == null) {
			throw new IllegalArgumentException("No change event in workflow arguments!");
		}
		
		// Dispatch is by runtime type. Any other event type is only logged and still returns
		// EMPTY, so new event types are dropped until they get a branch here.
		if (changeEvent instanceof ConfigChangeEvent) {
			// Invoke the corresponding update
			LOGGER.debug("Processing config change event: {}", changeEvent);
			CoreConfigModel.get(context).updateConfigRepresentationFromChangeEvent(context, (ConfigChangeEvent)changeEvent);
		}
		else if (changeEvent instanceof AuthorizationChangeEvent) {
			LOGGER.debug("Processing authorization change event: {}", changeEvent);
			CoreConfigModel.get(context).updateAuthorizationRepresentationFromChangeEvent(context, (AuthorizationChangeEvent)changeEvent);
		}
		else {
			// We encountered an unknown type of change event - just ignore it
			LOGGER.debug("Ignoring unknown change event type: {} ({})", changeEvent, changeEvent.getClass().getName());
		}
		
		// The result carries nothing; the effect is the update applied to the config model.
		return WorkflowResult.EMPTY;
	}

}
