/*
 * Stands in for the campus platform, the app's server: it serves the config plist and each
 * module's JSON, RSS, iCal, vCard and XML. Here those are data files in stubs/campusserver/data
 * (read from the project folder), served on 127.0.0.1 at an ephemeral port: the request path names
 * the file (a query string is ignored unless a file "path?query" exists), and in text files the
 * placeholder @BASE_URL@ is replaced by the server's own base URL, so the config can point modules
 * at it; @NOW@ is replaced by the time a minute ago as an RSS date (for feeds that show only recent
 * items). A path naming a folder is answered from the folder's "_index" file. Where the platform's
 * answer depends on what the app sends, a module (a {@link Route} under a path prefix) computes it
 * from the request and its own state, which starts from its data files at each {@link #reset}.
 * Every request is recorded (method, path, query, the Basic-auth user, body, headers).
 */
package campusserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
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
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CampusServer {

    public static final String PLACEHOLDER = "@BASE_URL@";

    public static final String NOW_PLACEHOLDER = "@NOW@";

    /** The data folder, relative to the project folder (the working directory of a build). */
    public static final File DATA_DIR = new File("stubs/campusserver/data");

    private static final String[] BINARY_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif"};

    /** A request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        /** The raw query string, or null. */
        public final String query;
        /** The user of a Basic Authorization header, or null. */
        public final String user;
        /** The password of a Basic Authorization header, or null. */
        public final String password;
        public final String body;
        /** The request headers by lower-case name (the first value of each). */
        public final Map<String, String> headers = new LinkedHashMap<>();

        Request(String method, String path, String query, String authorization, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            String[] credentials = null;
            if (authorization != null && authorization.startsWith("Basic ")) {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
            }
            this.user = credentials == null ? null : credentials[0];
            this.password = credentials == null || credentials.length < 2 ? null : credentials[1];
        }

        /** The decoded value of the query parameter, or null. */
        public String param(String name) {
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] parts = pair.split("=", 2);
                    if (URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                        return parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                    }
                }
            }
            return null;
        }
    }

    /** An answer: a status and a text body (null for none). */
    public static final class Answer {
        public final int status;
        public final String body;

        public Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Answer ok(String body) {
            return new Answer(200, body);
        }
    }

    /** A module's work: answers a request under its prefix, or returns null to leave it to the files. */
    public interface Route {
        Answer answer(Request request) throws IOException;
    }

    private final File dataDir;
    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();

    public CampusServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        reset();
    }

    /** Forgets the requests and sets each module back to its data files. */
    public synchronized void reset() {
        requests.clear();
        routes.clear();
        routes.put("/courses", new CoursesRoute(dataDir));
        routes.put("/chat/", new ChatRoute(dataDir));
        routes.put("/email/", new EmailRoute(dataDir));
        routes.put("/login/", new LoginRoute(dataDir));
        routes.put("/directory/", new DirectoryRoute(dataDir));
        routes.put("/enrollment/", new EnrollmentRoute(dataDir));
        routes.put("/badges/", new BadgesRoute(dataDir));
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

    /** The bodies POSTed to the path, oldest first (empty when none were). */
    public List<String> getBodies(String path) {
        List<String> list = new ArrayList<>();
        for (Request request : getRequests(path)) {
            if ("POST".equals(request.method)) {
                list.add(request.body);
            }
        }
        return list;
    }

    /** The requests to the path, oldest first. */
    public List<Request> getRequests(String path) {
        List<Request> list = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Request request = new Request(exchange.getRequestMethod(), path, query,
                exchange.getRequestHeaders().getFirst("Authorization"),
                new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(Locale.ROOT), values.get(0)));
        requests.add(request);
        Answer answer = null;
        synchronized (this) {
            for (Map.Entry<String, Route> route : routes.entrySet()) {
                if (answer == null && path.startsWith(route.getKey())) {
                    answer = route.getValue().answer(request);
                }
            }
        }
        if (answer != null) {
            byte[] data = answer.body == null ? new byte[0]
                    : answer.body.replace(PLACEHOLDER, getBaseUrl()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.status, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
            return;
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

    /** A data file's JSON. */
    static JsonElement readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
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

    /**
     * Until the next reset, answers every request under the path prefix with the answer instead
     * of the module's data: how a test shows the app a platform that fails (an error status, or a
     * sign-in page where the data should be).
     */
    public synchronized void failUnder(String prefix, Answer answer) {
        routes.put(prefix, request -> answer);
    }
}
