// Stand-in for Restlet (org.restlet.engine.local.RiapClientHelper): the client connector for riap: URIs, calls to applications inside the component.
package org.restlet.engine.local;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.ClientHelper;

/**
 * Internal calls go to the resources that the component's applications attach. The applications
 * of this stand-in attach none, so every riap: URI is answered "not found".
 */
public class RiapClientHelper extends ClientHelper {

    public RiapClientHelper(Client client) {
        super(client);
        getProtocols().add(Protocol.RIAP);
    }

    @Override
    public void handle(Request request, Response response) {
        response.setStatus(new Status(Status.CLIENT_ERROR_NOT_FOUND.getCode(),
            Status.CLIENT_ERROR_NOT_FOUND.getReasonPhrase(),
            "No resource is attached at " + request.getResourceRef(), null));
    }
}
