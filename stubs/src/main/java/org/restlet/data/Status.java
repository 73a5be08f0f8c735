// Stand-in for Restlet (org.restlet.data.Status): an HTTP status, or a connector status (1000-1099) for a call that failed on the client side.
package org.restlet.data;

/**
 * A response status: a code, a reason phrase, an optional description and, for connector errors,
 * the throwable that caused it. Two statuses are equal when their codes are equal.
 */
public final class Status {

    public static final Status SUCCESS_OK = new Status(200, "OK", "The request has succeeded", null);
    public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content", "The server has fulfilled the request but does not need to return an entity", null);
    public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request", "The request could not be understood by the server due to malformed syntax", null);
    public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden", "The server understood the request, but is refusing to fulfill it", null);
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found", "The server has not found anything matching the request URI", null);
    public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed", "The method specified in the request is not allowed for the resource identified by the request URI", null);
    public static final Status CLIENT_ERROR_CONFLICT = new Status(409, "Conflict", "The request could not be completed due to a conflict with the current state of the resource", null);
    public static final Status CLIENT_ERROR_GONE = new Status(410, "Gone", "The requested resource is no longer available at the server and no forwarding address is known", null);
    public static final Status CLIENT_ERROR_PRECONDITION_FAILED = new Status(412, "Precondition Failed", "The precondition given in one or more of the request-header fields evaluated to false when it was tested on the server", null);
    public static final Status SERVER_ERROR_SERVICE_UNAVAILABLE = new Status(503, "Service Unavailable", "The server is currently unable to handle the request due to a temporary overloading or maintenance of the server", null);
    /** The connector could not connect to the remote server. */
    public static final Status CONNECTOR_ERROR_CONNECTION = new Status(1000, "Connection Error", "The connector failed to connect to the server", null);
    /** The connection was made, but sending the request or reading the response failed. */
    public static final Status CONNECTOR_ERROR_COMMUNICATION = new Status(1001, "Communication Error", "The connector failed to complete the communication with the server", null);
    /** The connector failed for a reason of its own. */
    public static final Status CONNECTOR_ERROR_INTERNAL = new Status(1002, "Internal Connector Error", "The connector encountered an unexpected condition which prevented it from fulfilling the request", null);

    private final int code;
    private final String reasonPhrase;
    private final String description;
    private final String uri;
    private final Throwable throwable;

    public Status(int code, String reasonPhrase, String description, String uri) {
        this(code, reasonPhrase, description, uri, null);
    }

    /**
     * The given status caused by the given throwable; the throwable's message, when it has one,
     * becomes the description.
     */
    public Status(Status status, Throwable throwable) {
        this(status.code, status.reasonPhrase,
            (throwable != null && throwable.getMessage() != null) ? throwable.getMessage() : status.description,
            status.uri, throwable);
    }

    private Status(int code, String reasonPhrase, String description, String uri, Throwable throwable) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
        this.description = description;
        this.uri = uri;
        this.throwable = throwable;
    }

    public int getCode() {
        return code;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getDescription() {
        return description;
    }

    public String getUri() {
        return uri;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean isRedirection() {
        return code >= 300 && code <= 399;
    }

    public boolean isClientError() {
        return code >= 400 && code <= 499;
    }

    public boolean isServerError() {
        return code >= 500 && code <= 599;
    }

    public boolean isConnectorError() {
        return code >= 1000 && code <= 1099;
    }

    public boolean isError() {
        return isClientError() || isServerError() || isConnectorError();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Status) && code == ((Status) o).code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    /** For example "Not Found (404) - The server has not found anything matching the request URI". */
    @Override
    public String toString() {
        return (reasonPhrase == null ? "Status" : reasonPhrase) + " (" + code + ")"
            + (description == null ? "" : " - " + description);
    }
}
