package com.htc.cs.rest;

/**
 * List of types of authentication a client should or shouldn't use when sending a request.
 */
public enum AuthRequirement {

    /**
     * The client should never send authentication data with the request. If it happens it must be ignored.
     */
    NONE,

    /**
     * The client must always send authentication data with the request. If no data is available the request must be
     * rejected. If no data is available and it can be retrieved it is first retrieved and then added to the request.
     * If that fails the request is rejected.
     */
    REQUIRED,

    /**
     * The client sends authentication data if possible. If no authentication data is available the request is sent
     * anyway.
     */
    OPTIONAL;
}
