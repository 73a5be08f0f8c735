package com.htc.cs.rest.internal.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.engine.ClientHelper;
import org.restlet.engine.header.Header;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP and HTTPS client connector over {@link HttpURLConnection}. Reads its settings from the
 * context of the client it helps, on every call: the parameters {@code socketConnectTimeoutMs},
 * {@code readTimeout}, {@code followRedirects} and {@code tracing}, and the attribute
 * {@code hostnameVerifier}. A call that cannot connect ends with status 1000, one that fails while
 * sending or reading with 1001, any other failure with 1002.
 */
public class HttpClientHelper extends ClientHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientHelper.class);

    /** Attribute key under which requests and responses keep their extra HTTP headers. */
    private static final String HEADERS_ATTRIBUTE = "org.restlet.http.headers";

    public HttpClientHelper(Client client) {
        super(client);
        getProtocols().add(Protocol.HTTP);
        getProtocols().add(Protocol.HTTPS);
    }

    private Context getHelpedContext() {
        return (getHelped() == null) ? null : getHelped().getContext();
    }

    private String getParameter(String name) {
        Context context = getHelpedContext();
        return (context == null) ? null : context.getParameters().getFirstValue(name);
    }

    /** @return the parameter in milliseconds, capped to an int, or -1 when not set. */
    private int getTimeoutParameter(String name) {
        String value = getParameter(name);
        if (value == null) {
            return -1;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, Long.parseLong(value.trim())));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handle(Request request, Response response) {
        final boolean tracing = Boolean.parseBoolean(getParameter("tracing"));
        final String method = request.getMethod();
        HttpURLConnection connection;
        URL url;
        try {
            url = new URL(request.getResourceRef().toString());
            connection = (HttpURLConnection) url.openConnection();

            int connectTimeout = getTimeoutParameter("socketConnectTimeoutMs");
            if (connectTimeout >= 0) {
                connection.setConnectTimeout(connectTimeout);
            }
            int readTimeout = getTimeoutParameter("readTimeout");
            if (readTimeout >= 0) {
                connection.setReadTimeout(readTimeout);
            }
            connection.setInstanceFollowRedirects(Boolean.parseBoolean(getParameter("followRedirects")));
            Context context = getHelpedContext();
            if ((connection instanceof HttpsURLConnection) && (context != null)
                && (context.getAttributes().get("hostnameVerifier") instanceof HostnameVerifier)) {
                ((HttpsURLConnection) connection).setHostnameVerifier(
                    (HostnameVerifier) context.getAttributes().get("hostnameVerifier"));
            }
            connection.setUseCaches(false);
            connection.setRequestMethod(method);

            if (request.getClientInfo().getAgent() != null) {
                connection.setRequestProperty("User-Agent", request.getClientInfo().getAgent());
            }
            StringBuilder accept = new StringBuilder();
            for (MediaType mediaType : request.getClientInfo().getAcceptedMediaTypes()) {
                accept.append(accept.length() == 0 ? "" : ", ").append(mediaType);
            }
            if (accept.length() > 0) {
                connection.setRequestProperty("Accept", accept.toString());
            }
            Series<Header> headers = (Series<Header>) request.getAttributes().get(HEADERS_ATTRIBUTE);
            if (headers != null) {
                for (String name : headers.getNames()) {
                    // The length comes from the entity, see below.
                    if ("Content-Length".equalsIgnoreCase(name)) {
                        continue;
                    }
                    for (String value : headers.getValuesArray(name)) {
                        connection.addRequestProperty(name, value);
                    }
                }
            }

            Representation entity = request.getEntity();
            if (entity != null) {
                connection.setDoOutput(true);
                if (entity.getMediaType() != null && connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", entity.getMediaType().toString());
                }
                if (entity.getSize() >= 0) {
                    connection.setFixedLengthStreamingMode(entity.getSize());
                } else {
                    connection.setChunkedStreamingMode(0);
                }
            } else if ("PUT".equals(method) || "POST".equals(method)) {
                // An empty body still needs its length.
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
            }
            if (tracing) {
                LOGGER.info("{} {} {}", method, url, connection.getRequestProperties());
            }
        } catch (IOException e) {
            response.setStatus(new Status(Status.CONNECTOR_ERROR_INTERNAL, e));
            return;
        } catch (RuntimeException e) {
            response.setStatus(new Status(Status.CONNECTOR_ERROR_INTERNAL, e));
            return;
        }

        try {
            connection.connect();
        } catch (IOException e) {
            LOGGER.debug("Cannot connect to {}: {}", url, e.toString());
            response.setStatus(new Status(Status.CONNECTOR_ERROR_CONNECTION, e));
            return;
        }

        try {
            if (connection.getDoOutput()) {
                OutputStream out = connection.getOutputStream();
                try {
                    if (request.getEntity() != null) {
                        request.getEntity().write(out);
                    }
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            response.setStatus(new Status(code, connection.getResponseMessage(), null, null));

            Series<Header> responseHeaders = new Series<Header>(Header.class);
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // The status line comes with a null name.
                if (field.getKey() == null) {
                    continue;
                }
                for (String value : field.getValue()) {
                    responseHeaders.add(field.getKey(), value);
                }
            }
            response.getAttributes().put(HEADERS_ATTRIBUTE, responseHeaders);

            String location = connection.getHeaderField("Location");
            if (location != null) {
                // A relative location is taken against the request URI.
                response.setLocationRef(new Reference(new URL(url, location).toString()));
            }

            InputStream body = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
            if (body != null && !"HEAD".equals(method)) {
                String contentType = connection.getContentType();
                response.setEntity(new InputRepresentation(body,
                    contentType == null ? null : new MediaType(contentType),
                    connection.getContentLengthLong()));
            } else if (body != null) {
                body.close();
            }
            if (tracing) {
                LOGGER.info("{} {} -> {} {}", method, url, response.getStatus(), responseHeaders);
            }
        } catch (IOException e) {
            LOGGER.debug("Communication with {} failed: {}", url, e.toString());
            response.setStatus(new Status(Status.CONNECTOR_ERROR_COMMUNICATION, e));
        } catch (RuntimeException e) {
            response.setStatus(new Status(Status.CONNECTOR_ERROR_INTERNAL, e));
        }
    }
}
