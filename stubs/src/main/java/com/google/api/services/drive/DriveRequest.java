// Stand-in for the Google Drive v2 service classes (google-api-services-drive): the parameters every Drive request carries, and the multipart upload of file content.
package com.google.api.services.drive;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.MultipartRelatedContent;
import com.google.api.client.http.UriTemplate;
import com.google.api.client.http.json.JsonHttpRequest;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * A Drive request. Its @Key fields become the path parameters of the URI template and, the
 * rest, query parameters.
 */
public class DriveRequest extends JsonHttpRequest {

    @Key("oauth_token")
    private String oauthToken;

    @Key
    private Boolean prettyPrint;

    /** File content sent with the metadata, or null for a metadata-only request. */
    private final AbstractInputStreamContent mediaContent;

    public DriveRequest(Drive client, HttpMethod method, String uriTemplate, Object content) {
        this(client, method, uriTemplate, content, null);
    }

    DriveRequest(Drive client, HttpMethod method, String uriTemplate, Object content,
            AbstractInputStreamContent mediaContent) {
        super(client, method, uriTemplate, content);
        this.mediaContent = mediaContent;
    }

    /** The OAuth 2.0 access token the request is made with. */
    public DriveRequest setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    /** Whether answers come indented. */
    public DriveRequest setPrettyPrint(Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    /**
     * With file content, the request goes to the "upload/" path with uploadType=multipart: the
     * JSON metadata first, the content second, in one multipart/related body.
     */
    @Override
    public HttpRequest buildHttpRequest() throws IOException {
        HttpRequest request = super.buildHttpRequest();
        if (mediaContent != null) {
            GenericUrl uploadUrl = new GenericUrl(UriTemplate.expand(getClient().getRootUrl()
                    + "upload/" + getClient().getServicePath(), getUriTemplate(), this, true));
            uploadUrl.put("uploadType", "multipart");
            request.setUrl(uploadUrl);
            new MultipartRelatedContent(request.getContent(), mediaContent).forRequest(request);
        }
        return request;
    }
}
