// Stand-in for Restlet (org.restlet.resource.ResourceException): the unchecked exception a ClientResource call ends with when its status is an error.
package org.restlet.resource;

import org.restlet.data.Status;

/**
 * Carries the error status of a call; its cause is the status's throwable, if any.
 */
public class ResourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Status status;

    public ResourceException(Status status) {
        super(String.valueOf(status), status == null ? null : status.getThrowable());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
