// Stand-in for the Google Drive v2 REST service (files, children, about, media download), keeping the files in memory.
package standin.drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Answers on 127.0.0.1 at a free port; {@link #rootUrl()} is what the Drive client takes as its
 * root URL (the setting "drive.root.url"). Paths below it:
 * <ul>
 * <li>drive/v2/about: GET</li>
 * <li>drive/v2/files: GET lists (q, pageToken, maxResults), POST inserts metadata</li>
 * <li>drive/v2/files/{id}: GET (metadata, or the content with alt=media), PUT, DELETE</li>
 * <li>drive/v2/files/{id}/children: GET</li>
 * <li>upload/drive/v2/files[/{id}]: POST inserts, PUT updates, metadata and content in one
 * multipart/related body (uploadType=multipart)</li>
 * </ul>
 * Every call needs an access token, in the oauth_token parameter or as "Authorization: Bearer";
 * request bodies may be gzip-compressed. The folders "root" and "appdata" always exist and are
 * reached by those aliases; errors come as Google's JSON error answers.
 */
public class DriveServer {

    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private static final String API = "/drive/v2/";

    private static final String UPLOAD = "/upload/drive/v2/";

    private final ObjectMapper json = new ObjectMapper();

    /** Files and folders by id, in the order they were made. */
    private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();

    private final int pageSize;

    private HttpServer server;

    private final String rootId;

    private final String appDataId;

    /** A server that lists 100 files a page, as Drive does by default. */
    public DriveServer() {
        this(100);
    }

    /** A server that lists at most pageSize files a page unless the request asks for fewer. */
    public DriveServer(int pageSize) {
        this.pageSize = pageSize;
        rootId = folder("My Drive", null).id;
        appDataId = folder("Application Data", rootId).id;
    }

    private Node folder(String title, String parent) {
        Node node = new Node();
        node.title = title;
        node.mimeType = FOLDER_MIME_TYPE;
        if (parent != null) {
            node.parents.add(parent);
        }
        nodes.put(node.id, node);
        return node;
    }

    public DriveServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL of the service, ending in "/". */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String token = query.get("oauth_token");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (token == null && authorization != null && authorization.startsWith("Bearer ")) {
                token = authorization.substring("Bearer ".length());
            }
            // "null" is what a client without a token puts after "Bearer "
            if (token == null || token.trim().isEmpty() || token.equals("null")) {
                throw new DriveError(401, "authError", "Invalid Credentials");
            }
            byte[] body = readBody(exchange);
            String method = exchange.getRequestMethod();
            Object answer;
            synchronized (this) {
                if (path.startsWith(UPLOAD)) {
                    answer = upload(method, decode(path.substring(UPLOAD.length())), exchange, body);
                } else if (path.startsWith(API)) {
                    answer = api(method, decode(path.substring(API.length())), query, body);
                } else {
                    throw new DriveError(404, "notFound", "Not Found");
                }
            }
            if (answer instanceof Node) {
                Node node = (Node) answer;
                send(exchange, 200, node.mimeType, node.content);
            } else if (answer == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                send(exchange, 200, "application/json; charset=UTF-8", json.writeValueAsBytes(answer));
            }
        } catch (DriveError e) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            Map<String, Object> detail = new LinkedHashMap<String, Object>();
            detail.put("domain", "global");
            detail.put("reason", e.reason);
            detail.put("message", e.getMessage());
            error.put("errors", Collections.singletonList(detail));
            error.put("code", e.code);
            error.put("message", e.getMessage());
            send(exchange, e.code, "application/json; charset=UTF-8",
                    json.writeValueAsBytes(Collections.singletonMap("error", error)));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Object api(String method, String path, Map<String, String> query, byte[] body)
            throws IOException {
        String[] parts = path.split("/");
        if (path.equals("about") && method.equals("GET")) {
            long used = 0;
            for (Node node : nodes.values()) {
                used += node.content != null ? node.content.length : 0;
            }
            Map<String, Object> about = new LinkedHashMap<String, Object>();
            about.put("kind", "drive#about");
            about.put("rootFolderId", rootId);
            about.put("quotaBytesUsed", Long.toString(used));
            return about;
        }
        if (path.equals("files") && method.equals("GET")) {
            return list(query);
        }
        if (path.equals("files") && method.equals("POST")) {
            return insert(metadata(body), null);
        }
        if (parts.length == 2 && parts[0].equals("files")) {
            Node node = find(parts[1]);
            if (method.equals("GET")) {
                if ("media".equals(query.get("alt"))) {
                    if (node.content == null) {
                        throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded");
                    }
                    return node;
                }
                return resource(node);
            }
            if (method.equals("PUT")) {
                return update(node, metadata(body), null);
            }
            if (method.equals("DELETE")) {
                delete(node);
                return null;
            }
        }
        if (parts.length == 3 && parts[0].equals("files") && parts[2].equals("children")
                && method.equals("GET")) {
            Node folder = find(parts[1]);
            List<Object> items = new ArrayList<Object>();
            for (Node node : nodes.values()) {
                if (node.parents.contains(folder.id)) {
                    Map<String, Object> child = new LinkedHashMap<String, Object>();
                    child.put("kind", "drive#childReference");
                    child.put("id", node.id);
                    items.add(child);
                }
            }
            Map<String, Object> children = new LinkedHashMap<String, Object>();
            children.put("kind", "drive#childList");
            children.put("items", items);
            return children;
        }
        throw new DriveError(404, "notFound", "Not Found");
    }

    private Object upload(String method, String path, HttpExchange exchange, byte[] body)
            throws IOException {
        List<byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        Map<String, Object> metadata = parts.size() > 1 ? metadata(parts.get(0)) : new LinkedHashMap<String, Object>();
        byte[] content = parts.get(parts.size() - 1);
        if (path.equals("files") && method.equals("POST")) {
            return insert(metadata, content);
        }
        if (path.startsWith("files/") && path.indexOf('/', 6) < 0 && method.equals("PUT")) {
            return update(find(path.substring(6)), metadata, content);
        }
        throw new DriveError(404, "notFound", "Not Found");
    }

    private Map<String, Object> insert(Map<String, Object> metadata, byte[] content) {
        Node node = new Node();
        node.title = "Untitled";
        node.mimeType = content != null ? "application/octet-stream" : FOLDER_MIME_TYPE;
        if (metadata.get("parents") == null) {
            node.parents.add(rootId);
        }
        apply(node, metadata, content);
        nodes.put(node.id, node);
        return resource(node);
    }

    private Map<String, Object> update(Node node, Map<String, Object> metadata, byte[] content) {
        apply(node, metadata, content);
        node.modified = System.currentTimeMillis();
        return resource(node);
    }

    @SuppressWarnings("unchecked")
    private void apply(Node node, Map<String, Object> metadata, byte[] content) {
        if (metadata.get("parents") != null) {
            List<String> parents = new ArrayList<String>();
            for (Map<String, Object> parent : (List<Map<String, Object>>) metadata.get("parents")) {
                Node folder = find(String.valueOf(parent.get("id")));
                if (!FOLDER_MIME_TYPE.equals(folder.mimeType)) {
                    throw new DriveError(400, "invalid", "Parent " + folder.id + " is not a folder");
                }
                if (!parents.contains(folder.id)) {
                    parents.add(folder.id);
                }
            }
            node.parents = parents;
        }
        if (metadata.get("title") != null) {
            node.title = String.valueOf(metadata.get("title"));
        }
        if (metadata.containsKey("description")) {
            node.description = (String) metadata.get("description");
        }
        if (metadata.get("mimeType") != null) {
            node.mimeType = String.valueOf(metadata.get("mimeType"));
        }
        if (content != null) {
            node.content = content;
        }
    }

    /** Deletes node for good; for a folder, all it holds goes with it. */
    private void delete(Node node) {
        nodes.remove(node.id);
        for (Node other : new ArrayList<Node>(nodes.values())) {
            if (other.parents.contains(node.id) && nodes.containsKey(other.id)) {
                delete(other);
            }
        }
    }

    private Map<String, Object> list(Map<String, String> query) {
        List<Condition> conditions = new Query(query.get("q")).parse();
        List<Object> matches = new ArrayList<Object>();
        for (Node node : nodes.values()) {
            if (node.id.equals(rootId) || node.id.equals(appDataId)) {
                continue;
            }
            boolean match = true;
            for (Condition condition : conditions) {
                match &= condition.matches(node);
            }
            if (match) {
                matches.add(resource(node));
            }
        }
        int size = pageSize;
        if (query.get("maxResults") != null) {
            size = Math.min(size, Integer.parseInt(query.get("maxResults")));
        }
        int from = 0;
        if (query.get("pageToken") != null) {
            try {
                from = Integer.parseInt(query.get("pageToken"));
            } catch (NumberFormatException e) {
                throw new DriveError(400, "invalid", "Invalid Value");
            }
        }
        int to = Math.min(matches.size(), from + size);
        Map<String, Object> page = new LinkedHashMap<String, Object>();
        page.put("kind", "drive#fileList");
        page.put("items", matches.subList(Math.min(from, to), to));
        if (to < matches.size()) {
            page.put("nextPageToken", Integer.toString(to));
        }
        return page;
    }

    /** The file resource of node; numbers of 64 bits are JSON strings, as Drive gives them. */
    private Map<String, Object> resource(Node node) {
        Map<String, Object> file = new LinkedHashMap<String, Object>();
        file.put("kind", "drive#file");
        file.put("id", node.id);
        file.put("title", node.title);
        file.put("mimeType", node.mimeType);
        if (node.description != null) {
            file.put("description", node.description);
        }
        List<Object> parents = new ArrayList<Object>();
        for (String parent : node.parents) {
            Map<String, Object> reference = new LinkedHashMap<String, Object>();
            reference.put("kind", "drive#parentReference");
            reference.put("id", parent);
            reference.put("isRoot", parent.equals(rootId));
            parents.add(reference);
        }
        file.put("parents", parents);
        file.put("createdDate", rfc3339(node.created));
        file.put("modifiedDate", rfc3339(node.modified));
        if (node.content != null) {
            file.put("fileSize", Long.toString(node.content.length));
            file.put("downloadUrl", rootUrl() + "drive/v2/files/" + node.id + "?alt=media");
        }
        return file;
    }

    /** The id of a folder alias ("root", "appdata"), or id itself. */
    private String alias(String id) {
        return "root".equals(id) ? rootId : "appdata".equals(id) ? appDataId : id;
    }

    private Node find(String id) {
        id = alias(id);
        Node node = nodes.get(id);
        if (node == null) {
            throw new DriveError(404, "notFound", "File not found: " + id);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> metadata(byte[] body) throws IOException {
        if (body.length == 0) {
            return new LinkedHashMap<String, Object>();
        }
        try {
            return json.readValue(body, Map.class);
        } catch (IOException e) {
            throw new DriveError(400, "parseError", "Parse Error");
        }
    }

    /** The parts of a multipart/related body; a body of another type is one part. */
    private static List<byte[]> multipart(String contentType, byte[] body) {
        List<byte[]> parts = new ArrayList<byte[]>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0 || !contentType.startsWith("multipart/")) {
            parts.add(body);
            return parts;
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // a line break in front, so that the first delimiter looks like the others
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int next = indexOf(data, delimiter, 0);
        while (next >= 0 && next + delimiter.length + 1 < data.length
                && data[next + delimiter.length] != '-') {
            // the part's headers end at the first empty line
            int content = indexOf(data, headersEnd, next + delimiter.length);
            next = content < 0 ? -1 : indexOf(data, delimiter, content + headersEnd.length);
            if (next < 0) {
                throw new DriveError(400, "badContent", "Malformed multipart body");
            }
            byte[] part = new byte[next - content - headersEnd.length];
            System.arraycopy(data, content + headersEnd.length, part, 0, part.length);
            parts.add(part);
        }
        if (parts.isEmpty()) {
            throw new DriveError(400, "badContent", "Malformed multipart body");
        }
        return parts;
    }

    /** Where pattern starts in data from from on, or -1. */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(decodeParameter(pair.substring(0, eq)), decodeParameter(pair.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    private static String decodeParameter(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A path segment decoded; "+" stays as it is there. */
    private static String decode(String path) {
        return decodeParameter(path.replace("+", "%2B"));
    }

    private static String rfc3339(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A file or folder. */
    private static class Node {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String title;
        String description;
        String mimeType;
        List<String> parents = new ArrayList<String>();
        /** Null for a folder. */
        byte[] content;
        final long created = System.currentTimeMillis();
        long modified = created;
    }

    /** One term of a search query. */
    private interface Condition {
        boolean matches(Node node);
    }

    /**
     * The part of Drive's search language the client uses: terms "'id' in parents",
     * "title = 'x'", "mimeType = 'x'" (also with !=), joined by "and"; strings in single quotes
     * with \' and \\ escaped.
     */
    private class Query {
        private final String text;
        private int at;

        Query(String text) {
            this.text = text == null ? "" : text;
        }

        List<Condition> parse() {
            List<Condition> conditions = new ArrayList<Condition>();
            skipSpace();
            while (at < text.length()) {
                if (!conditions.isEmpty()) {
                    expectWord("and");
                }
                conditions.add(term());
                skipSpace();
            }
            return conditions;
        }

        private Condition term() {
            skipSpace();
            if (at < text.length() && text.charAt(at) == '\'') {
                final String value = string();
                expectWord("in");
                expectWord("parents");
                return new Condition() {
                    public boolean matches(Node node) {
                        return node.parents.contains(alias(value));
                    }
                };
            }
            final String field = word();
            skipSpace();
            final boolean equal = !text.startsWith("!=", at);
            if (text.startsWith(equal ? "=" : "!=", at)) {
                at += equal ? 1 : 2;
            } else {
                throw invalid();
            }
            final String value = string();
            if (!field.equals("title") && !field.equals("mimeType")) {
                throw invalid();
            }
            return new Condition() {
                public boolean matches(Node node) {
                    String actual = field.equals("title") ? node.title : node.mimeType;
                    return value.equals(actual) == equal;
                }
            };
        }

        private String string() {
            skipSpace();
            if (at >= text.length() || text.charAt(at) != '\'') {
                throw invalid();
            }
            StringBuilder value = new StringBuilder();
            for (at++; at < text.length() && text.charAt(at) != '\''; at++) {
                if (text.charAt(at) == '\\' && at + 1 < text.length()) {
                    at++;
                }
                value.append(text.charAt(at));
            }
            if (at >= text.length()) {
                throw invalid();
            }
            at++;
            return value.toString();
        }

        private String word() {
            skipSpace();
            int start = at;
            while (at < text.length() && Character.isLetter(text.charAt(at))) {
                at++;
            }
            return text.substring(start, at);
        }

        private void expectWord(String expected) {
            if (!word().equals(expected)) {
                throw invalid();
            }
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private DriveError invalid() {
            return new DriveError(400, "invalid", "Invalid Value: q=" + text);
        }
    }

    /** An error answer. */
    private static class DriveError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }
}
