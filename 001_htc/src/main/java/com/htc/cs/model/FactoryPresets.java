package com.htc.cs.model;

import com.htc.cs.env.HtcWrapper;

/** Static utility containing the factory-default values for configuration parameters.  The value for each parameter
 * may be overridden by a system property, whose name is shown in the documentation for each query method. */
public class FactoryPresets {
    /** Whether the internal tracer is enabled by default.  System property cs.enableTracer overrides this value. */
    private final static boolean DEFAULT_ENABLE_TRACER = false;
    
    /** The system property name that overrides the default value for whether the tracer is enabled. */
    private final static String DEFAULT_ENABLE_TRACER_OVERRIDE_KEY = "cs.enableTracer";

    /** Default for duration to wait for an HTTP connection to be established.  System property
     * cs.defaultSocketConnectTimeout overrides this value. */
    private final static long DEFAULT_SOCKET_CONNECT_TIMEOUT_MS = 30_000L;
    
    /** The system property name that overrides the default value for the socket connect timeout. */
    private final static String DEFAULT_SOCKET_CONNECT_TIMEOUT_MS_OVERRIDE_KEY = "cs.defaultSocketConnectTimeout";

    /** Default for duration to wait for response data of an HTTP request.  System property cs.defaultSocketTimeout
     * overrides this value. */
    private final static long DEFAULT_SOCKET_TIMEOUT_MS = 30_000L;
    
    /** The system property name that overrides the default value for the socket read timeout. */
    private final static String DEFAULT_SOCKET_TIMEOUT_MS_OVERRIDE_KEY = "cs.defaultSocketTimeout";

    /** Returns the default duration to wait for an HTTP connection to be established.  System property
     * cs.defaultSocketConnectTimeout overrides the default.
     * @see CommonModel#getDefaultSocketConnectTimeoutMs() */
    public static long getDefaultSocketConnectTimeoutMs() {
        // Nothing here caches the result, so each call asks HtcWrapper again for
        // cs.defaultSocketConnectTimeout, falling back to 30_000 ms (30 s). No range check is made
        // here, so zero or negative overrides pass through unchanged.
        return HtcWrapper.getSystemPropertyAsLong(DEFAULT_SOCKET_CONNECT_TIMEOUT_MS_OVERRIDE_KEY,
            DEFAULT_SOCKET_CONNECT_TIMEOUT_MS);
    }
    
    /** Returns the default duration to wait for response data of an HTTP request.  System property
     * cs.defaultSocketTimeout overrides the default.
     * @see CommonModel#getDefaultSocketTimeoutMs() */
    public static long getDefaultSocketTimeoutMs() {
        // Same lookup pattern for cs.defaultSocketTimeout; the fallback is also 30_000 ms, so by
        // default connect and read each allow up to 30 s.
        return HtcWrapper.getSystemPropertyAsLong(DEFAULT_SOCKET_TIMEOUT_MS_OVERRIDE_KEY, DEFAULT_SOCKET_TIMEOUT_MS);
    }
    
    /** Returns whether the internal tracer is enabled by default.  System property cs.enableTracer overrides the
     * default. */
    public static boolean getEnableTracer() {
        // The tracer stays off unless cs.enableTracer supplies a true value.
        return HtcWrapper.getSystemPropertyAsBoolean(DEFAULT_ENABLE_TRACER_OVERRIDE_KEY, DEFAULT_ENABLE_TRACER);
    }
}
