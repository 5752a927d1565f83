/*
 * STAND-IN for GeoVTag's remote HTTP tag server: plain JDK (com.sun.net.httpserver), on loopback only.
 *   java stubs/TagServer.java <port> <tag file>
 * GET <any path>?lat=..&lon=..&radius=..    answers the stored tags within radius metres of that
 *                                           point, one "lat<TAB>lon<TAB>label" line each.
 * GET <any path>?lat=..&lon=..&content=<hex> stores a tag whose label is the hex-decoded UTF-8 bytes.
 * The tags live in the tag file, one tab-separated line each: the format of the phone's local tag file.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TagServer {

    private final Path file;
    private final HttpServer server;

    public TagServer(int port, String file) throws IOException {
        this.file = Paths.get(file);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        StringBuilder body = new StringBuilder();
        try {
            String lat = query.get("lat"), lon = query.get("lon");
            double latitude = Double.parseDouble(lat), longitude = Double.parseDouble(lon);
            String content = query.get("content");
            if (content != null) {
                store(lat + "\t" + lon + "\t" + new String(unhex(content), StandardCharsets.UTF_8));
            } else {
                double radius = Double.parseDouble(query.get("radius"));
                for (String line : lines()) {
                    String[] fields = line.split("\t", 3);
                    if (fields.length == 3 && distance(latitude, longitude,
                            Double.parseDouble(fields[0]), Double.parseDouble(fields[1])) < radius) {
                        body.append(line).append('\n');
                    }
                }
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] lines() throws IOException {
        if (!Files.exists(file)) {
            return new String[0];
        }
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("\r", "").split("\n");
    }

    private void store(String tag) throws IOException {
        String old = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        String sep = old.isEmpty() || old.endsWith("\n") ? "" : "\n";
        Files.write(file, (old + sep + tag + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // great-circle distance in metres (haversine)
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    public static void main(String[] args) throws IOException {
        new TagServer(Integer.parseInt(args[0]), args[1]).start();
        System.out.println("Tag server stand-in on http://localhost:" + args[0] + "/, tags in " + args[1]);
    }
}
