// Stand-in for Restlet (org.restlet.representation.OutputRepresentation): an entity produced by writing it to a stream.
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.MediaType;

/**
 * An entity whose content is produced by {@link #write(java.io.OutputStream)}. Subclasses implement
 * write; reading it as a stream runs write into memory.
 */
public abstract class OutputRepresentation extends Representation {

    public OutputRepresentation(MediaType mediaType) {
        super(mediaType);
    }

    @Override
    public InputStream getStream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
