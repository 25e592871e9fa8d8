// Stand-in for the featured-apps server at featured-apps.example, which can't be had here: serves
// the lists, list versions and icons that the library fetches over HTTPS, from featured-apps.tsv
// beside this file, with a certificate for featured-apps.example that keytool makes at start.
// It takes the requests as an HTTPS proxy: point the app at it with -Dhttps.proxyHost=127.0.0.1
// -Dhttps.proxyPort=<port> and have it trust the key store that it prints.
// Run from the project's root: java stubs/server/featuredapps/FeaturedAppsServer.java <port>
package featuredapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class FeaturedAppsServer {
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
    /** Made once per JVM by keytool; its own certificate is the one that clients trust. */
    private static Path keyStore;

    private static final String[] FIELDS = {"wpcf-app-title", "wpcf-app-link-text", "wpcf-app-icon",
            "wpcf-app-info", "wpcf-app-link-type"};

    /** Each entry: hot-type, then the values of FIELDS. */
    private final List<String[]> entries = new ArrayList<>();
    private final Map<String, String> versions = new HashMap<>();
    private final Path iconDir;
    private final HttpsServer server;
    private final ServerSocket proxy;
    private final KeyStore keys;

    /**
     * Starts serving on the loopback address; port 0 takes a free one.
     */
    public FeaturedAppsServer(int port, Path data, Path iconDir) throws IOException, GeneralSecurityException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (line.startsWith("version\t")) {
                versions.put(fields[1], fields[2]);
            } else if (fields.length == FIELDS.length + 1) {
                entries.add(fields);
            }
        }
        this.iconDir = iconDir;
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore().toFile())) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels);
        accept.setDaemon(true);
        accept.start();
    }

    private static synchronized Path keyStore() throws IOException {
        if (keyStore == null) {
            Path file = Files.createTempFile("featured-apps-stand-in", ".p12");
            Files.delete(file);
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "featured-apps", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=featured-apps.example", "-ext", "san=dns:featured-apps.example",
                    "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            file.toFile().deleteOnExit();
            keyStore = file;
        }
        return keyStore;
    }

    /** Sockets that trust this stand-in's certificate, for a client in the same JVM. */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    /** Answers each CONNECT and joins its socket to the HTTPS server, for any host asked for. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException ignored) {
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
             Socket downstream = client) {
            InputStream in = downstream.getInputStream();
            // The request and its headers end with an empty line; TLS only starts after the answer.
            for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; ) {
                last = last << 8 | b;
            }
            downstream.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> pump(upstream, downstream));
            back.start();
            pump(downstream, upstream);
            back.join();
        } catch (Exception ignored) {
        }
    }

    /** Copies until either side closes, then closes both. */
    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        FeaturedAppsServer server = new FeaturedAppsServer(Integer.parseInt(args[0]),
                Paths.get("stubs/server/featuredapps/featured-apps.tsv"), Paths.get("src/main/res/drawable"));
        System.out.println("Featured-apps stand-in on 127.0.0.1:" + server.port() + "; trust -Djavax.net.ssl.trustStore="
                + keyStore() + " -Djavax.net.ssl.trustStorePassword=" + new String(STORE_PASSWORD));
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "text/plain";
        byte[] body = null;
        if (path.equals("/faqs/wp-json/wp/v2/hot-app")) {
            type = "application/json";
            body = hotApps(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/featuredapp/") && versions.containsKey(path.substring(13))) {
            body = versions.get(path.substring(13)).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/icons/") && !path.substring(7).contains("/")
                && Files.isRegularFile(iconDir.resolve(path.substring(7)))) {
            type = "image/png";
            body = Files.readAllBytes(iconDir.resolve(path.substring(7)));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The entries of filter[hot-type], shuffled for filter[orderby]=rand, at most per_page. */
    private String hotApps(Map<String, String> query) {
        List<String[]> found = new ArrayList<>();
        for (String[] entry : entries) {
            if (entry[0].equals(query.get("filter[hot-type]"))) {
                found.add(entry);
            }
        }
        if ("rand".equals(query.get("filter[orderby]"))) {
            Collections.shuffle(found);
        }
        // Without per_page every match is returned, where the WordPress REST API defaults to 10
        // per page.
        if (query.containsKey("per_page")) {
            found = found.subList(0, Math.min(found.size(), Integer.parseInt(query.get("per_page"))));
        }
        StringBuilder json = new StringBuilder("[");
        for (String[] entry : found) {
            json.append(json.length() > 1 ? "," : "").append("{\"x_metadata\":{");
            for (int i = 0; i < FIELDS.length; i++) {
                json.append(i > 0 ? "," : "").append('"').append(FIELDS[i]).append("\":\"")
                        .append(entry[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            json.append("}}");
        }
        return json.append("]").toString();
    }
}
