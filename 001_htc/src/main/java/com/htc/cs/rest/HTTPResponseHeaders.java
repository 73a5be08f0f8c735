package com.htc.cs.rest;

/**
 * Constants for the names of custom HTTP header fields used in responses by the server.
 */
public class HTTPResponseHeaders {
    /**
     * @see HTTPRequestHeaders#TRACER_ID
     */
    public static final String TRACER_ID = "X-HTC-Tracer-ID";

    /**
     * The HTTP header used by the server to send {@link Directive}s to the client.
     */
    public static final String DIRECTIVE = "X-HTC-Directive";

    /** Utilities class; should not be instantiated. */
    private HTTPResponseHeaders() {
    }
}
