// Stand-in for Restlet (org.restlet.data.MediaType): a MIME type such as application/json.
package org.restlet.data;

/**
 * A media type. Its string form is the MIME type name, as sent in Content-Type and Accept headers.
 */
public final class MediaType {

    public static final MediaType APPLICATION_JSON = new MediaType("application/json");
    public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");

    private final String name;

    public MediaType(String name) {
        this.name = name;
    }

    /** Equal when the MIME type names (without parameters) are equal, ignoring case. */
    @Override
    public boolean equals(Object o) {
        return (o instanceof MediaType) && baseName(name).equalsIgnoreCase(baseName(((MediaType) o).name));
    }

    @Override
    public int hashCode() {
        return baseName(name).toLowerCase().hashCode();
    }

    private static String baseName(String name) {
        int semi = name.indexOf(';');
        return (semi < 0 ? name : name.substring(0, semi)).trim();
    }

    @Override
    public String toString() {
        return name;
    }
}
