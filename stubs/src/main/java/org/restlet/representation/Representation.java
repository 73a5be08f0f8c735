// Stand-in for Restlet (org.restlet.representation.Representation): the body (entity) of a request or response.
package org.restlet.representation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.restlet.data.MediaType;

/**
 * An entity: content of a media type that can be read as a stream or written to one. A size of -1
 * means unknown. An entity that can only be read once becomes unavailable once its stream has been
 * taken or released.
 */
public abstract class Representation {

    /** Size value meaning "unknown". */
    public static final long UNKNOWN_SIZE = -1L;

    private final MediaType mediaType;
    private long size = UNKNOWN_SIZE;
    private volatile boolean available = true;

    protected Representation(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** @return a stream over the content, or null when there is none. */
    public abstract InputStream getStream() throws IOException;

    /** Writes the whole content to the given stream. */
    public abstract void write(OutputStream outputStream) throws IOException;

    public MediaType getMediaType() {
        return mediaType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * @return the content decoded as UTF-8, or null when the content is no longer available.
     */
    public String getText() throws IOException {
        if (!isAvailable()) {
            return null;
        }
        InputStream in = getStream();
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } finally {
            in.close();
        }
    }

    /**
     * Reads and discards what is left of the content, so the connection it comes from is freed.
     *
     * @return the number of bytes read, or -1 when the content was no longer available.
     */
    public long exhaust() throws IOException {
        if (!isAvailable()) {
            return -1L;
        }
        InputStream in = getStream();
        if (in == null) {
            return -1L;
        }
        long count = 0;
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                count += n;
            }
        } finally {
            in.close();
        }
        return count;
    }

    /** Frees what the content holds; afterwards it is no longer available. */
    public void release() {
        setAvailable(false);
    }
}
