// Stand-in for Restlet (org.restlet.ext.jackson.JacksonConverter): the Engine's entry for JSON conversion; JacksonRepresentation does the reading and writing.
package org.restlet.ext.jackson;

/**
 * Marks JSON conversion with Jackson as available when registered with the Engine. The conversion
 * itself is done by {@link JacksonRepresentation}.
 */
public class JacksonConverter {
}
