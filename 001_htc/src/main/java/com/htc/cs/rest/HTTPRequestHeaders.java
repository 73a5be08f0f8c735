package com.htc.cs.rest;

/**
 * Constants for the names of custom HTTP header fields used in requests by the client.
 */
public class HTTPRequestHeaders {

    /**
     * The legacy HTTP header used to register the client's authentication token.
     */
    public static final String LEGACY_AUTH_KEY = "AuthKey";

    /**
     * The HTTP header used to register the client's authentication token.
     */
    public static final String AUTH_KEY = "X-HTC-AuthKey";

    /**
     * The HTTP header used by the client to send an ID, used to link its calls with the internal tracer's.
     */
    public static final String TRACER_ID = "X-HTC-Tracer-ID";

    /**
     * The HTTP header used to register the client's application version.
     */
    public static final String APP_VERSION = "X-HTC-APP-Version";

    /**
     * The HTTP header used to register the client's default device locale.
     */
    public static final String DEFAULT_LOCALE = "X-HTC-Default-Locale";

    /**
     * The HTTP header used to register the client's device serial number.
     */
    public static final String DEVICE_SN = "X-HTC-Device-SN";

    /**
     * The HTTP header used to register the client's network operator's Public Land Mobile Network (PLMN) code.
     */
    public static final String NETWORK_PLMN = "X-HTC-Network-PLMN";

    /**
     * The HTTP header used to register the client's sim operator's Public Land Mobile Network (PLMN) code.
     */
    public static final String OPERATOR_PLMN = "X-HTC-Operator-PLMN";

    /** Utilities class; should not be instantiated. */
    private HTTPRequestHeaders() {
    }
}
