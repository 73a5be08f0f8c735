// Stand-in for Restlet (org.restlet.representation.InputRepresentation): an entity read from an input stream, e.g. a response body.
package org.restlet.representation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;

/**
 * An entity over an input stream, readable once: taking the stream, writing the content or
 * releasing the entity makes it unavailable.
 */
public class InputRepresentation extends Representation {

    private InputStream stream;

    public InputRepresentation(InputStream stream, MediaType mediaType, long size) {
        super(mediaType);
        this.stream = stream;
        setSize(size);
        setAvailable(stream != null);
    }

    @Override
    public synchronized InputStream getStream() {
        InputStream result = stream;
        stream = null;
        setAvailable(false);
        return result;
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        InputStream in = getStream();
        if (in == null) {
            return;
        }
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    @Override
    public synchronized void release() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more can be done with a stream that fails to close
            }
            stream = null;
        }
        super.release();
    }
}
