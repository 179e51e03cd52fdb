// Stand-in for the launcher's server, which cannot be had. It answers the addresses the launcher
// calls from the files in stubs/server/data (read relative to the working directory, the project
// root) and from the request. Start: java stubs/server/java/stubserver/StubServer.java 18090
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer implements Closeable {

    static final Path DATA = Path.of("stubs/server/data").toAbsolutePath().normalize();

    /** "{{now}}", "{{nowSeconds}}", "{{size:file}}" (quotes and all) give numbers; the rest give text. */
    private static final Pattern PLACEHOLDER = Pattern.compile(
            "\"\\{\\{(nowSeconds|now|size):?([^}]*)}}\"|\\{\\{(base|host|remote|md5):?([^}]*)}}");
    private static final Map<String, String> TYPES = Map.of("png", "image/png", "html", "text/html; charset=utf-8",
            "apk", "application/vnd.android.package-archive", "jar", "application/java-archive");
    private static final List<String> HUB_POSTS = new CopyOnWriteArrayList<>();

    /** Bytes of the request bodies received and of the response bodies sent, by every server of this process. */
    private static final AtomicLong RECEIVED = new AtomicLong();
    private static final AtomicLong SENT = new AtomicLong();

    /** Whether /upgrade offers upgrade.json's version; when off it answers that there is none. */
    public static volatile boolean offerUpdate = true;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The bytes of request bodies received so far (a test host's traffic counters read them). */
    public static long received() {
        return RECEIVED.get();
    }

    /** The bytes of response bodies sent so far. */
    public static long sent() {
        return SENT.get();
    }

    /** The bodies posted to /hub (analytics uploads), oldest first. */
    public static List<String> hubPosts() {
        return List.copyOf(HUB_POSTS);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
        System.out.println("Stand-in server on http://127.0.0.1:" + s.port() + ", data " + DATA);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            RECEIVED.addAndGet(body.length);
            switch (path) {
                case "/weather" -> weather(ex);
                case "/search" -> search(ex);
                case "/hub" -> {
                    if ("POST".equals(ex.getRequestMethod())) {
                        HUB_POSTS.add(new String(body, StandardCharsets.UTF_8));
                        json(ex, 200, "{\"code\":0,\"msg\":\"ok\"}");
                    } else {
                        json(ex, 200, "[" + String.join(",", HUB_POSTS) + "]");
                    }
                }
                case "/upgrade" -> {
                    if (offerUpdate) file(ex, path); else json(ex, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":null}");
                }
                case "/speed/read" -> send(ex, 200, "application/octet-stream", new byte[1024 * 1024]);
                case "/speed/write" -> json(ex, 200, "{\"code\":0,\"msg\":\"ok\"}");
                default -> file(ex, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, "{\"code\":500,\"msg\":\"stand-in server error\"}");
        }
    }

    /** A data file: "P.json" for path P (placeholders filled), else the file P itself. */
    private void file(HttpExchange ex, String path) throws IOException {
        Path json = DATA.resolve("." + path + ".json").normalize();
        Path raw = DATA.resolve("." + path).normalize();
        if (!raw.startsWith(DATA)) {
            json(ex, 404, "{\"code\":404,\"msg\":\"not found\"}");
        } else if (Files.isRegularFile(json)) {
            json(ex, 200, fill(ex, Files.readString(json)));
        } else if (Files.isRegularFile(raw)) {
            String name = raw.getFileName().toString();
            String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
            send(ex, 200, type, Files.readAllBytes(raw));
        } else {
            json(ex, 404, "{\"code\":404,\"msg\":\"not found\"}");
        }
    }

    /** weather.json maps city codes to {city, temp, weather}; an unknown code is a 404. */
    private void weather(HttpExchange ex) throws IOException {
        String code = query(ex, "cityCode");
        Matcher m = Pattern.compile("\"" + Pattern.quote(code) + "\"\\s*:\\s*\\{([^}]*)}")
                .matcher(Files.readString(DATA.resolve("weather.json")));
        if (code.isEmpty() || !m.find()) {
            json(ex, 404, "{\"code\":1,\"msg\":\"unknown city\"}");
        } else {
            json(ex, 200, "{\"code\":0,\"msg\":\"ok\"," + m.group(1).trim() + "}");
        }
    }

    /** search.json holds one item a line; an item matches when its title or py (pinyin initials) holds the keyword. */
    private void search(HttpExchange ex) throws IOException {
        String keyword = query(ex, "keyword").toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        for (String line : fill(ex, Files.readString(DATA.resolve("search.json"))).split("\n")) {
            String item = line.trim().replaceAll(",$", "");
            if (!keyword.isEmpty() && item.endsWith("}") && item.contains("\"title\"")
                    && (field(item, "title").contains(keyword) || field(item, "py").contains(keyword))) {
                found.add(item);
            }
        }
        json(ex, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":[" + String.join(",", found) + "]}");
    }

    private static String field(String item, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(item);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** Fills the placeholders: addresses point back at this server, as the request reached it. */
    private static String fill(HttpExchange ex, String text) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String key = m.group(1) != null ? m.group(1) : m.group(3);
            String arg = m.group(1) != null ? m.group(2) : m.group(4);
            Path f = DATA.resolve("files").resolve(arg);
            String value = switch (key) {
                case "now" -> String.valueOf(System.currentTimeMillis());
                case "nowSeconds" -> String.valueOf(System.currentTimeMillis() / 1000);
                case "size" -> String.valueOf(Files.isRegularFile(f) ? Files.size(f) : 0);
                case "md5" -> Files.isRegularFile(f) ? md5(Files.readAllBytes(f)) : "";
                case "base" -> "http://" + host;
                case "host" -> host;
                default -> ex.getRemoteAddress().getAddress().getHostAddress();
            };
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        return m.appendTail(out).toString();
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        // Counted as it goes out: a client may close a response before reading it all.
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = 0; at < bytes.length; at += 64 * 1024) {
                int length = Math.min(64 * 1024, bytes.length - at);
                out.write(bytes, at, length);
                SENT.addAndGet(length);
            }
        }
    }
}
