/*
 * Wraps a device client resource so that calls to the server run inside a closure, and the
 * resource is released after each run. Subclasses decide in invokeWrappedResource how a resource
 * callable is executed. withWrappedResource is the public entry point and forwards straight to
 * that hook. The backup service's checked exceptions pass through both paths unchanged.
 */
package com.htc.cs.rest.resource;

import android.content.Context;

import com.htc.cs.backup.service.model.ApkNotOnServerException;
import com.htc.cs.backup.service.model.AppAccountUnavailableException;
import com.htc.cs.backup.service.model.AppAuthenticationFailedException;
import com.htc.cs.backup.service.model.AppServerCommunicationException;
import com.htc.cs.backup.service.model.AppServiceErrorException;
import com.htc.cs.backup.service.model.AppServiceUnavailableException;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.exception.VersionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDeviceClientResourceProxy<U extends DeviceClientResource> {
    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDeviceClientResourceProxy.class);

    protected Context context;

    /**
     * Public and non-final, so callers can read or replace it directly; withServer releases
     * whatever resource this field holds at the time it runs.
     */
    public U clientResource;


    protected AbstractDeviceClientResourceProxy(Context context, U deviceClientResource) {
        this.context = context;
        this.clientResource = deviceClientResource;
    }

    public U getClientResource() {
        return clientResource;
    }

    /**
     * Subclass hook. ResourceCallable.callResource declares no checked exceptions, so any of the
     * listed exceptions can only come from the subclass's own code around that call.
     */
    protected abstract void invokeWrappedResource(AbstractDeviceClientResourceProxy.ResourceCallable resourceCallable) throws ApkNotOnServerException, AppAccountUnavailableException, AppAuthenticationFailedException, AppServerCommunicationException, AppServiceErrorException, AppServiceUnavailableException, NeedsInitializationException, VersionException;

    protected void withServer(AbstractDeviceClientResourceProxy.Closure serverClosure) throws ApkNotOnServerException, AppAccountUnavailableException, AppAuthenticationFailedException, AppServerCommunicationException, AppServiceErrorException, AppServiceUnavailableException, NeedsInitializationException, VersionException {
        try {

            // Whatever the closure throws propagates to the caller unchanged, but only after the
            // finally block below has run.
            serverClosure.call();

            return;

        }

        finally {
            // The finally block runs whether the closure returns normally or throws, so every
            // withServer call ends by releasing the client resource.
            LOGGER.debug("Releasing resource");
            clientResource.release();
        }
    }

    public void withWrappedResource(AbstractDeviceClientResourceProxy.ResourceCallable resourceCallable) throws ApkNotOnServerException, AppAccountUnavailableException, AppAuthenticationFailedException, AppServerCommunicationException, AppServiceErrorException, AppServiceUnavailableException, NeedsInitializationException, VersionException {

        invokeWrappedResource(resourceCallable);
    }

    /**
     * Unlike ResourceCallable, this callback may throw the service's checked exceptions, which
     * withServer passes on to its caller.
     */
    public interface Closure {
        public void call() throws ApkNotOnServerException, AppAccountUnavailableException, AppAuthenticationFailedException, AppServerCommunicationException, AppServiceErrorException, AppServiceUnavailableException, NeedsInitializationException, VersionException;
    }

    public interface ResourceCallable {
        public void callResource();
    }

}
