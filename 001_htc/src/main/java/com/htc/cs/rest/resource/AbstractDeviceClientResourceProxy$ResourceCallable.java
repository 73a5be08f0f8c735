package com.htc.cs.rest.resource;

/**
 * Declares no checked exceptions, so only unchecked ones can leave callResource.
 */
public interface AbstractDeviceClientResourceProxy$ResourceCallable {
    public void callResource();
}
