// Stand-in for the backup REST service (init, manifests, APK store) and the S3-style storage its upload and download locations point at: a local HTTP server that keeps in memory what it is sent.
package standin.backupservice;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The backup service as its clients see it, on 127.0.0.1 and a free port. {@link #baseUri()} is
 * the service's base URI (the DM config's baseUri); under it:
 * <ul>
 * <li>{@code GET init}: registers the calling device (header X-HTC-Device-SN) with the account and
 * answers {@code {"passphrase", "deviceId"}}; the same account and device get the same answer
 * again.</li>
 * <li>{@code GET manifests}: the account's manifests, one entry per device with the top-level
 * fields of the manifest last put (deviceSN, lastUpdateTime, deviceMN, cloudSA, cloudSAType,
 * cloudSAHint, settingsSize, deviceName).</li>
 * <li>{@code GET, PUT, DELETE manifests/<dsn>}: the manifest of one device, kept as sent. Putting or
 * deleting needs the calling device to have been through init (else 404 with code 251).</li>
 * <li>{@code HEAD, PUT, GET assets/apks/<package>/<version>/<md5hex>}: HEAD answers 200 when the
 * APK is held, else 404; PUT without a Location header answers with the Location to upload the
 * bytes to; PUT with that Location confirms the upload (409 when nothing matching was uploaded
 * there); GET answers 302 with the Location to download from, or 404.</li>
 * </ul>
 * The upload and download locations are under {@code /s3/} (PUT checks Content-MD5, GET gives the
 * bytes); they take no auth key. Every service call needs the auth key (headers X-HTC-AuthKey or
 * AuthKey), which names the account: without one, or with a revoked one, the answer is 400 with code
 * 200. The service operator's side: {@link #setUnavailable(Date)} (503 with Retry-After),
 * {@link #resetAccount(String)} (410 with code 252 until the device inits again),
 * {@link #revokeAuthKey(String)}, {@link #banAppVersion(String)} (403 with the directive
 * version-banned for that X-HTC-APP-Version), {@link #setDirective(String)} (an X-HTC-Directive
 * such as refresh-config on every answer).
 */
public class BackupServiceStandIn {

    private static final String BASE_PATH = "/bs";
    private static final String S3_PATH = "/s3/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Per account (auth key): its passphrase. */
    private final Map<String, String> passphrases = new HashMap<String, String>();
    /** Per account, per device serial: the device id given at init. */
    private final Map<String, Map<String, String>> deviceIds = new HashMap<String, Map<String, String>>();
    /** Per account, the devices that were registered before the account was reset. */
    private final Map<String, Set<String>> devicesToReset = new HashMap<String, Set<String>>();
    /** Per account, per device serial: the manifest last put, and when (seconds). */
    private final Map<String, Map<String, byte[]>> manifests = new HashMap<String, Map<String, byte[]>>();
    private final Map<String, Map<String, Long>> manifestTimes = new HashMap<String, Map<String, Long>>();
    /** APKs held, by "package/version/md5hex", with the storage key of their bytes. */
    private final Map<String, String> apks = new HashMap<String, String>();
    /** Upload locations handed out and not yet confirmed: storage key to "package/version/md5hex". */
    private final Map<String, String> pendingUploads = new HashMap<String, String>();
    /** The storage: key to bytes. */
    private final Map<String, byte[]> objects = new HashMap<String, byte[]>();

    private final Set<String> revokedAuthKeys = new HashSet<String>();
    private final Set<String> bannedAppVersions = new HashSet<String>();
    private Date unavailableUntil;
    private String directive;

    private BackupServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE_PATH + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleService(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.createContext(S3_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleStorage(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
    }

    /** Starts a stand-in on 127.0.0.1 and a free port. */
    public static BackupServiceStandIn start() throws IOException {
        BackupServiceStandIn standIn = new BackupServiceStandIn();
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** @return the root of this server, such as http://127.0.0.1:40123 */
    public String rootUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** @return the service's base URI, the value for the DM config's baseUri. */
    public String baseUri() {
        return rootUri() + BASE_PATH;
    }

    /** @return the passphrase of the account, or null before its first init. */
    public synchronized String passphrase(String authKey) {
        return passphrases.get(authKey);
    }

    /** @return the device id init gave the device in the account, or null. */
    public synchronized String deviceId(String authKey, String deviceSN) {
        Map<String, String> devices = deviceIds.get(authKey);
        return devices == null ? null : devices.get(deviceSN);
    }

    /** Until the given time (null: from now on no more) every call is answered 503 with Retry-After. */
    public synchronized void setUnavailable(Date retryAfter) {
        unavailableUntil = retryAfter;
    }

    /**
     * Drops the account's passphrase, devices and manifests; its devices are answered 410 with code
     * 252 until they init again.
     */
    public synchronized void resetAccount(String authKey) {
        Map<String, String> devices = deviceIds.remove(authKey);
        if (devices != null) {
            devicesOf(devicesToReset, authKey).addAll(devices.keySet());
        }
        passphrases.remove(authKey);
        manifests.remove(authKey);
        manifestTimes.remove(authKey);
    }

    /** From now on every service answer carries this X-HTC-Directive (null: none). */
    public synchronized void setDirective(String directive) {
        this.directive = directive;
    }

    /** From now on the auth key is refused (400, code 200). */
    public synchronized void revokeAuthKey(String authKey) {
        revokedAuthKeys.add(authKey);
    }

    /** From now on calls from this app version (X-HTC-APP-Version) are refused with version-banned. */
    public synchronized void banAppVersion(String appVersion) {
        bannedAppVersions.add(appVersion);
    }

    private static Set<String> devicesOf(Map<String, Set<String>> map, String authKey) {
        Set<String> set = map.get(authKey);
        if (set == null) {
            set = new HashSet<String>();
            map.put(authKey, set);
        }
        return set;
    }

    private static <V> Map<String, V> mapOf(Map<String, Map<String, V>> map, String authKey) {
        Map<String, V> inner = map.get(authKey);
        if (inner == null) {
            inner = new LinkedHashMap<String, V>();
            map.put(authKey, inner);
        }
        return inner;
    }

    private synchronized void handleService(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String method = exchange.getRequestMethod();
        List<String> path = segments(exchange.getRequestURI().getRawPath().substring(BASE_PATH.length()));
        byte[] body = readAll(exchange.getRequestBody());
        if (directive != null) {
            exchange.getResponseHeaders().set("X-HTC-Directive", directive);
        }

        if (unavailableUntil != null && unavailableUntil.after(new Date())) {
            exchange.getResponseHeaders().set("Retry-After", httpDate(unavailableUntil));
            sendError(exchange, 503, 31, "Service is not available");
            return;
        }
        String appVersion = headers.getFirst("X-HTC-APP-Version");
        if (appVersion != null && bannedAppVersions.contains(appVersion)) {
            exchange.getResponseHeaders().set("X-HTC-Directive", "version-banned");
            sendError(exchange, 403, 301, "Client upgrade required");
            return;
        }
        String authKey = headers.getFirst("X-HTC-AuthKey");
        if (authKey == null) {
            authKey = headers.getFirst("AuthKey");
        }
        if (authKey == null || authKey.length() == 0 || revokedAuthKeys.contains(authKey)) {
            sendError(exchange, 400, 200, "Invalid or expired AuthKey");
            return;
        }
        String deviceSN = headers.getFirst("X-HTC-Device-SN");

        if (path.size() == 1 && "init".equals(path.get(0)) && "GET".equals(method)) {
            init(exchange, authKey, deviceSN);
            return;
        }
        // A device registered before its account was reset must init again from scratch.
        Set<String> toReset = devicesToReset.get(authKey);
        if (toReset != null && toReset.contains(deviceSN)) {
            sendError(exchange, 410, 252, "Account was reset: full reset and init required");
            return;
        }
        if (path.size() >= 1 && "manifests".equals(path.get(0)) && path.size() <= 2) {
            manifests(exchange, method, authKey, deviceSN, path.size() == 2 ? path.get(1) : null, body);
        } else if (path.size() == 5 && "assets".equals(path.get(0)) && "apks".equals(path.get(1))) {
            apk(exchange, method, path.get(2) + "/" + path.get(3) + "/" + path.get(4), path.get(4),
                headers.getFirst("Location"));
        } else {
            sendError(exchange, 404, 8, "Invalid URL");
        }
    }

    private void init(HttpExchange exchange, String authKey, String deviceSN) throws IOException {
        String passphrase = passphrases.get(authKey);
        if (passphrase == null) {
            passphrase = UUID.randomUUID().toString();
            passphrases.put(authKey, passphrase);
        }
        Map<String, String> devices = mapOf(deviceIds, authKey);
        String deviceId = devices.get(deviceSN);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            devices.put(deviceSN, deviceId);
        }
        Set<String> toReset = devicesToReset.get(authKey);
        if (toReset != null) {
            toReset.remove(deviceSN);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("passphrase", passphrase);
        answer.put("deviceId", deviceId);
        send(exchange, 200, "application/json", mapper.writeValueAsBytes(answer));
    }

    private void manifests(HttpExchange exchange, String method, String authKey, String deviceSN, String dsn,
                           byte[] body) throws IOException {
        Map<String, byte[]> held = mapOf(manifests, authKey);
        if (dsn == null) {
            if (!"GET".equals(method)) {
                send(exchange, 405, null, null);
                return;
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, byte[]> manifest : held.entrySet()) {
                list.add(meta(manifest.getKey(), manifest.getValue(), mapOf(manifestTimes, authKey).get(manifest.getKey())));
            }
            send(exchange, 200, "application/json", mapper.writeValueAsBytes(list));
            return;
        }
        if ("GET".equals(method)) {
            byte[] manifest = held.get(dsn);
            if (manifest == null) {
                sendError(exchange, 404, 33, "No manifest for " + dsn);
            } else {
                send(exchange, 200, "application/json", manifest);
            }
            return;
        }
        if (!"PUT".equals(method) && !"DELETE".equals(method)) {
            send(exchange, 405, null, null);
            return;
        }
        if (deviceId(authKey, deviceSN) == null) {
            sendError(exchange, 404, 251, "Device not initialized");
            return;
        }
        if ("PUT".equals(method)) {
            try {
                mapper.readTree(body);
            } catch (IOException e) {
                sendError(exchange, 400, 37, "Bad data format");
                return;
            }
            held.put(dsn, body);
            mapOf(manifestTimes, authKey).put(dsn, System.currentTimeMillis() / 1000);
            send(exchange, 204, null, null);
        } else if (held.remove(dsn) != null) {
            mapOf(manifestTimes, authKey).remove(dsn);
            send(exchange, 204, null, null);
        } else {
            sendError(exchange, 404, 33, "No manifest for " + dsn);
        }
    }

    /** The manifest's entry in the list: its top-level fields, the time it was put when it has none. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> meta(String dsn, byte[] manifest, Long putTime) throws IOException {
        Map<String, Object> fields = mapper.readValue(manifest, Map.class);
        Map<String, Object> meta = new LinkedHashMap<String, Object>();
        meta.put("deviceSN", dsn);
        Object lastUpdateTime = fields.get("lastUpdateTime");
        meta.put("lastUpdateTime", lastUpdateTime != null ? String.valueOf(lastUpdateTime) : String.valueOf(putTime));
        for (String name : new String[] {"deviceMN", "cloudSA", "cloudSAType", "cloudSAHint", "deviceName"}) {
            // a field the manifest lacks is left out, not listed as null
            if (fields.get(name) != null) {
                meta.put(name, fields.get(name));
            }
        }
        if (fields.get("settingsSize") != null) {
            meta.put("settingsSize", fields.get("settingsSize"));
        }
        return meta;
    }

    private void apk(HttpExchange exchange, String method, String apkKey, String md5Hex, String location)
            throws IOException {
        if ("HEAD".equals(method)) {
            send(exchange, apks.containsKey(apkKey) ? 200 : 404, null, null);
        } else if ("GET".equals(method)) {
            String objectKey = apks.get(apkKey);
            if (objectKey == null) {
                sendError(exchange, 404, 33, "APK not held");
            } else {
                exchange.getResponseHeaders().set("Location", rootUri() + S3_PATH + objectKey);
                send(exchange, 302, null, null);
            }
        } else if ("PUT".equals(method) && location == null) {
            String objectKey = "apks/" + UUID.randomUUID();
            pendingUploads.put(objectKey, apkKey);
            exchange.getResponseHeaders().set("Location", rootUri() + S3_PATH + objectKey);
            send(exchange, 200, null, null);
        } else if ("PUT".equals(method)) {
            String prefix = rootUri() + S3_PATH;
            String objectKey = location.startsWith(prefix) ? location.substring(prefix.length()) : null;
            byte[] uploaded = objectKey == null ? null : objects.get(objectKey);
            if (uploaded == null || !apkKey.equals(pendingUploads.get(objectKey))
                    || !md5Hex.equalsIgnoreCase(hex(md5(uploaded)))) {
                sendError(exchange, 409, 34, "Nothing matching uploaded at " + location);
                return;
            }
            pendingUploads.remove(objectKey);
            apks.put(apkKey, objectKey);
            send(exchange, 204, null, null);
        } else {
            send(exchange, 405, null, null);
        }
    }

    private synchronized void handleStorage(HttpExchange exchange) throws IOException {
        String objectKey = exchange.getRequestURI().getRawPath().substring(S3_PATH.length());
        byte[] body = readAll(exchange.getRequestBody());
        if ("PUT".equals(exchange.getRequestMethod())) {
            if (!pendingUploads.containsKey(objectKey)) {
                send(exchange, 403, null, null);
                return;
            }
            String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
            if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5(body)))) {
                send(exchange, 400, null, null);
                return;
            }
            objects.put(objectKey, body);
            send(exchange, 200, null, null);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            byte[] object = objects.get(objectKey);
            if (object == null) {
                send(exchange, 404, null, null);
            } else {
                send(exchange, 200, "application/octet-stream", object);
            }
        } else {
            send(exchange, 405, null, null);
        }
    }

    private void sendError(HttpExchange exchange, int status, int code, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("message", message);
        send(exchange, status, "application/json", mapper.writeValueAsBytes(error));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body == null || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static List<String> segments(String rawPath) throws UnsupportedEncodingException {
        List<String> segments = new ArrayList<String>();
        for (String segment : rawPath.split("/")) {
            if (segment.length() > 0) {
                segments.add(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        return segments;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] md5(byte[] content) {
        try {
            return MessageDigest.getInstance("MD5").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
