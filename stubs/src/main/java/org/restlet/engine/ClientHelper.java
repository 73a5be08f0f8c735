// Stand-in for Restlet (org.restlet.engine.ClientHelper): the protocol implementation behind a Client.
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Protocol;

/**
 * Does the protocol work for one Client. Subclasses list their protocols in the constructor and
 * must keep a public constructor taking the Client, which the Engine calls to create the helper of
 * each new Client from the registered one.
 */
public abstract class ClientHelper {

    private final Client helped;
    private final List<Protocol> protocols = new CopyOnWriteArrayList<Protocol>();

    /**
     * @param client the client helped, or null for a helper that is only registered with the Engine.
     */
    public ClientHelper(Client client) {
        this.helped = client;
    }

    /** @return the client helped, or null. */
    public Client getHelped() {
        return helped;
    }

    public List<Protocol> getProtocols() {
        return protocols;
    }

    /** Sends the request and fills in the response: status, headers, location and entity. */
    public abstract void handle(Request request, Response response);
}
