/*
 * Runs calls on a BackupServiceClientResource through the base proxy and turns REST failures into
 * app exceptions. callResource wraps a Callable in withServer and withWrappedResource and returns
 * its value; any AppException is rethrown unchecked. handleClientError and handleConnectorError
 * call super first, then map 404/409/410 payload codes, 403 directive headers or a lost network to
 * specific exceptions. onServiceError may start a refresh workflow or an update check before it
 * throws, and defaultErrorHandler turns any other failure into AppServerCommunicationException.
 * Directives to refresh the configuration are handled here; all other directives go up to the base
 * class.
 */
package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.accnt.AuthenticationException;
import com.htc.cs.accnt.AuthenticationFailedException;
import com.htc.cs.accnt.AuthenticatorNeedsUserAttentionException;
import com.htc.cs.accnt.HtcAccountUnavailableException;
import com.htc.cs.appupdate.AppUpdateManager;
import com.htc.cs.backup.service.model.ApkNotOnServerException;
import com.htc.cs.backup.service.model.AppAccountUnavailableException;
import com.htc.cs.backup.service.model.AppAuthenticationFailedException;
import com.htc.cs.backup.service.model.AppAuthenticatorNeedsUserAttentionException;
import com.htc.cs.backup.service.model.AppException;
import com.htc.cs.backup.service.model.AppNetworkUnavailableException;
import com.htc.cs.backup.service.model.AppServerCommunicationException;
import com.htc.cs.backup.service.model.AppServiceErrorException;
import com.htc.cs.backup.service.model.AppServiceUnavailableException;
import com.htc.cs.backup.service.rest.exception.AppServiceErrorStatus;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException.Action;
import com.htc.cs.backup.service.rest.exception.VersionException;
import com.htc.cs.backup.workflow.FullRefreshWorkflow;
import com.htc.cs.backup.workflow.RefreshConfigurationWorkflow;
import com.htc.cs.backup.workflow.WorkflowService;
import com.htc.cs.rest.Directive;
import com.htc.cs.rest.exception.ClientCommunicationStatus;
import com.htc.cs.rest.exception.IErrorResponsePayload;
import com.htc.cs.rest.exception.ServiceErrorStatus;
import com.htc.cs.rest.resource.AbstractDeviceClientResourceProxy.Closure;
import com.htc.cs.rest.resource.AbstractDeviceClientResourceProxy.ResourceCallable;
import com.htc.cs.rest.resource.ServiceClientResourceProxy;
import com.htc.cs.util.JsonUtils;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BackupServiceClientResourceProxy extends {@link ServiceClientResourceProxy} to provide resource-proxying semantics, including for non-service-generic 400 dm errors.
 * 
 * <p>Extends behavior to include handling of the following service error types:</p>
 * 
 * <ul>
 * <li>service application errors</li>
 * </ul>
 * 
 * @param <U> type of the proxied {@link BackupServiceClientResource}
 */
public abstract class BackupServiceClientResourceProxy<U extends BackupServiceClientResource> extends ServiceClientResourceProxy<U>
{

	private static final Logger LOGGER = LoggerFactory.getLogger(BackupServiceClientResourceProxy.class);

	/**
	 * Call made against the wrapped client resource.
	 *
	 * @param <T> type of the call's result
	 */
	public interface Callable<T>
	{
		/**
		 * Its value becomes callResource's result. No throws clause is declared, so it can throw
		 * only unchecked exceptions.
		 */
		public T call();
	}

	protected BackupServiceClientResourceProxy(Context context, U clientResource)
	{
		super(context, clientResource);
		LOGGER.warn("Reseting appServerErrorCount");
	}
		

