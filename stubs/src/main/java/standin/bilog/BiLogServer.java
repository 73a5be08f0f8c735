// Stand-in for the BI log server: answers the client's config call and keeps the log packages it is sent, decoded.
package standin.bilog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Answers over HTTPS on 127.0.0.1 at a free port, with a self-signed certificate made by the JDK's
 * keytool for 127.0.0.1; clients must trust it ({@link #socketFactory()}). {@link #url()} is the
 * address the client is given as its server (the BI client's setting "server_url").
 * <ul>
 * <li>POST /init/{count}/: body is the app id; answers the config: log URL per environment,
 * compression on, package limits, upload conditions (screen off, Wi-Fi), expire_time 0 so the
 * client asks again before each upload.</li>
 * <li>POST /log/s/ and /log/f/: a package of log lines, one JSON record a line, gzip-compressed
 * or plain; its lines are kept in {@link #logs()}.</li>
 * </ul>
 */
public class BiLogServer {

    private static final String PASSWORD = "standin";

    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());

    private final SSLContext sslContext;

    private final HttpsServer server;

    public BiLogServer() throws Exception {
        sslContext = selfSignedContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/init/", exchange -> answer(exchange, 200, config(exchange)));
        server.createContext("/log/", exchange -> {
            logs.addAll(decode(read(exchange.getRequestBody())));
            answer(exchange, 200, "");
        });
        server.start();
    }

    /** The server's address, e.g. https://127.0.0.1:40123 */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sockets that trust this server's certificate. */
    public SSLSocketFactory socketFactory() {
        return sslContext.getSocketFactory();
    }

    /** Every log line received so far, in arrival order. */
    public List<String> logs() {
        synchronized (logs) {
            return new ArrayList<String>(logs);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private String config(HttpExchange exchange) throws IOException {
        String appId = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).replace("\"", "");
        String logUrl = url() + "/log/";
        return "{\"version\":12,"
                + "\"url\":{\"default\":\"" + logUrl + "\",\"" + appId + "\":\"" + logUrl + "\"},"
                + "\"compress\":true,\"package_size\":20480,\"package_line\":20,\"expire_time\":0,"
                + "\"screen_off_only\":true,\"wifi_only\":true,\"disable_alarm\":false,\"dev_app_id\":[]}";
    }

    private static List<String> decode(byte[] body) throws IOException {
        boolean gzip = body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
        byte[] text = gzip ? read(new GZIPInputStream(new ByteArrayInputStream(body))) : body;
        List<String> lines = new ArrayList<String>();
        for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** A key pair and certificate for 127.0.0.1, made by keytool, trusted by its own context. */
    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("bilog-standin").toFile();
        File store = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD,
                "-keypass", PASSWORD).redirectErrorStream(true).start();
        String output = new String(read(process.getInputStream()), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        store.delete();
        dir.delete();
        Certificate certificate = keys.getCertificate("server");
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate);

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }
}
