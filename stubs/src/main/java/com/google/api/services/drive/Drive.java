// Stand-in for the Google Drive v2 service classes (google-api-services-drive), which no registry serves: the Drive v2 REST calls the app makes, as JSON over google-http-client.
package com.google.api.services.drive;

import com.google.api.client.googleapis.services.GoogleClient;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.json.JsonHttpRequestInitializer;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.Key;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;

/**
 * Drive v2 client. Every request is handed to the JsonHttpRequestInitializer of the builder when
 * it is created, then sent to the root URL (the setting {@link #ROOT_URL_PROPERTY}, Google's by
 * default) plus "drive/v2/". Error answers throw GoogleJsonResponseException.
 */
public class Drive extends GoogleClient {

    /** System property naming the root URL of the Drive service, e.g. a local stand-in server. */
    public static final String ROOT_URL_PROPERTY = "drive.root.url";

    public static final String DEFAULT_ROOT_URL = "https://www.googleapis.com/";

    public static final String DEFAULT_SERVICE_PATH = "drive/v2/";

    Drive(HttpTransport transport, JsonHttpRequestInitializer jsonHttpRequestInitializer,
            HttpRequestInitializer httpRequestInitializer, JsonFactory jsonFactory,
            JsonObjectParser objectParser, String rootUrl, String servicePath,
            String applicationName, boolean suppressPatternChecks) {
        super(transport, jsonHttpRequestInitializer, httpRequestInitializer, jsonFactory,
                objectParser, rootUrl, servicePath, applicationName, suppressPatternChecks);
    }

    /** The root URL from the setting, or Google's. */
    static String rootUrl() {
        String url = System.getProperty(ROOT_URL_PROPERTY);
        return url == null || url.length() == 0 ? DEFAULT_ROOT_URL : url;
    }

    public About about() {
        return new About();
    }

    public Children children() {
        return new Children();
    }

    public Files files() {
        return new Files();
    }

    /** "about": the account's Drive settings. */
    public class About {

        public Get get() throws IOException {
            Get request = new Get();
            initialize(request);
            return request;
        }

        public class Get extends DriveRequest {
            Get() {
                super(Drive.this, HttpMethod.GET, "about", null);
            }

            public GenericJson execute() throws IOException {
                return executeUnparsed().parseAs(GenericJson.class);
            }
        }
    }

    /** "files/{folderId}/children": the references to the files in a folder. */
    public class Children {

        public List list(String folderId) throws IOException {
            List request = new List(folderId);
            initialize(request);
            return request;
        }

        public class List extends DriveRequest {
            @Key
            private String folderId;

            List(String folderId) {
                super(Drive.this, HttpMethod.GET, "files/{folderId}/children", null);
                this.folderId = folderId;
            }

            public ChildList execute() throws IOException {
                return executeUnparsed().parseAs(ChildList.class);
            }
        }
    }

    /** "files": file metadata, and file content through the "upload/" path. */
    public class Files {

        public Delete delete(String fileId) throws IOException {
            Delete request = new Delete(fileId);
            initialize(request);
            return request;
        }

        public Get get(String fileId) throws IOException {
            Get request = new Get(fileId);
            initialize(request);
            return request;
        }

        public Insert insert(File content) throws IOException {
            Insert request = new Insert(content, null);
            initialize(request);
            return request;
        }

        public Insert insert(File content, AbstractInputStreamContent mediaContent) throws IOException {
            Insert request = new Insert(content, mediaContent);
            initialize(request);
            return request;
        }

        public List list() throws IOException {
            List request = new List();
            initialize(request);
            return request;
        }

        public Update update(String fileId, File content, AbstractInputStreamContent mediaContent)
                throws IOException {
            Update request = new Update(fileId, content, mediaContent);
            initialize(request);
            return request;
        }

        public class Delete extends DriveRequest {
            @Key
            private String fileId;

            Delete(String fileId) {
                super(Drive.this, HttpMethod.DELETE, "files/{fileId}", null);
                this.fileId = fileId;
            }

            public void execute() throws IOException {
                executeUnparsed().ignore();
            }
        }

        public class Get extends DriveRequest {
            @Key
            private String fileId;

            Get(String fileId) {
                super(Drive.this, HttpMethod.GET, "files/{fileId}", null);
                this.fileId = fileId;
            }

            public File execute() throws IOException {
                return executeUnparsed().parseAs(File.class);
            }
        }

        public class Insert extends DriveRequest {
            Insert(File content, AbstractInputStreamContent mediaContent) {
                super(Drive.this, HttpMethod.POST, "files", content, mediaContent);
            }

            public File execute() throws IOException {
                return executeUnparsed().parseAs(File.class);
            }
        }

        /** Pages through the files matching q; getNextPageToken of a page goes to setPageToken. */
        public class List extends DriveRequest {
            @Key
            private String q;

            @Key
            private String pageToken;

            List() {
                super(Drive.this, HttpMethod.GET, "files", null);
            }

            public String getQ() {
                return q;
            }

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            public String getPageToken() {
                return pageToken;
            }

            public List setPageToken(String pageToken) {
                this.pageToken = pageToken;
                return this;
            }

            public FileList execute() throws IOException {
                return executeUnparsed().parseAs(FileList.class);
            }
        }

        public class Update extends DriveRequest {
            @Key
            private String fileId;

            Update(String fileId, File content, AbstractInputStreamContent mediaContent) {
                super(Drive.this, HttpMethod.PUT, "files/{fileId}", content, mediaContent);
                this.fileId = fileId;
            }

            public File execute() throws IOException {
                return executeUnparsed().parseAs(File.class);
            }
        }
    }

    public static class Builder extends GoogleClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, rootUrl(), DEFAULT_SERVICE_PATH, httpRequestInitializer);
        }

        @Override
        public Builder setJsonHttpRequestInitializer(JsonHttpRequestInitializer initializer) {
            super.setJsonHttpRequestInitializer(initializer);
            return this;
        }

        /**
         * Answers are read with the JSON factory whatever content type the server gives them.
         */
        @Override
        public Drive build() {
            JsonObjectParser parser = getObjectParser() != null ? getObjectParser()
                    : new JsonObjectParser(getJsonFactory());
            return new Drive(getTransport(), getJsonHttpRequestInitializer(),
                    getHttpRequestInitializer(), getJsonFactory(), parser, getRootUrl(),
                    getServicePath(), getApplicationName(), getSuppressPatternChecks());
        }
    }
}