	@Override
	protected void handleDirectives(Set<String> directives)
	{
		LOGGER.info("handleDirectives: {}", directives);

		// Removals go into a copy, so the loop never changes the set it is iterating. Only the
		// directives that are left get delegated.
		Set<String> remainingDirectives = new HashSet<String>();

		remainingDirectives.addAll(directives);

		for (String directive : directives)
		{
			LOGGER.info("Check directive: {}", directive);

			// A matching directive starts RefreshConfigurationWorkflow and is dropped from the set
			// passed to super.
			if (Directive.REFRESH_CONFIGURATION.matches(directive))
			{
				LOGGER.info("Handling standard directive: {}", Directive.REFRESH_CONFIGURATION);
				WorkflowService.startWorkflow(this.context, RefreshConfigurationWorkflow.class);
				remainingDirectives.remove(directive);
			}
		}

		LOGGER.info("Remaining directives to delegate: {}", remainingDirectives);
		super.handleDirectives(remainingDirectives);
	}


	
	


	/**
	 * Reached from handleClientError for 404, 409 and 410. Payload code 251 throws
	 * NeedsInitializationException with JUST_INIT, and 252 throws it with FULL_RESET. Any other
	 * code, or a body that fails to parse, returns normally, and handleClientError carries on.
	 */
	protected void onNotFoundConflictOrGone(Response response) throws ApkNotOnServerException, NeedsInitializationException
	{
		Status status=response.getStatus();
		
		LOGGER.info("Handle 400 error:");
		LOGGER.info(" rest status={}", status);


		BackupServiceResponsePayload payload=parseNotFoundResponse(response);
		if (payload==null)
		{
			//No error payload...  continue handling as normal client error...
			LOGGER.info("No error payload...continue handling as normal client error.");

		}
		else
		{
			LOGGER.info(" reason code={}",payload.getCode());
			LOGGER.info(" reason message={}", payload.getMessage());
			
			if(payload.getCode() ==251)
			{
				throw new NeedsInitializationException(Action.JUST_INIT);
			}
			
			
			if(payload.getCode() ==252)
			{
				throw new NeedsInitializationException(Action.FULL_RESET);
			}
				
		}

	}


	/** Handles a service error response. */
	@Override
	protected void onServiceError(Status resestStatus, IErrorResponsePayload payload) throws AppServiceErrorException
	{
		LOGGER.info("onServiceError..." );
		LOGGER.info(" rest status={}", resestStatus);
		

		// The payload is read without a null check, so this hook needs a non-null payload.
		int serviceCode =payload.getCode();

		String serviceMessage =payload.getMessage();
				
		LOGGER.info(" service error code={}", serviceCode);
		LOGGER.info(" service error message={}", serviceMessage);

		// The raw code is mapped through AppServiceErrorStatus, then compared with the app
		// constant and the generic ServiceErrorStatus constants. Every path, including the
		// trap-all, throws AppServiceErrorException with the same code and message. The paths
		// differ only in the work they start first.
		ServiceErrorStatus serviceStatus = AppServiceErrorStatus.valueOf(serviceCode);
		LOGGER.info(" service status={}", serviceStatus);

		if (AppServiceErrorStatus.EXAMPLE_SERVICE_ERROR.equals(serviceStatus))
		{
			LOGGER.info("handle service status={}", serviceStatus);
			throw new AppServiceErrorException(serviceCode, serviceMessage);
		}

		if (ServiceErrorStatus.CLIENT_INIT_REQUIRED.equals(serviceStatus))
		{
			LOGGER.info("handle service status={}", serviceStatus);
			// The workflow is started before the throw, so the full refresh is kicked off even
			// though this call fails.
			WorkflowService.startWorkflow(this.context, FullRefreshWorkflow.class);

			throw new AppServiceErrorException(serviceCode, serviceMessage);
		}

		if (ServiceErrorStatus.CLIENT_REFRESH_CONFIGURATION.equals(serviceStatus))
		{
			LOGGER.info("handle service status={}", serviceStatus);
			WorkflowService.startWorkflow(this.context, RefreshConfigurationWorkflow.class);

			throw new AppServiceErrorException(serviceCode, serviceMessage);
		}

		if (ServiceErrorStatus.CLIENT_UPGRADE_REQUIRED.equals(serviceStatus))
		{
			LOGGER.info("handle service status={}", serviceStatus);
			// An update check is triggered, then this call still fails.
			AppUpdateManager.get(this.context).checkForUpdateAndApply();
			throw new AppServiceErrorException(serviceCode, serviceMessage);
		}

		// Trap-all for unhandled errors.
		LOGGER.warn("Unhandled service error: serviceStatus={} serviceCode={} serviceMessage={}", serviceStatus, serviceCode, serviceMessage);
		throw new AppServiceErrorException(serviceCode, serviceMessage);
	}

