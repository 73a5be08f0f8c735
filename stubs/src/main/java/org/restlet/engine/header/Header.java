// Stand-in for Restlet (org.restlet.engine.header.Header): one HTTP header, the entry kind of a header Series.
package org.restlet.engine.header;

/**
 * An HTTP header: a name and a value.
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
