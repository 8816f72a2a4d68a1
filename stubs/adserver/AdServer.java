/*
 * Stand-in for the ad server and the analytics server that the SDK talks to in test mode, which
 * can't be had here. It answers the SDK's calls from the small data file beside it (ads.tsv):
 * queue ids, adverts, blocked targeting ids and solid placeholder images, and it prints each
 * analytics event that arrives. The hosts file beside it points the SDK's test hosts here.
 *
 * Run: java stubs/adserver/AdServer.java [port, 80 by default] [data file]
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class AdServer {

    private static final Pattern IMAGE_SIZE = Pattern.compile("(\\d+)x(\\d+)\\.png$");
    private static final Pattern LITERAL = Pattern.compile("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
    private static final Pattern STRING = Pattern.compile("\"([^\"\\\\\\x00-\\x1f]|\\\\([\"\\\\/bfnrt]|u[0-9a-fA-F]{4}))*\"");

    /** Adverts by the creative type string that the SDK asks for; a type may have none. */
    private final Map<String, List<String>> adverts = new LinkedHashMap<>();
    private final List<String> blockedTargetingIds = new ArrayList<>();
    private final HttpServer server;

    /** Each analytics event received, as "event body". */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public AdServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t", 2);
            if (fields[0].equals("blocked")) {
                blockedTargetingIds.add(fields[1]);
            } else {
                List<String> queue = adverts.computeIfAbsent(fields[0], type -> new ArrayList<>());
                if (fields.length > 1) {
                    queue.add(fields[1]);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/launch", this::launch);
        server.createContext("/v2/ads", this::ads);
        server.createContext("/v2/blocked", this::blocked);
        server.createContext("/v2/analytics/", this::analytics);
        server.createContext("/v2/image/", this::image);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** One queue for each requested creative type that the data names. */
    private void launch(HttpExchange exchange) throws IOException {
        StringBuilder queueIds = new StringBuilder();
        String requested = query(exchange, "creativeTypes");
        for (String type : requested == null ? new String[0] : requested.split(",")) {
            if (adverts.containsKey(type)) {
                queueIds.append(queueIds.length() == 0 ? "" : ",")
                        .append("{\"queueId\":\"q-").append(type).append("\",\"creativeType\":\"").append(type).append("\"}");
            }
        }
        send(exchange, 200, "application/json", ("{\"queueIdList\":[" + queueIds + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void ads(HttpExchange exchange) throws IOException {
        String queueId = query(exchange, "queueId");
        List<String> queue = queueId != null && queueId.startsWith("q-") ? adverts.get(queueId.substring(2)) : null;
        String body = "{\"adverts\":[" + String.join(",", queue == null ? List.of() : queue) + "]}";
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void blocked(HttpExchange exchange) throws IOException {
        List<String> quoted = new ArrayList<>();
        for (String id : blockedTargetingIds) {
            quoted.add("\"" + id + "\"");
        }
        send(exchange, 200, "application/json", ("[" + String.join(",", quoted) + "]").getBytes(StandardCharsets.UTF_8));
    }

    private void analytics(HttpExchange exchange) throws IOException {
        String event = exchange.getRequestURI().getPath().substring("/v2/analytics/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
        if (!isJson(body)) {
            send(exchange, 400, "text/plain", "not JSON".getBytes(StandardCharsets.UTF_8));
            return;
        }
        System.out.println("analytics " + event + " " + body);
        events.add(event + " " + body);
        send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    /** A solid PNG of the size that the URL ends with, its colour taken from the name. */
    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher size = IMAGE_SIZE.matcher(path);
        if (!size.find()) {
            send(exchange, 404, "text/plain", "no size in the name".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.7f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue[0].equals(name) && nameValue.length == 2) {
                return URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** True when the text is one JSON value and nothing more. */
    static boolean isJson(String text) {
        int[] position = {0};
        return value(text, position) && skipSpace(text, position) == text.length();
    }

    private static int skipSpace(String text, int[] position) {
        while (position[0] < text.length() && Character.isWhitespace(text.charAt(position[0]))) {
            position[0]++;
        }
        return position[0];
    }

    private static boolean value(String text, int[] position) {
        if (skipSpace(text, position) >= text.length()) {
            return false;
        }
        char first = text.charAt(position[0]);
        if (first != '{' && first != '[') {
            return match(first == '"' ? STRING : LITERAL, text, position);
        }
        char close = first == '{' ? '}' : ']';
        position[0]++;
        if (skipSpace(text, position) < text.length() && text.charAt(position[0]) == close) {
            position[0]++;
            return true;
        }
        while (true) {
            if (first == '{' && !(skipSpace(text, position) < text.length() && match(STRING, text, position)
                    && skipSpace(text, position) < text.length() && text.charAt(position[0]++) == ':')) {
                return false;
            }
            if (!value(text, position) || skipSpace(text, position) >= text.length()) {
                return false;
            }
            char next = text.charAt(position[0]++);
            if (next == close) {
                return true;
            }
            if (next != ',') {
                return false;
            }
        }
    }

    private static boolean match(Pattern pattern, String text, int[] position) {
        Matcher matcher = pattern.matcher(text).region(position[0], text.length());
        if (!matcher.lookingAt()) {
            return false;
        }
        position[0] = matcher.end();
        return true;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/adserver/ads.tsv");
        new AdServer(port, data).start();
        System.out.println("Ad server stand-in listening on 127.0.0.1:" + port);
    }
}
