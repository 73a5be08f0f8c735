// Stand-in for Restlet (org.restlet.data.Reference): a URI reference that can be extended segment by segment.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A URI reference, kept as text.
 */
public class Reference {

    private String uri;

    public Reference(String uri) {
        this.uri = uri;
    }

    /** A copy of the given reference; later changes to either leave the other as it was. */
    public Reference(Reference reference) {
        this(reference.uri);
    }

    /**
     * Appends one path segment, percent-encoded, before any query or fragment: "http://h/a" plus
     * "b c" gives "http://h/a/b%20c".
     */
    public void addSegment(String value) {
        int end = uri.length();
        int query = uri.indexOf('?');
        int fragment = uri.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String path = uri.substring(0, end);
        String rest = uri.substring(end);
        String encoded;
        try {
            encoded = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        uri = (path.endsWith("/") ? path : path + "/") + encoded + rest;
    }

    /** @return the scheme, such as "http", or null for a relative reference. */
    public String getScheme() {
        int colon = uri.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String scheme = uri.substring(0, colon);
        for (int i = 0; i < scheme.length(); i++) {
            char c = scheme.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) {
                return null;
            }
        }
        return scheme;
    }

    /** @return the protocol of the scheme, or null for a relative reference. */
    public Protocol getSchemeProtocol() {
        String scheme = getScheme();
        return scheme == null ? null : Protocol.valueOf(scheme);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Reference) && uri.equals(((Reference) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
