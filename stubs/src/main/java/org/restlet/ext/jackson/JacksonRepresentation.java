// Stand-in for Restlet (org.restlet.ext.jackson.JacksonRepresentation): a JSON entity read into an object of a given class with Jackson (org.codehaus 1.9).
package org.restlet.ext.jackson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;

/**
 * Wraps a JSON entity. {@link #getObject()} parses it once into the target class; until then
 * {@link #getText()} gives the wrapped entity's text.
 */
public class JacksonRepresentation<T> extends OutputRepresentation {

    private final Representation representation;
    private final Class<T> objectClass;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private T object;

    public JacksonRepresentation(Representation representation, Class<T> objectClass) {
        super(representation == null ? MediaType.APPLICATION_JSON : representation.getMediaType());
        this.representation = representation;
        this.objectClass = objectClass;
    }

    /**
     * @return the parsed object, or null when there is no entity to parse.
     * @throws IOException when the entity cannot be read or is not JSON of the target class.
     */
    public synchronized T getObject() throws IOException {
        if (object == null && representation != null && representation.isAvailable()) {
            InputStream in = representation.getStream();
            if (in != null) {
                try {
                    object = objectMapper.readValue(in, objectClass);
                } finally {
                    in.close();
                }
            }
        }
        return object;
    }

    @Override
    public String getText() throws IOException {
        if (object == null) {
            return (representation == null) ? null : representation.getText();
        }
        return super.getText();
    }

    /** Writes the parsed object as JSON, or the wrapped entity as it is when not parsed yet. */
    @Override
    public void write(OutputStream outputStream) throws IOException {
        if (object == null && representation != null) {
            representation.write(outputStream);
        } else if (object != null) {
            objectMapper.writeValue(outputStream, object);
        }
    }
}
