// Stand-in for Restlet (org.restlet.Request): an outgoing call: method, target URI, client info, attributes (extra headers) and entity.
package org.restlet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.data.ClientInfo;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

/**
 * A request. Extra HTTP headers live in the attributes under "org.restlet.http.headers" as a
 * Series of Header.
 */
public class Request {

    private volatile String method;
    private volatile Reference resourceRef;
    private volatile Representation entity;
    private final ClientInfo clientInfo = new ClientInfo();
    private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    /**
     * @param method the method name, such as "GET".
     * @param resourceRef the target URI.
     */
    public Request(String method, Reference resourceRef) {
        this.method = method;
        this.resourceRef = resourceRef;
    }

    /** @return the method name, such as "GET" or "PUT". */
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Reference getResourceRef() {
        return resourceRef;
    }

    public void setResourceRef(Reference resourceRef) {
        this.resourceRef = resourceRef;
    }

    public Representation getEntity() {
        return entity;
    }

    public void setEntity(Representation entity) {
        this.entity = entity;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public ConcurrentMap<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return method + " " + resourceRef;
    }
}
