package com.htc.cs.rest;

/**
 * List of types of network connection that may be required for sending a request.
 */
public enum NetworkTypeRequirement {
    /**
     * The request requires a Wi-Fi connection.
     */
    WIFI,

    /**
     * The request requires a mobile network connection.
     */
    MOBILE,

    /**
     * The request may be sent through any network type.
     */
    ANY;
}
