/*
 * Holds the Location URI from a server response to an APK request.
 */
package com.htc.cs.backup.service.rest.resource;

public class APKResult {

    private String uri;

    public APKResult(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return this.uri;
    }
}
