// Stand-in for Restlet (org.restlet.data.Protocol): the URI schemes a connector serves.
package org.restlet.data;

/**
 * A protocol, identified by its URI scheme. Equal when the scheme names are equal, ignoring case.
 */
public final class Protocol {

    public static final Protocol HTTP = new Protocol("http", "HTTP");
    public static final Protocol HTTPS = new Protocol("https", "HTTPS");
    public static final Protocol FILE = new Protocol("file", "FILE");
    /** Restlet Internal Access Protocol: calls between the applications of one component. */
    public static final Protocol RIAP = new Protocol("riap", "RIAP");

    private final String schemeName;
    private final String name;

    private Protocol(String schemeName, String name) {
        this.schemeName = schemeName;
        this.name = name;
    }

    /**
     * @return the known protocol of this URI scheme, or a new one named after it.
     */
    public static Protocol valueOf(String schemeName) {
        for (Protocol known : new Protocol[] { HTTP, HTTPS, FILE, RIAP }) {
            if (known.schemeName.equalsIgnoreCase(schemeName)) {
                return known;
            }
        }
        return new Protocol(schemeName.toLowerCase(), schemeName.toUpperCase());
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Protocol) && schemeName.equalsIgnoreCase(((Protocol) o).schemeName);
    }

    @Override
    public int hashCode() {
        return schemeName.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
