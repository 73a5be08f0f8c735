// Stand-in for Restlet (org.restlet.Response): the answer to a Request: status, attributes (response headers), location and entity.
package org.restlet;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * A response. The connector puts the received HTTP headers in the attributes under
 * "org.restlet.http.headers" as a Series of Header.
 */
public class Response {

    private final Request request;
    private volatile Status status = Status.SUCCESS_OK;
    private volatile Reference locationRef;
    private volatile Representation entity;
    private volatile String entityText;
    private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    public Response(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /** @return the Location of the response (a redirect or a created resource), or null. */
    public Reference getLocationRef() {
        return locationRef;
    }

    public void setLocationRef(Reference locationRef) {
        this.locationRef = locationRef;
    }

    public Representation getEntity() {
        return entity;
    }

    public void setEntity(Representation entity) {
        this.entity = entity;
        this.entityText = null;
    }

    /**
     * Reads the entity as text the first time and returns the same text afterwards.
     *
     * @return the text, or null when there is no entity or it cannot be read.
     */
    public synchronized String getEntityAsText() {
        if (entityText == null && entity != null) {
            try {
                entityText = entity.getText();
            } catch (IOException e) {
                entityText = null;
            }
        }
        return entityText;
    }

    public ConcurrentMap<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return status + " for " + request;
    }
}
