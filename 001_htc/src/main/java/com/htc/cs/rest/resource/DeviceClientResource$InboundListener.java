package com.htc.cs.rest.resource;

import org.restlet.Response;

/**
 * Called on each response before ClientResource handles it, under the listener lock.
 */
public interface DeviceClientResource$InboundListener<T extends DeviceClientResource> {
    void onInbound(T clientResource, Response response);
}
