/*
 * Stands in for the campus platform, the app's server: it serves the config plist and each
 * module's JSON, RSS, iCal, vCard and XML. Here those are data files in stubs/campusserver/data
 * (read from the project folder), served on 127.0.0.1 at an ephemeral port: the request path names
 * the file (a query string is ignored unless a file "path?query" exists), and in text files the
 * placeholder @BASE_URL@ is replaced by the server's own base URL, so the config can point modules
 * at it; @NOW@ is replaced by the time a minute ago as an RSS date (for feeds that show only recent
 * items). A path naming a folder is answered from the folder's "_index" file. Request bodies (POST)
 * are kept per path, in memory, and answered from the path's file.
 */
package campusserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CampusServer {

    public static final String PLACEHOLDER = "@BASE_URL@";

    public static final String NOW_PLACEHOLDER = "@NOW@";

    /** The data folder, relative to the project folder (the working directory of a build). */
    public static final File DATA_DIR = new File("stubs/campusserver/data");

    private static final String[] BINARY_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif"};

    private final File dataDir;
    private final HttpServer server;
    private final Map<String, List<String>> bodies = new ConcurrentHashMap<>();

    public CampusServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server over the data folder. */
    public static CampusServer start() throws IOException {
        CampusServer campusServer = new CampusServer(DATA_DIR);
        campusServer.server.start();
        return campusServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:port", without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The full URL of a path such as "/config.plist". */
    public String url(String path) {
        return getBaseUrl() + path;
    }

    /** The bodies sent to the path, oldest first (empty when none were). */
    public List<String> getBodies(String path) {
        List<String> list = bodies.get(path);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    /** Forgets the bodies sent so far. */
    public void clearBodies() {
        bodies.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = readAll(exchange.getRequestBody());
            bodies.computeIfAbsent(path, k -> new CopyOnWriteArrayList<String>())
                    .add(new String(body, StandardCharsets.UTF_8));
        }

        File file = new File(dataDir, path);
        if (query != null && new File(dataDir, path + "?" + query).isFile()) {
            file = new File(dataDir, path + "?" + query);
        }
        if (file.isDirectory()) {
            // a REST base URL that is also the prefix of its sub-resources ("/courses" and
            // "/courses/<id>/grades") is answered from the folder's "_index" file
            file = new File(file, "_index");
        }
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        byte[] data = Files.readAllBytes(file.toPath());
        if (!isBinary(file.getName())) {
            data = new String(data, StandardCharsets.UTF_8).replace(PLACEHOLDER, getBaseUrl())
                    .replace(NOW_PLACEHOLDER, DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                            .format(ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(1)))
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        exchange.close();
    }

    private static boolean isBinary(String name) {
        for (String extension : BINARY_EXTENSIONS) {
            if (name.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
        return out.toByteArray();
    }
}