	@Override
	protected void onAuthenticationException(AuthenticationException e) throws AppAccountUnavailableException,
			AppAuthenticationFailedException
	{
		// Every branch throws. A missing account becomes AppAccountUnavailableException. Needing
		// user attention becomes AppAuthenticatorNeedsUserAttentionException, carrying the
		// authenticator activity intent from the original exception. Failed or any other
		// authentication errors become AppAuthenticationFailedException.
		LOGGER.info("onAuthenticationException: {}", e.toString());

		if (e instanceof HtcAccountUnavailableException)
		{
			throw new AppAccountUnavailableException(
					"No HTC account is available to make the authenticated request!");
		}
		else if (e instanceof AuthenticationFailedException)
		{
			throw new AppAuthenticationFailedException("Failed to authenticate!");
		}

		else if (e instanceof AuthenticatorNeedsUserAttentionException)
		{
			LOGGER.debug("Something went wrong with HTC Account authentication");
			throw new AppAuthenticatorNeedsUserAttentionException( ((AuthenticatorNeedsUserAttentionException) e).getAuthenticatorActivityIntent(), e.getMessage());
		}
		else
		{
			throw new AppAuthenticationFailedException("Authentication error: " + e.getMessage());
		}

	}


	@Override
	protected void handleClientError(Response response) throws ApkNotOnServerException,
			AppAccountUnavailableException, AppAuthenticationFailedException, 
			AppServiceErrorException, NeedsInitializationException,
			VersionException
	{
		// If super throws, none of the checks below run. Otherwise 404/409/410 go to
		// onNotFoundConflictOrGone, and 403 is checked for a version directive. Any other status,
		// or one that matches nothing here, returns normally.
		super.handleClientError(response);

		Status status=response.getStatus();

		int code = status.getCode();
		String description = status.getDescription();


		if (Status.CLIENT_ERROR_NOT_FOUND.equals(status) || Status.CLIENT_ERROR_CONFLICT.equals(status) || Status.CLIENT_ERROR_GONE.equals(status))
		{
			// Log it.
			LOGGER.info("Not found: code={} description={}", code, description);
			onNotFoundConflictOrGone(response);
		}

		if(Status.CLIENT_ERROR_FORBIDDEN.equals(status))
		{
			ConcurrentMap<String, Object> attributs=response.getAttributes();
			// Raw HTTP headers come from Restlet's "org.restlet.http.headers" response attribute.
			// A null directive value skips the version checks, and the 403 falls through.
			Series<?> headers=(Series<?>) attributs.get("org.restlet.http.headers");
			String directive=headers.getValues("X-HTC-Directive");
			if(null!=directive)
			{
				LOGGER.debug("Directive : "+directive);
				// VERSION_BANNED is tested first and gives NO_UPATE. VERVERSION_NEEDS_UPDATE gives
				// GET_UPDATE_FROM_MARKET. A directive that matches neither returns normally.
				if (AppDirective.VERSION_BANNED.matches(directive))
				{
					LOGGER.info("Handling app directive: {}", AppDirective.VERSION_BANNED);
					throw new VersionException(VersionException.Resolution.NO_UPATE);
				}
				
				
				if (AppDirective.VERVERSION_NEEDS_UPDATE.matches(directive))
				{
					LOGGER.info("Handling app directive: {}", AppDirective.VERVERSION_NEEDS_UPDATE);
					throw new VersionException(VersionException.Resolution.GET_UPDATE_FROM_MARKET);
				}
			}
							
		}
	}

