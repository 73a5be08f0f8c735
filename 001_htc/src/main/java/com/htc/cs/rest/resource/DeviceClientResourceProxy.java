/*
 * Wraps a device client resource so that each call runs through a bounded retry loop, with
 * failures sent to overridable handlers, and so that directive headers on every inbound response
 * are acted on. invokeWrappedResource calls setupResourceCall once and then tries the call up to
 * maxRetryCount times. A FrameworkException goes to handleFrameworkError, and a ResourceException
 * goes to handleError, which dispatches by status class to the connector, redirection, client or
 * server handler. A handler asks for another attempt by throwing RetryRequestException and reports
 * a failure by throwing its own exception; if it returns instead, defaultErrorHandler throws. The
 * response entity is drained after every attempt.
 */
package com.htc.cs.rest.resource;

import android.content.Context;

import com.htc.cs.appupdate.AppUpdateManager;
import com.htc.cs.backup.service.model.ApkNotOnServerException;
import com.htc.cs.backup.service.model.AppAccountUnavailableException;
import com.htc.cs.backup.service.model.AppAuthenticationFailedException;
import com.htc.cs.backup.service.model.AppNetworkUnavailableException;
import com.htc.cs.backup.service.model.AppServerCommunicationException;
import com.htc.cs.backup.service.model.AppServiceErrorException;
import com.htc.cs.backup.service.model.AppServiceUnavailableException;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.exception.VersionException;
import com.htc.cs.exception.FrameworkException;
import com.htc.cs.model.CommonModel;
import com.htc.cs.rest.Directive;
import com.htc.cs.rest.exception.RetryRequestException;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.engine.util.DateUtils;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceClientResourceProxy<U extends DeviceClientResource> extends
		AbstractDeviceClientResourceProxy<U> {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(DeviceClientResourceProxy.class);

	/**
	 * Counts attempts, not repeats: retryCount takes the values 0 and 1, so a call that asks for a
	 * retry is sent at most twice.
	 */
	private static final int DEFAULT_MAX_RETRY_COUNT = 2;

	private int maxRetryCount = DEFAULT_MAX_RETRY_COUNT;

	protected DeviceClientResourceProxy(Context context, U resource) {
		super(context, resource);

		// The listener is attached to the resource itself, so directives are read from every
		// response it receives, successful or not, separately from the retry loop's error
		// handling.
		resource.addInboundListener(new DeviceClientResource.InboundListener<DeviceClientResource>() {
			@Override
			public void onInbound(DeviceClientResource resource,
					Response response) {
				handleResponseSideEffects(response);
			}
		});
	}

	private void enableTracer(boolean enable) {
		CommonModel.get(context).setTracerEnabled(enable);
	}

	/**
	 * Collects the values of every X-HTC-Directive header, matching the header name without regard
	 * to case, and splits each value on commas. Each piece is trimmed and lowercased, and the set
	 * drops duplicates: headers "A, b" and "a" give {"a", "b"}. Returns an empty set when the
	 * header is absent.
	 */
	private Set<String> getResponseDirectives(Series<Header> responseHeaders) {
		Set<String> responseDirectives = new HashSet<String>();
		String[] directivesHeaders = responseHeaders.getValuesArray(
				"X-HTC-Directive", true);

		for (String directivesHeader : directivesHeaders) {
			for (String directive : directivesHeader.split(",")) {
				directive = directive.trim().toLowerCase();
				responseDirectives.add(directive);
			}
		}

		return responseDirectives;
	}

	private void triggerSelfUpdate() {
		LOGGER.info("Triggering self-update");
		AppUpdateManager.get(context).checkForUpdateAndApply();
	}

	/**
	 * Hook that runs the callable; any exception it throws propagates to the catch blocks in
	 * invokeWrappedResource.
	 */
	protected void callResource(final ResourceCallable srcr) {
		srcr.callResource();
	}

	/**
	 * Reads the status from clientResource's current response rather than from resp, and turns its
	 * code, description and throwable into an AppServerCommunicationException. It must always
	 * throw, because invokeWrappedResource treats a return as illegal.
	 */
	protected void defaultErrorHandler(Response resp)
			throws AppServerCommunicationException {
		LOGGER.debug("Default error handler.");

		Status status = clientResource.getResponse().getStatus();
		LOGGER.debug(
				"Processing unhandled error response with status={} as a ClientCommunicationException",
				status);

		throw new AppServerCommunicationException(status.getCode(), status.getDescription(), status.getThrowable());
	}

	/**
	 * Reads and discards whatever is left of the response entity. An IOException is only logged,
	 * so the finally block that calls this never replaces the outcome of the call.
	 */
	protected void finishResourceCall() {
		try {
			Representation response = clientResource.getResponseEntity();

			if (response != null) {
				response.exhaust();
			}
		} catch (IOException e) {
			LOGGER.error("IOException exhausting response", e);
		}
	}

	/**
	 * Empty hook: returning without throwing makes invokeWrappedResource stop retrying and fall
	 * through to defaultErrorHandler.
	 */
	protected void handleClientError(Response resp) throws NeedsInitializationException,
			ApkNotOnServerException, AppServiceErrorException, AppAccountUnavailableException,
			AppAuthenticationFailedException, VersionException {
	}

	/**
	 * Empty hook with the same contract as handleClientError: throw to report the failure, or
	 * return to reach defaultErrorHandler.
	 */
	protected void handleConnectorError(Response resp)
			throws ApkNotOnServerException, AppAccountUnavailableException,
			AppAuthenticationFailedException, AppNetworkUnavailableException,
			AppServiceErrorException, NeedsInitializationException, VersionException {

	}

	/**
	 * Each directive is compared against three known ones, and unmatched directives are ignored.
	 * If both the enable-tracer and disable-tracer directives arrive together, the final tracer
	 * state depends on the set's iteration order.
	 */
	protected void handleDirectives(Set<String> directives) {
		LOGGER.info("handleDirectives: {}", directives);

		for (String directive : directives) {
			if (Directive.TRIGGER_SELF_UPDATE.matches(directive)) {
				LOGGER.info("Handling directive: {}",
						Directive.TRIGGER_SELF_UPDATE);
				triggerSelfUpdate();
			} else if (Directive.ENABLE_TRACER.matches(directive)) {
				LOGGER.info("Handling directive: {}", Directive.ENABLE_TRACER);
				enableTracer(true);
			} else if (Directive.DISABLE_TRACER.matches(directive)) {
				LOGGER.info("Handling directive: {}", Directive.DISABLE_TRACER);
				enableTracer(false);
			}
		}
	}

	/**
	 * Connector errors are checked first, then redirection, client and server errors. A status
	 * that matches none of them returns without action, so the call ends in defaultErrorHandler.
	 */
	protected void handleError(Response resp) throws ApkNotOnServerException,
			AppAccountUnavailableException, AppAuthenticationFailedException,
			AppNetworkUnavailableException, AppServiceErrorException,
			AppServiceUnavailableException, NeedsInitializationException,
			VersionException {
		LOGGER.debug("Handle error: status={}", resp.getStatus());

		Status status = resp.getStatus();
		if (status.isConnectorError()) {
			LOGGER.debug("Dispatching to connector error handler.");
			handleConnectorError(resp);
		} else if (status.isRedirection()) {
			LOGGER.debug("Dispatching to redirection handler.");
			handleRedirection(resp);
		} else if (status.isClientError()) {
			LOGGER.debug("Dispatching to client error handler.");
			handleClientError(resp);
		} else if (status.isServerError()) {
			LOGGER.debug("Dispatching to server error handler.");
			handleServerError(resp);
		}
	}

	/**
	 * The base version only logs. An override throws to report the error; returning makes the loop
	 * break and the default handler run.
	 */
	protected void handleFrameworkError(FrameworkException e)
			throws AppAccountUnavailableException, AppAuthenticationFailedException {
		LOGGER.debug("Handle framework error: {}", e.toString());
	}
	
	protected void handleRedirection(Response resp) {
		// Not handled
	}

	protected void handleResponseSideEffects(Response response) {
		LOGGER.debug("handleResponseSideEffects");

		Series<Header> responseHeaders = ClientResourceUtils
				.getResponseHeaders(response);
		handleDirectives(getResponseDirectives(responseHeaders));
	}

	/**
	 * Only 503 gets further handling; any other 5xx status returns here and ends in
	 * defaultErrorHandler.
	 */
	protected void handleServerError(Response resp)
			throws AppServiceUnavailableException {
		// 503
		if (Status.SERVER_ERROR_SERVICE_UNAVAILABLE.equals(resp.getStatus())) {
			LOGGER.debug("Dispatching to service unavailable handler");
			handleServiceUnavailable(resp);
		}
	}

	protected void handleServiceUnavailable(Response resp)
			throws AppServiceUnavailableException {
		// The Retry-After value is parsed as an HTTP date. With no such header,
		// onServiceUnavailable is not called and the call falls through to the default handler.
		String strRetryAfter = ClientResourceUtils.getResponseHeader(resp, "Retry-After");
		if (strRetryAfter != null) {
			onServiceUnavailable(DateUtils.parse(strRetryAfter));
		}
	}

	@Override
	protected void invokeWrappedResource(ResourceCallable srcr)
			throws ApkNotOnServerException, AppAccountUnavailableException,
			AppAuthenticationFailedException, AppServerCommunicationException,
			AppServiceErrorException, AppServiceUnavailableException,
			NeedsInitializationException, VersionException {
		// Runs once per invocation rather than once per attempt, so any state it resets persists
		// across the retries of a single call.
		setupResourceCall();

		for (int retryCount = 0; retryCount < maxRetryCount; ++retryCount) {
			LOGGER.debug("Call resource: retryCount={}", retryCount);
			// The outer try catches a RetryRequestException thrown by the call or by any handler,
			// and only after the inner finally has drained the response; the loop then moves on to
			// its next attempt.
			try {
				try {
					callResource(srcr);
					return; // We're done!
				} catch (FrameworkException ex) {
					handleFrameworkError(ex);
					LOGGER.debug("The framework handler elected to not handle the framework exception.");
					// Uses break rather than return so that an unhandled error still reaches
					// defaultErrorHandler below the loop.
					break;
				} catch (ResourceException e) {
					handleError(clientResource.getResponse());
					LOGGER.debug("The error handler elected to not handle the HTTP or client connector exception.");
					break;
				} finally {
					// Runs on success, on break and when an exception propagates, so the previous
					// entity is always drained before a retry.
					finishResourceCall();
				}
			} catch (RetryRequestException e) {
				// A handler asked for the request to be repeated.
			}
			LOGGER.debug("A handler indicated that the original request should be retried.");
		}

		// Reached when a handler returned without throwing, or when every attempt asked for a
		// retry: with maxRetryCount 2, two RetryRequestExceptions in a row end up here.
		LOGGER.debug("Dispatching to default error handler.");
		defaultErrorHandler(clientResource.getResponse());
		throw new IllegalStateException(
				"Default error handler not allowed to return.");
	}

	/**
	 * Receives the parsed Retry-After date; an implementation throws to report that the service is
	 * unavailable.
	 */
	protected abstract void onServiceUnavailable(Date retryAfter)
			throws AppServiceUnavailableException;

	protected void setupResourceCall() {
	}
}
