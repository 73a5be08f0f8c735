package com.htc.cs.rest.resource;

import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.engine.header.Header;
import org.restlet.util.Series;

/**
 * Headers live in the message attributes under Restlet's "org.restlet.http.headers" key. The
 * series is created on first access and stored there.
 */
public class ClientResourceUtils {

    /* ============================================================================================= *
     * Constructors:
     * ============================================================================================= */

    private ClientResourceUtils() {
        // prevent instantiation
    }

    /* ============================================================================================= *
     * Public methods:
     * ============================================================================================= */

    /**
     * Add the the given header to the given request's Headers series.
     *
     * @param name
     * @param value
     */
    public static void addRequestHeader(Request request, String name, String value) {
        // Adds even when a header of this name already exists, so duplicates are possible. Use
        // setRequestHeader to keep a single value.
        getRequestHeaders(request).add(name, value);
    }

    /**
     * Get a header value from request header. Search is case-insensitive.
     *
     * @param name Header's name to search
     *
     * @return First header string value with the name. <c>null</c> if no header exist in the set.
     */
    public static String getRequestHeader(Request request, String name) {
        return getRequestHeaders(request).getFirstValue(name, true);
    }

    /**
     * Returns the Headers series representing the HTTP headers in the request. Creates a new
     * series if no one has been found in the request attributes.
     *
     * @return Headers series representing the HTTP headers.
     */
    @SuppressWarnings("unchecked")
    public static Series<Header> getRequestHeaders(Request request) {
        Map<String, Object> attrs = request.getAttributes();
        // Any other type stored under this key fails the cast with ClassCastException.
        Series<Header> result = (Series<Header>) attrs.get("org.restlet.http.headers");
        // The new series is stored back so later changes to the returned series stay attached to
        // the request. Even a read therefore leaves an empty series behind.
        if (result == null) {
            result = new Series<Header>(Header.class);
            attrs.put("org.restlet.http.headers", result);
        }
        return result;
    }

    /**
     * Get a header value from response header. Search is case-insensitive.
     * @param name Header's name to search
     * @return First header string value with the name. <c>null</c> if no header exist in the set.
     */
    public static String getResponseHeader(Response response, String name) {
        return getResponseHeaders(response).getFirstValue(name, true);
    }

    public static String getResponseHeader(Response response, String name, String defaultValue) {
        // Returns defaultValue when no header with this name exists.
        return getResponseHeaders(response).getFirstValue(name, true, defaultValue);
    }

    /**
     * Returns the Headers series representing the HTTP headers in the response. Creates a new
     * series if no one has been found in the response attributes.
     *
     * @return Headers series representing the HTTP headers.
     */
    @SuppressWarnings("unchecked")
    public static Series<Header> getResponseHeaders(Response response) {
        final Map<String, Object> attrs = response.getAttributes();
        Series<Header> result = (Series<Header>) attrs.get("org.restlet.http.headers");
        // Same lazy creation as for requests, so reading a response header stores an empty series
        // when none existed.
        if (result == null) {
            result = new Series<Header>(Header.class);
            attrs.put("org.restlet.http.headers", result);
        }
        return result;
    }

    /**
     * Sets the given header value in the given request's Headers series.
     *
     * @param name
     * @param value
     */
    public static void setRequestHeader(Request request, String name, String value) {
        // Unlike addRequestHeader, this replaces any existing header of the same name instead of
        // adding another.
        getRequestHeaders(request).set(name, value);
    }

}
