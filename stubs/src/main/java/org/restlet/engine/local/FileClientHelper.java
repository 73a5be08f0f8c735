// Stand-in for Restlet (org.restlet.engine.local.FileClientHelper): the client connector for file: URIs (GET, HEAD, PUT, DELETE on local files).
package org.restlet.engine.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.ClientHelper;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;

/**
 * Reads, writes and deletes the local file a file: URI names.
 */
public class FileClientHelper extends ClientHelper {

    public FileClientHelper(Client client) {
        super(client);
        getProtocols().add(Protocol.FILE);
    }

    @Override
    public void handle(Request request, Response response) {
        try {
            File file = new File(URI.create(request.getResourceRef().toString()));
            String method = request.getMethod();
            if ("GET".equals(method) || "HEAD".equals(method)) {
                if (!file.isFile()) {
                    response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                    return;
                }
                response.setStatus(Status.SUCCESS_OK);
                if ("GET".equals(method)) {
                    response.setEntity(new InputRepresentation(new FileInputStream(file),
                        MediaType.APPLICATION_OCTET_STREAM, file.length()));
                }
            } else if ("PUT".equals(method)) {
                Representation entity = request.getEntity();
                OutputStream out = new FileOutputStream(file);
                try {
                    if (entity != null) {
                        entity.write(out);
                    }
                } finally {
                    out.close();
                }
                response.setStatus(Status.SUCCESS_NO_CONTENT);
            } else if ("DELETE".equals(method)) {
                response.setStatus(file.delete() ? Status.SUCCESS_NO_CONTENT : Status.CLIENT_ERROR_NOT_FOUND);
            } else {
                response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
            }
        } catch (IOException e) {
            response.setStatus(new Status(Status.CONNECTOR_ERROR_INTERNAL, e));
        } catch (IllegalArgumentException e) {
            response.setStatus(new Status(Status.CONNECTOR_ERROR_INTERNAL, e));
        }
    }
}
