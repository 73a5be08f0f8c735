package com.htc.cs.rest.resource;

import com.htc.cs.backup.service.model.ApkNotOnServerException;
import com.htc.cs.backup.service.model.AppAccountUnavailableException;
import com.htc.cs.backup.service.model.AppAuthenticationFailedException;
import com.htc.cs.backup.service.model.AppServerCommunicationException;
import com.htc.cs.backup.service.model.AppServiceErrorException;
import com.htc.cs.backup.service.model.AppServiceUnavailableException;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.exception.VersionException;

/**
 * Body run by withServer. It may throw any checked exception withServer declares, and the resource
 * is released whichever way it ends.
 */
public interface AbstractDeviceClientResourceProxy$Closure {
    public void call() throws ApkNotOnServerException, AppAccountUnavailableException, AppAuthenticationFailedException, AppServerCommunicationException, AppServiceErrorException, AppServiceUnavailableException, NeedsInitializationException, VersionException;
}
