// Stand-in for google-api-client-android2 (com.google.api.client.extensions.android2.AndroidHttp), which no registry serves: the HttpURLConnection transport of google-http-client.
package com.google.api.client.extensions.android2;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

public final class AndroidHttp {

    private AndroidHttp() {
    }

    /**
     * An HTTP transport that works on this platform: java.net.HttpURLConnection.
     */
    public static HttpTransport newCompatibleTransport() {
        return new NetHttpTransport();
    }
}
