/*
 * Adds service-level error handling to the device proxy. A 400 or 412 response has its body parsed
 * as a JSON error payload: a payload with the invalid-auth-key code triggers one key renewal
 * followed by a retry, and any other recognised code goes to onServiceError. A renew-authkey
 * directive on any response also renews the key, and the remaining directives go to the base
 * handling. renewAuthKeyAttempted is reset at the start of each invocation, so a second
 * invalid-key error in the same invocation goes to onAuthenticationException.
 */
package com.htc.cs.rest.resource;

import android.content.Context;

import com.htc.cs.accnt.AuthenticationException;
import com.htc.cs.accnt.AuthenticationFailedException;
import com.htc.cs.backup.service.model.ApkNotOnServerException;
import com.htc.cs.backup.service.model.AppAccountUnavailableException;
import com.htc.cs.backup.service.model.AppAuthenticationFailedException;
import com.htc.cs.backup.service.model.AppServiceErrorException;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.exception.VersionException;
import com.htc.cs.exception.FrameworkException;
import com.htc.cs.rest.Directive;
import com.htc.cs.rest.exception.ErrorResponsePayload;
import com.htc.cs.rest.exception.IErrorResponsePayload;
import com.htc.cs.rest.exception.RetryRequestException;
import com.htc.cs.rest.exception.ServiceErrorStatus;
import com.htc.cs.util.JsonUtils;

import java.util.HashSet;
import java.util.Set;

