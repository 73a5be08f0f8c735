// Stand-in for Restlet (org.restlet.Component): a container of client connectors (and server protocols) sharing one context.
package org.restlet;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;

/**
 * A component. Calls made in its context, or in any child of it, go to the first of its clients
 * that serves the protocol of the target URI; riap: calls stay inside when RIAP is among its servers.
 */
public class Component {

    /** The client connectors of a component; a protocol added alone gets a client of its own. */
    public class ClientList extends CopyOnWriteArrayList<Client> {
        private static final long serialVersionUID = 1L;

        public boolean add(Protocol protocol) {
            return add(new Client(getContext().createChildContext(), Arrays.asList(protocol)));
        }
    }

    private final Context context = new Context();
    private final ClientList clients = new ClientList();
    private final List<Protocol> servers = new CopyOnWriteArrayList<Protocol>();
    private volatile String name;
    private volatile String description;
    private volatile String owner;
    /** Carries the internal calls when the component serves RIAP. */
    private final Client riapClient = new Client(context, Arrays.asList(Protocol.RIAP));

    public Component() {
        context.setClientDispatcher(new Client(context, Arrays.<Protocol>asList()) {
            @Override
            public void handle(Request request, Response response) {
                Reference ref = request.getResourceRef();
                Protocol protocol = (ref == null) ? null : ref.getSchemeProtocol();
                for (Client client : clients) {
                    if (client.getProtocols().contains(protocol)) {
                        client.handle(request, response);
                        return;
                    }
                }
                if (Protocol.RIAP.equals(protocol) && servers.contains(Protocol.RIAP)) {
                    riapClient.handle(request, response);
                    return;
                }
                response.setStatus(new Status(Status.CONNECTOR_ERROR_INTERNAL.getCode(),
                    Status.CONNECTOR_ERROR_INTERNAL.getReasonPhrase(),
                    "No client connector of the component supports the protocol " + protocol, null));
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public ClientList getClients() {
        return clients;
    }

    /** The protocols this component serves to its own applications. */
    public List<Protocol> getServers() {
        return servers;
    }

    /** A component is not part of an application, so this is null unless a subclass keeps one. */
    public Application getApplication() {
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /** Starts every client connector, so each has its helper before the first call. */
    public void start() throws Exception {
        for (Client client : clients) {
            client.start();
        }
    }
}
