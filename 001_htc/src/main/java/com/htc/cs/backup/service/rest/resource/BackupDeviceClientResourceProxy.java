package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.backup.service.model.ApkNotOnServerException;
import com.htc.cs.backup.service.model.AppAccountUnavailableException;
import com.htc.cs.backup.service.model.AppAuthenticationFailedException;
import com.htc.cs.backup.service.model.AppException;
import com.htc.cs.backup.service.model.AppNetworkUnavailableException;
import com.htc.cs.backup.service.model.AppServerCommunicationException;
import com.htc.cs.backup.service.model.AppServiceErrorException;
import com.htc.cs.backup.service.model.AppServiceUnavailableException;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.exception.VersionException;
import com.htc.cs.rest.exception.ClientCommunicationStatus;
import com.htc.cs.rest.resource.DeviceClientResource;
import com.htc.cs.rest.resource.DeviceClientResourceProxy;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.restlet.Response;
import org.restlet.data.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy that wraps DeviceClientResource with Backup Service-specific behaviors
 * 
 * @param <U>
 *            type of underlying DeviceClientResource
 */
public abstract class BackupDeviceClientResourceProxy<U extends DeviceClientResource> extends DeviceClientResourceProxy<U> {

    /** Interface used by {@link #callResource(Callable)} to track methods */
    public static interface Callable<T> {
        /**
         * Unlike java.util.concurrent.Callable, call declares no checked exceptions, so wrapped
         * calls cannot throw them directly.
         */
        T call();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupDeviceClientResourceProxy.class);

    protected BackupDeviceClientResourceProxy(Context context, U clientResource) {
        super(context, clientResource);
    }

    /**
     * Override parent callResource method to throw AppException and return generic type
     * 
     * @param callable
     *            reference to method that will wrap a Backup Service API call
     * 
     * @return result of call
     * 
     * @throws AppException
     *             if any error occurs
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    protected <T> T callResource(final Callable<T> callable) {
        // The result leaves the nested anonymous classes through this list, because they cannot
        // assign a local variable.
        final List<T> list = new ArrayList<T>();
        try {
            withServer(new Closure() {

                public void call()
                                   throws ApkNotOnServerException, AppAccountUnavailableException,
                                   AppAuthenticationFailedException, AppServerCommunicationException,
                                   AppServiceErrorException, AppServiceUnavailableException,
                                   NeedsInitializationException, VersionException {
                    withWrappedResource(new ResourceCallable() {

                        public void callResource() {
                            // Storing at index 0 pairs with get(0) below; a null result is stored
                            // and returned as null.
                            list.add(0,
                                     callable.call());
                        }
                    });
                }
            });
            // If the callable was never invoked, the list is empty and get(0) throws
            // IndexOutOfBoundsException.
            return list.get(0);

        } catch (RuntimeException e) {
            // propagate run time exceptions "as is" - no rewrapping
            throw e;

        } catch (final Exception e) {
            // rethrow one of the AppExceptions declared by the closure above;
            // any other checked exception is unexpected
            if (e instanceof AppException) {
                // SneakyThrows lets this checked AppException escape even though the method
                // declares no throws clause.
                throw (AppException) e;
            } else {
                throw new IllegalStateException("Closure did not throw a AppException: " + e);
            }
        }
    }

    @Override
    protected void defaultErrorHandler(Response restResponse)
                                                             throws AppServerCommunicationException {
        // Every status that reaches this handler becomes an AppServerCommunicationException
        // carrying its code, description and throwable.
        Status status = restResponse.getStatus();

        // get error code and description
        int code = status.getCode();
        String description = status.getDescription();
        Throwable cause = status.getThrowable();

        // Only the logging depends on the debug flag; the exception is thrown either way.
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            LOGGER.error("Server communication exception: code=[{}] description=[{}] cause=[{}]",
                         new Object[] { code, description, cause });
        }

        // throw AppServerCommunicationException
        throw new AppServerCommunicationException(code, description, cause);
    }

    /**
     * Override the parent error handler method.
     * 
     * @param restResponse
     * @throws ApkNotOnServerException
     * @throws AppAccountUnavailableException
     * @throws AppAuthenticationFailedException
     * @throws AppNetworkUnavailableException
     * @throws AppServiceErrorException
     * @throws NeedsInitializationException
     * @throws VersionException
     */
    @Override
    protected void handleConnectorError(Response restResponse)
                                                              throws ApkNotOnServerException, AppAccountUnavailableException,
                                                              AppAuthenticationFailedException, AppNetworkUnavailableException,
                                                              AppServiceErrorException, NeedsInitializationException,
                                                              VersionException {

        super.handleClientError(restResponse);

        Status status = restResponse.getStatus();

        // get error code and description
        int code = status.getCode();
        String description = status.getDescription();

        // Only the network-unavailable status is mapped here. Any other status returns normally
        // unless the super call threw.
        if (ClientCommunicationStatus.NETWORK_UNAVAILABLE.equals(status)) {
            LOGGER.info("Network is unavailable: code={} description={}",
                        code,
                        description);
            throw new AppNetworkUnavailableException(code,
                                                     description);
        }
    }

    @Override
    protected void onServiceUnavailable(Date date)
                                                  throws AppServiceUnavailableException {
        LOGGER.info("onServiceUnavailable: retry after date={}",
                    date);

        // This always throws, and the retry date travels inside the exception.
        throw new AppServiceUnavailableException(date);
    }
}
