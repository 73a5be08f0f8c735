// Stand-in for Restlet (org.restlet.Context): attributes, string parameters and the way out to the client connectors.
package org.restlet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.util.Series;

/**
 * Settings shared by the parts of a component. A child context has its own attributes and
 * parameters and reaches the client connectors through its parent.
 */
public class Context {

    private final Context parent;
    private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private final Series<String> parameters = new Series<String>(String.class);
    private volatile Client clientDispatcher;

    public Context() {
        this(null);
    }

    private Context(Context parent) {
        this.parent = parent;
    }

    /** @return a new context whose client calls go out through this one. */
    public Context createChildContext() {
        return new Context(this);
    }

    /** Object-valued settings, such as a connector's "hostnameVerifier". */
    public ConcurrentMap<String, Object> getAttributes() {
        return attributes;
    }

    /** String-valued settings, such as a connector's timeouts. */
    public Series<String> getParameters() {
        return parameters;
    }

    /**
     * @return the client that sends the calls made in this context (the component's client
     *         connectors), or null when no component set one up.
     */
    public Client getClientDispatcher() {
        Client dispatcher = clientDispatcher;
        if (dispatcher == null && parent != null) {
            dispatcher = parent.getClientDispatcher();
        }
        return dispatcher;
    }

    void setClientDispatcher(Client clientDispatcher) {
        this.clientDispatcher = clientDispatcher;
    }
}
