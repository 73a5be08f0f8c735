// Stand-in for Restlet (org.restlet.resource.ClientResource): the client side of one remote resource; each call goes out through the component's client connectors.
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.restlet.Application;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * A remote resource. The same request (target URI, client info, attributes holding the extra
 * headers) is reused by every call; each call gets a new response. A call goes through
 * {@link #handleOutbound(Request)}, which sends it, and {@link #handleInbound(Response)}, which
 * throws a {@link ResourceException} when the status is an error and otherwise gives the entity.
 */
public class ClientResource {

    /** Redirects followed at most for one call. */
    private static final int MAX_REDIRECTS = 10;

    private final Context context;
    private final Request request;
    private volatile Response response;
    private volatile Application application;
    private volatile boolean entityBuffering;
    private volatile boolean followingRedirects = true;

    /**
     * @param context the context whose client connectors send the calls.
     * @param uri the target URI.
     */
    public ClientResource(Context context, String uri) {
        this.context = context;
        this.request = new Request("GET", new Reference(uri));
    }

    public Request getRequest() {
        return request;
    }

    /** @return the response of the latest call, or null before the first one. */
    public Response getResponse() {
        return response;
    }

    /** @return the target URI of the request. */
    public Reference getReference() {
        return request.getResourceRef();
    }

    /** Calls then leave through the application's context. */
    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * When true, a request entity is written to memory before it is sent (so its size is known) and
     * a response entity is read whole before the call returns (so it can be read more than once).
     * When false, both are streamed.
     */
    public void setEntityBuffering(boolean entityBuffering) {
        this.entityBuffering = entityBuffering;
    }

    /** When true (the default), redirect responses with a Location are followed. */
    public void setFollowingRedirects(boolean followingRedirects) {
        this.followingRedirects = followingRedirects;
    }

    public Representation get() {
        return handle("GET", null, null);
    }

    public Representation get(MediaType mediaType) {
        return handle("GET", null, mediaType);
    }

    public Representation head(MediaType mediaType) {
        return handle("HEAD", null, mediaType);
    }

    public Representation put(Representation entity) {
        return handle("PUT", entity, null);
    }

    public Representation delete() {
        return handle("DELETE", null, null);
    }

    /** @return the entity of the latest response, or null. */
    public Representation getResponseEntity() {
        Response current = response;
        return (current == null) ? null : current.getEntity();
    }

    /** Frees the entity of the latest response. */
    public void release() {
        Representation entity = getResponseEntity();
        if (entity != null) {
            entity.release();
        }
    }

    private Representation handle(String method, Representation entity, MediaType accepted) {
        request.setMethod(method);
        request.setEntity(entity);
        request.getClientInfo().getAcceptedMediaTypes().clear();
        if (accepted != null) {
            request.getClientInfo().getAcceptedMediaTypes().add(accepted);
        }
        response = new Response(request);
        return handleInbound(handleOutbound(request));
    }

    /**
     * Sends the request and fills in the current response, following redirects when asked to.
     *
     * @return the response.
     */
    public Response handleOutbound(Request request) {
        Response current = response;
        if (current == null || current.getRequest() != request) {
            current = new Response(request);
            response = current;
        }
        if (entityBuffering && request.getEntity() != null) {
            try {
                request.setEntity(buffer(request.getEntity()));
            } catch (IOException e) {
                current.setStatus(new Status(Status.CONNECTOR_ERROR_INTERNAL, e));
                return current;
            }
        }
        send(request, current);

        Reference original = request.getResourceRef();
        try {
            for (int i = 0; followingRedirects && i < MAX_REDIRECTS && isFollowableRedirect(current); i++) {
                request.setResourceRef(current.getLocationRef());
                if (current.getStatus().getCode() == 303) {
                    request.setMethod("GET");
                    request.setEntity(null);
                }
                if (current.getEntity() != null) {
                    current.getEntity().release();
                }
                current = new Response(request);
                response = current;
                send(request, current);
            }
        } finally {
            request.setResourceRef(original);
        }

        if (entityBuffering && current.getEntity() != null) {
            try {
                current.setEntity(buffer(current.getEntity()));
            } catch (IOException e) {
                current.setEntity(null);
                current.setStatus(new Status(Status.CONNECTOR_ERROR_COMMUNICATION, e));
            }
        }
        return current;
    }

    /**
     * Ends the call: an error status becomes a {@link ResourceException}.
     *
     * @return the response entity, or null.
     */
    public Representation handleInbound(Response response) {
        if (response == null) {
            return null;
        }
        if (response.getStatus().isError()) {
            throw new ResourceException(response.getStatus());
        }
        return response.getEntity();
    }

    private static boolean isFollowableRedirect(Response response) {
        int code = response.getStatus().getCode();
        return (code == 301 || code == 302 || code == 303 || code == 307 || code == 308)
            && response.getLocationRef() != null;
    }

    /**
     * Sends through the application's context, else through this resource's context, else through a
     * client of its own for the protocol of the target URI.
     */
    private void send(Request request, Response response) {
        Client dispatcher = null;
        if (application != null && application.getContext() != null) {
            dispatcher = application.getContext().getClientDispatcher();
        }
        if (dispatcher == null && context != null) {
            dispatcher = context.getClientDispatcher();
        }
        if (dispatcher == null) {
            Protocol protocol = request.getResourceRef().getSchemeProtocol();
            dispatcher = new Client(context, Arrays.asList(protocol));
        }
        dispatcher.handle(request, response);
    }

    /** @return an entity holding the whole content in memory, readable any number of times. */
    private static Representation buffer(Representation entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.write(out);
        final byte[] content = out.toByteArray();
        Representation buffered = new Representation(entity.getMediaType()) {
            @Override
            public InputStream getStream() {
                return new ByteArrayInputStream(content);
            }

            @Override
            public void write(OutputStream outputStream) throws IOException {
                outputStream.write(content);
            }
        };
        buffered.setSize(content.length);
        return buffered;
    }
}