	/** Handles a connector error response. */
	@Override
	protected void handleConnectorError(Response response) throws ApkNotOnServerException,
			AppAccountUnavailableException, AppAuthenticationFailedException, AppNetworkUnavailableException, 
			AppServiceErrorException, NeedsInitializationException, VersionException
	{
		// After super returns, only NETWORK_UNAVAILABLE is converted here, into
		// AppNetworkUnavailableException with the status code and description. Other connector
		// statuses return normally.
		super.handleConnectorError(response);

		Status restStatus = response.getStatus();

		int restCode = restStatus.getCode();
		String restMessage = restStatus.getDescription();

		if (ClientCommunicationStatus.NETWORK_UNAVAILABLE.equals(restStatus))
		{
			LOGGER.info("Network is unavailable: code={} description={}", restCode, restMessage);

			throw new AppNetworkUnavailableException(restCode, restMessage);
		}

	}

	/** Handles any error response not handled elsewhere as a server communication failure. */
	@Override
	protected void defaultErrorHandler(Response response) throws AppServerCommunicationException
	{
		// Always throws, carrying the status code, the description and any attached throwable. The
		// error log is written only when the HTC debug flag is on.
		Status status=response.getStatus();

		int code = status.getCode();
		String description = status.getDescription();
		Throwable throwable = status.getThrowable();

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
		{
			LOGGER.error("Server communication exception: code=[{}] description=[{}] cause=[{}]", code, description, throwable);
		}
		throw new AppServerCommunicationException(code, description, throwable);
	}

	/** Handles a service-unavailable response. */
	@Override
	protected void onServiceUnavailable(Date retryAfterDate) throws AppServiceUnavailableException
	{
		// The retry-after date is passed on unchanged inside the exception.
		LOGGER.info("onServiceUnavailable: retry after date={}", retryAfterDate);
		throw new AppServiceUnavailableException(retryAfterDate);
	}
	
	/**
	 * Parses the response entity as a {@link BackupServiceResponsePayload}, or returns null if it is not JSON.
	 */
	protected BackupServiceResponsePayload parseNotFoundResponse(Response response)
	{
		// The entity is read as text and logged at warn level. Only an IOException from parseJson
		// leads to null, which onNotFoundConflictOrGone treats as having no payload.
		String responsePayload=response.getEntityAsText();
		LOGGER.warn("Response is this [{}] ",responsePayload);
		try
		{
			return JsonUtils.parseJson(responsePayload, BackupServiceResponsePayload.class);
		}
		catch (IOException e)
		{
			LOGGER.debug("Don't believe that was JSON. ");
			return null;
		}

	}
	
	/**
	 * The value is collected in a list because the anonymous classes below can only reach final
	 * locals. In the catch, RuntimeExceptions pass through unchanged and AppExceptions are
	 * rethrown unchecked through sneakyThrow. Any other exception is wrapped in
	 * IllegalStateException.
	 */
	protected <T> T callResource(final Callable<T> callable) 
	{
		// Set the keep-alive system property to false. This changes the default for all clients in the JVM, but is
		// explicit
		// about the desired behavior.
		System.setProperty("http.keepAlive", "false");

		final List<T> result = new ArrayList<T>();
		try
		{
			withServer(new Closure()
			{
				@Override
				public void call() throws ApkNotOnServerException,
						AppAccountUnavailableException, AppAuthenticationFailedException,
						AppServerCommunicationException, AppServiceErrorException,
						AppServiceUnavailableException, NeedsInitializationException,
						VersionException
				{
					withWrappedResource(new ResourceCallable()
					{
						@Override
						public void callResource()
						{
							// Inserting at index 0 keeps the result where the return statement
							// reads it.
							result.add(0, callable.call());
						}
					});
				}
			});
		}
		catch (Exception e)
		{
			// Calling sneakyThrow with an explicit RuntimeException type lets the compiler treat
			// the checked AppException as unchecked, so callResource needs no throws clause.
			// sneakyThrow never returns; its return type only makes the throw expression compile.
			if (e instanceof RuntimeException) throw (RuntimeException) e;
			else if (e instanceof AppException) throw BackupServiceClientResourceProxy.<RuntimeException>sneakyThrow(e);
			throw new IllegalStateException("Closure did not throw a AppException: " + e);
		}
		return result.get(0);
	}

	/** Rethrows the given exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the original exception object is thrown as it is.
		throw (T) thrown;
	}

}
