/*
 * Stand-in for the app's content server (the server its app list, markets, pages, items and REST requests
 * come from), run on this machine for the Robolectric runs and tests: the JDK's HTTP server on localhost.
 *
 * It serves a folder (by default stubs/server/sample, relative to the working directory):
 * - GET or HEAD of a file under the folder answers the file, 404 if there is none. In .json .html .htm .xml
 *   .txt and .rss files the token {{SERVER}} is replaced by the base URL (http://localhost:PORT).
 * - Zips made from folders: a folder "X.zip.d" answers "X.zip" with a zip of its contents made on the fly
 *   (entries relative to the folder, directories first, symbolic links followed, tokens replaced). Its files
 *   also answer beside it: "P/X.zip.d/a/b" is served as "P/a/b" too, so a market JSON, its page files and
 *   graphics are kept once, in the folder the market zip is made from.
 * - data/ is not served: it holds the server's own tables (users.json, places.json, addresses.json).
 * - /api/... answers the REST requests that the sample app list defines (UserService).
 * - /maps/api/place/nearbysearch/json and /maps/api/geocode/json answer Google's Places nearby search and
 *   geocoding from the server's tables (MapsService).
 * Requests are answered one at a time, on the HTTP server's own thread.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer implements HttpHandler {

    /** The port the app's default settings point at. */
    public static final int DEFAULT_PORT = 8765;

    private static final List<String> TEXT_TYPES = Arrays.asList("json", "html", "htm", "xml", "txt", "rss");
    private static final Map<String, String> CONTENT_TYPES = new HashMap<>();
    static {
        CONTENT_TYPES.put("json", "application/json");
        CONTENT_TYPES.put("html", "text/html");
        CONTENT_TYPES.put("htm", "text/html");
        CONTENT_TYPES.put("xml", "application/xml");
        CONTENT_TYPES.put("rss", "application/rss+xml");
        CONTENT_TYPES.put("txt", "text/plain");
        CONTENT_TYPES.put("png", "image/png");
        CONTENT_TYPES.put("jpg", "image/jpeg");
        CONTENT_TYPES.put("pdf", "application/pdf");
        CONTENT_TYPES.put("mp3", "audio/mpeg");
        CONTENT_TYPES.put("mp4", "video/mp4");
        CONTENT_TYPES.put("zip", "application/zip");
        CONTENT_TYPES.put("apk", "application/vnd.android.package-archive");
    }

    private final HttpServer httpServer;
    private final Path root;
    private final String baseURL;
    private final UserService userService;
    private final MapsService mapsService;

    private ContentServer(int port, Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseURL = "http://localhost:" + httpServer.getAddress().getPort();
        userService = new UserService(this.root.resolve("data/users.json"));
        mapsService = new MapsService(this.root.resolve("data/places.json"), this.root.resolve("data/addresses.json"));
        httpServer.createContext("/", this);
    }

    /** Serves stubs/server/sample on the given port (0 = any free port). */
    public static ContentServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/server/sample"));
    }

    public static ContentServer start(int port, Path root) throws IOException {
        ContentServer server = new ContentServer(port, root);
        server.httpServer.start();
        return server;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void stop() {
        httpServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Response response;
            if (path.startsWith("/api/")) {
                response = userService.answer(path.substring("/api/".length()), new Request(exchange));
            } else if (path.startsWith("/maps/api/")) {
                response = mapsService.answer(path, new Request(exchange));
            } else {
                response = file(path);
            }
            exchange.getResponseHeaders().set("Content-Type", response.type);
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(response.body.length));
                exchange.sendResponseHeaders(response.status, -1);
            } else {
                // A length of 0 would mean "chunked" to the HTTP server; -1 means no body.
                exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
                exchange.getResponseBody().write(response.body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Response file(String path) throws IOException {
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || file.startsWith(root.resolve("data"))) {
            return Response.status(404);
        }
        Path found = find(file);
        if (found != null) {
            return new Response(200, contentType(found), content(found));
        }
        Path zipFolder = Paths.get(file + ".d");
        if (file.toString().endsWith(".zip") && Files.isDirectory(zipFolder)) {
            return new Response(200, contentType(file), zip(zipFolder));
        }
        return Response.status(404);
    }

    /** The file itself, or the same path inside an "X.zip.d" folder beside one of its parent folders. */
    private Path find(Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            return file;
        }
        for (Path folder = file.getParent(); folder.startsWith(root); folder = folder.getParent()) {
            if (Files.isDirectory(folder)) {
                try (DirectoryStream<Path> zipFolders = Files.newDirectoryStream(folder, "*.zip.d")) {
                    for (Path zipFolder : zipFolders) {
                        Path inside = zipFolder.resolve(folder.relativize(file));
                        if (Files.isRegularFile(inside)) {
                            return inside;
                        }
                    }
                }
            }
        }
        return null;
    }

    private byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
             Stream<Path> walk = Files.walk(folder, FileVisitOption.FOLLOW_LINKS)) {
            // Sorted, a folder comes before its files: the app's unzip makes no parent folders itself.
            for (Path path : walk.sorted().collect(Collectors.toList())) {
                if (!path.equals(folder)) {
                    String name = folder.relativize(path).toString().replace(File.separatorChar, '/');
                    boolean isFolder = Files.isDirectory(path);
                    zip.putNextEntry(new ZipEntry(isFolder ? name + "/" : name));
                    if (!isFolder) {
                        zip.write(content(path));
                    }
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    private byte[] content(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        if (TEXT_TYPES.contains(extension(file))) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{{SERVER}}", baseURL).getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }

    private static String contentType(Path file) {
        String type = CONTENT_TYPES.get(extension(file));
        return type == null ? "application/octet-stream" : type;
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** A request as the services see it: its method, parameters (query string, form or JSON body) and basic auth. */
    static final class Request {
        final String method;
        final Map<String, String> params = new HashMap<>();
        final String authUser;
        final String authPassword;

        @SuppressWarnings("unchecked")
        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            addForm(exchange.getRequestURI().getRawQuery());
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String bodyType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (bodyType != null && bodyType.startsWith("application/json") && !body.trim().isEmpty()) {
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) Json.parse(body)).entrySet()) {
                    params.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            } else {
                addForm(body);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String credentials = "";
            if (authorization != null && authorization.startsWith("Basic ")) {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            }
            int colon = credentials.indexOf(':');
            authUser = colon < 0 ? credentials : credentials.substring(0, colon);
            authPassword = colon < 0 ? "" : credentials.substring(colon + 1);
        }

        private void addForm(String form) throws UnsupportedEncodingException {
            if (form != null && !form.isEmpty()) {
                for (String pair : form.split("&")) {
                    int equals = pair.indexOf('=');
                    String name = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
        }

        /** The parameter's value, "" when it was not sent. */
        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response json(Object value) {
            return new Response(200, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        /** An answer with no body. */
        static Response status(int status) {
            return new Response(status, "text/plain", new byte[0]);
        }
    }
}