import org.restlet.Response;
import org.restlet.data.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceClientResourceProxy<U extends ServiceClientResource> extends DeviceClientResourceProxy<U> {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(ServiceClientResourceProxy.class);
	
	/**
	 * True once an error-driven renewal has been tried in the current invocation. Renewals
	 * triggered by directives do not set it.
	 */
	private boolean renewAuthKeyAttempted;	

	protected ServiceClientResourceProxy(Context context, U res) {
		super(context, res);
	}
	
	/**
	 * Overridable target class for parsing error bodies in parseServiceResponseEntity.
	 */
	protected Class<? extends IErrorResponsePayload> getErrorResponsePayloadClass() {
		return ErrorResponsePayload.class;
	}
	
	@Override
	protected void handleClientError(Response resp) 
			throws NeedsInitializationException, ApkNotOnServerException,
			AppServiceErrorException, AppAccountUnavailableException,
			AppAuthenticationFailedException, VersionException {
		// Any client status other than 400 or 412 returns here and ends in the default error
		// handler.
		super.handleClientError(resp);
		Status status = resp.getStatus();
		
		if (Status.CLIENT_ERROR_BAD_REQUEST.equals(status)) {
			LOGGER.debug("Dispatching BAD_REQUEST to service error handler");
			handleServiceError(resp);
		} else if (Status.CLIENT_ERROR_PRECONDITION_FAILED.equals(status)) {
			LOGGER.debug("Dispatching PRECONDITION_FAILED to service error handler");
			handleServiceError(resp);
		}
	}
	
	@Override
	protected void handleDirectives(Set<String> directives) {
		LOGGER.info("handleDirectives: {}", directives);
		// Removals are made on a copy while the original set is iterated, so renewal directives
		// are handled once here and never reach the base handler.
		Set<String> remainingDirectives = new HashSet<String>();
		remainingDirectives.addAll(directives);
		
		// Handle auth key renewal
		for (String directive : directives) {
			LOGGER.info("Check directive: {}", directive);
			
			if (Directive.RENEW_AUTHKEY.matches(directive)) {
				LOGGER.info("Handling directive: {}", Directive.RENEW_AUTHKEY);
				((ServiceClientResource) clientResource).renewAuthKey();
				remainingDirectives.remove(directive);
			}
		}
		super.handleDirectives(remainingDirectives);
	}
	
	@Override
	protected void handleFrameworkError(FrameworkException e)
			throws AppAccountUnavailableException, AppAuthenticationFailedException {
		super.handleFrameworkError(e);
		// Only AuthenticationException subtypes are forwarded. Any other framework error returns,
		// and the call ends in the default error handler.
		if (e instanceof AuthenticationException) {
			AuthenticationException aex = (AuthenticationException)e;
			onAuthenticationException(aex);
		}
	}
	
	protected abstract void onAuthenticationException(AuthenticationException ex)
			throws AppAccountUnavailableException, AppAuthenticationFailedException;
	
	protected void handleServiceError(Response resp) 
			throws AppAccountUnavailableException, AppAuthenticationFailedException, AppServiceErrorException {
		final Status status = resp.getStatus();
		LOGGER.info("Handle service error:");
		LOGGER.info(" rest status={}", status);
		
		// A null payload, meaning no body, an unparsed body or an unknown code, returns without
		// throwing, so the response falls through to the default error handler.
		IErrorResponsePayload error = parseServiceResponse(resp);
		if (error == null) {
			LOGGER.info("No error payload...continue handling as normal client error.");
		} else {
			LOGGER.info(" service error code={}", error.getCode());
			LOGGER.info(" service error message={}", error.getMessage());
			LOGGER.info(" service error data={}", error.getData() == null ? "<none>" : error.getData());

            onHandleServiceError(status, error);

        }
	}

    protected void onHandleServiceError(Status status, IErrorResponsePayload error)
            throws AppAccountUnavailableException, AppAuthenticationFailedException, AppServiceErrorException {
        final int code = error.getCode();

        if (ServiceErrorStatus.INVALID_AUTHKEY.getCode() == code) {

            final String errorMsg = ServiceErrorStatus.INVALID_AUTHKEY.getDescription();
            LOGGER.info("Invalid authKey: {}", errorMsg);

            // A second invalid-key error in the same invocation means the renewed key was also
            // rejected, so the failure is reported instead of renewing again.
            if (renewAuthKeyAttempted) {
                LOGGER.debug("AuthKey renewal failed...abort");

                AuthenticationFailedException afe = new AuthenticationFailedException(errorMsg);
                onAuthenticationException(afe);
                // onAuthenticationException is expected to throw; this line guards against an
                // implementation that returns.
                throw new IllegalStateException("onAuthenticationException() not allowed to return");
            }

            LOGGER.debug("Attempt AuthKey renewal...");
            // The flag is set before renewAuthKey runs, so a renewal that throws still counts as
            // the one attempt.
            renewAuthKeyAttempted = true;
            try {
                ((ServiceClientResource) clientResource).renewAuthKey();
            } catch (AuthenticationException e) {
                onAuthenticationException(e);
                throw new IllegalStateException("onAuthenticationException() not allowed to return");
            }
            LOGGER.debug("AuthKey renewed...retry request.");

            // Caught by the retry loop in invokeWrappedResource. With the default of two attempts,
            // the resend after renewal is the final one.
            throw new RetryRequestException();
        }

        onServiceError(status, error);
    }
	
	protected abstract void onServiceError(Status status, IErrorResponsePayload error)
			throws AppServiceErrorException;
	
	/**
	 * Codes equal to UNKNOWN_STATUS are logged and mapped to null, so callers treat them the same
	 * as a missing payload.
	 */
	protected IErrorResponsePayload parseServiceResponse(Response resp) {
		IErrorResponsePayload payLoad = null;
		
		IErrorResponsePayload errorRespPayLoad = parseServiceResponseEntity(resp.getEntityAsText());
		if (errorRespPayLoad == null) {
			LOGGER.info("No response payload available.");
		} else if (errorRespPayLoad.getCode() == ServiceErrorStatus.UNKNOWN_STATUS.getCode()) {
			LOGGER.warn("Unknown service error in payload: code={} message={}",
					errorRespPayLoad.getCode(), errorRespPayLoad.getMessage());
		} else {
			payLoad = errorRespPayLoad;
		}
		return payLoad;
	}
	
	protected IErrorResponsePayload parseServiceResponseEntity(String entityAsText) {
		return JsonUtils.safeParseJson(entityAsText, getErrorResponsePayloadClass());
	}
	
	@Override
	protected void setupResourceCall() {
		// Replaces the base's empty hook. It runs once per invocation rather than per attempt, so
		// the renewal limit holds across retries.
		renewAuthKeyAttempted = false;
	}
}
