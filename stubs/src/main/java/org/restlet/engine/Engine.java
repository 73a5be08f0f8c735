// Stand-in for Restlet (org.restlet.engine.Engine): the process-wide registry of client connector helpers and converters.
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Client;
import org.restlet.data.Protocol;

/**
 * The registry from which a Client gets its helper: the first registered helper serving one of the
 * client's protocols is instantiated again for that client.
 */
public class Engine {

    private static volatile Engine instance;

    private final List<ClientHelper> registeredClients = new CopyOnWriteArrayList<ClientHelper>();
    private final List<Object> registeredConverters = new CopyOnWriteArrayList<Object>();

    /**
     * Installs a new engine with empty registries as the process-wide instance.
     *
     * @param discoverPlugins ignored here: helpers are only ever registered by hand.
     */
    public static synchronized Engine register(boolean discoverPlugins) {
        instance = new Engine();
        return instance;
    }

    /** @return the process-wide engine, installed on first use. */
    public static Engine getInstance() {
        Engine engine = instance;
        if (engine == null) {
            synchronized (Engine.class) {
                if (instance == null) {
                    instance = new Engine();
                }
                engine = instance;
            }
        }
        return engine;
    }

    /** The client helpers that new clients are served by, in order of preference. */
    public List<ClientHelper> getRegisteredClients() {
        return registeredClients;
    }

    /** The converters between entities and objects. */
    public List<Object> getRegisteredConverters() {
        return registeredConverters;
    }

    /**
     * @return a new helper for the client, of the class of the first registered helper that serves
     *         one of its protocols, or null when none does.
     */
    public ClientHelper createHelper(Client client) {
        for (ClientHelper registered : registeredClients) {
            for (Protocol protocol : client.getProtocols()) {
                if (registered.getProtocols().contains(protocol)) {
                    try {
                        return registered.getClass().getConstructor(Client.class).newInstance(client);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create client helper " + registered.getClass().getName(), e);
                    }
                }
            }
        }
        return null;
    }
}
