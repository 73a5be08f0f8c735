// Stand-in for Restlet (org.restlet.data.ClientInfo): what a request says about its client (User-Agent, Accept).
package org.restlet.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client side of a request: its agent name (sent as User-Agent) and the media types it accepts
 * (sent as Accept).
 */
public class ClientInfo {

    private volatile String agent;
    private final List<MediaType> acceptedMediaTypes = new CopyOnWriteArrayList<MediaType>();

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public List<MediaType> getAcceptedMediaTypes() {
        return acceptedMediaTypes;
    }
}
