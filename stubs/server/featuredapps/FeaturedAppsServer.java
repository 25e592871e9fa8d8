// Stand-in for the featured-apps server at featured-apps.example, which can't be had here: serves
// the lists, list versions and icons that the library fetches, from featured-apps.tsv beside this
// file. Point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// Run from the project's root: java stubs/server/featuredapps/FeaturedAppsServer.java <port>
package featuredapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeaturedAppsServer {
    private static final String[] FIELDS = {"wpcf-app-title", "wpcf-app-link-text", "wpcf-app-icon",
            "wpcf-app-info", "wpcf-app-link-type"};

    /** Each entry: hot-type, then the values of FIELDS. */
    private final List<String[]> entries = new ArrayList<>();
    private final Map<String, String> versions = new HashMap<>();
    private final Path iconDir;
    private final HttpServer server;

    /**
     * Starts serving on the loopback address; port 0 takes a free one.
     */
    public FeaturedAppsServer(int port, Path data, Path iconDir) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (line.startsWith("version\t")) {
                versions.put(fields[1], fields[2]);
            } else if (fields.length == FIELDS.length + 1) {
                entries.add(fields);
            }
        }
        this.iconDir = iconDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        FeaturedAppsServer server = new FeaturedAppsServer(Integer.parseInt(args[0]),
                Paths.get("stubs/server/featuredapps/featured-apps.tsv"), Paths.get("src/main/res/drawable"));
        System.out.println("Featured-apps stand-in on 127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Through a proxy the request URI is absolute, so only its path is matched. */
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
