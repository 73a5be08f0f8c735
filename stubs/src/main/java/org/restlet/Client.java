// Stand-in for Restlet (org.restlet.Client): a client connector for some protocols, sending calls through the helper the Engine gives it.
package org.restlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.ClientHelper;
import org.restlet.engine.Engine;

/**
 * A client connector. Its context holds the settings its helper reads (timeouts, redirects, hostname
 * verifier); the helper is created from the helpers registered with the Engine for its protocols.
 */
public class Client {

    private final Context context;
    private final List<Protocol> protocols;
    private volatile ClientHelper helper;

    public Client(Context context, List<Protocol> protocols) {
        this.context = (context == null) ? new Context() : context;
        this.protocols = Collections.unmodifiableList(new ArrayList<Protocol>(protocols));
    }

    public Context getContext() {
        return context;
    }

    public List<Protocol> getProtocols() {
        return protocols;
    }

    /** Creates the helper now rather than on the first call. */
    public void start() throws Exception {
        getHelper();
    }

    private ClientHelper getHelper() {
        if (helper == null) {
            synchronized (this) {
                if (helper == null) {
                    helper = Engine.getInstance().createHelper(this);
                }
            }
        }
        return helper;
    }

    /**
     * Sends the request and fills in the response. Without a helper for these protocols the
     * response gets a connector error.
     */
    public void handle(Request request, Response response) {
        ClientHelper clientHelper = getHelper();
        if (clientHelper == null) {
            response.setStatus(new Status(Status.CONNECTOR_ERROR_INTERNAL.getCode(),
                Status.CONNECTOR_ERROR_INTERNAL.getReasonPhrase(),
                "No available client connector supports the required protocol: " + protocols, null));
            return;
        }
        clientHelper.handle(request, response);
    }
}
