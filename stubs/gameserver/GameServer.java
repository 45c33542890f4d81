// Stand-in for the Go East! game server: a small local HTTP server that serves the data files
// in stubs/gameserver/ and generated images, so the app has something to talk to here. It also
// stands in for the app store's details page, whose version the app's update check reads.
package gameserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class GameServer {
    public static final int PORT = 18765;

    private static final String PACKAGE = "ge_puzzle_eng";
    private static final Path DATA_DIR = Paths.get("stubs", "gameserver");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final List<String> PAGES =
            Arrays.asList("coupon_index", "playground_index", "notice_index", "shop_index");

    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            // Already running, e.g. started by this class loaded through another class loader.
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        created.createContext("/", GameServer::handle);
        created.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "gameserver");
            thread.setDaemon(true);
            return thread;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts the server,
        // so start it from a daemon thread: the server must not keep a test JVM alive.
        Thread starter = new Thread(created::start, "gameserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = created;
    }

    public static void main(String[] args) throws Exception {
        start();
        if (server == null) {
            System.out.println("Port " + PORT + " is already in use (game server already running?)");
            return;
        }
        System.out.println("Game server stand-in running at http://127.0.0.1:" + PORT + "/");
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/contents/list") && PACKAGE.equals(query.get("package"))) {
                sendContentList(exchange, query.get("userId"));
            } else if (path.equals("/api/package/list") && PACKAGE.equals(query.get("package"))) {
                sendFile(exchange, DATA_DIR.resolve("package_list.json"), JSON);
            } else if (path.equals("/store/apps/details")) {
                sendStorePage(exchange, query.get("id"));
            } else if (path.startsWith("/image/")) {
                sendImage(exchange, path.substring("/image/".length()));
            } else if (path.startsWith("/web/" + PACKAGE + "/")
                    && PAGES.contains(path.substring(("/web/" + PACKAGE + "/").length()))) {
                String page = path.substring(("/web/" + PACKAGE + "/").length());
                sendFile(exchange, DATA_DIR.resolve("web").resolve(page + ".html"), HTML);
            } else {
                notFound(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void sendImage(HttpExchange exchange, String seqText) throws IOException {
        int seq;
        try {
            seq = Integer.parseInt(seqText);
        } catch (NumberFormatException e) {
            notFound(exchange);
            return;
        }
        if (seq <= 0) { // as in the lists, a seq of 0 or less names no file
            notFound(exchange);
            return;
        }
        int width = 400;
        int height = 300;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color colour = new Color(Color.HSBtoRGB((Math.floorMod(seq * 37, 360)) / 360f, 0.5f, 0.9f));
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor(colour.darker());
        g.fillPolygon(new Polygon(new int[] {0, 120, width, width - 120},
                new int[] {height, height, 0, 0}, 4));
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString(String.valueOf(seq), 30, 70);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    // Users listed in ad_free_users.txt have bought the ad-free pass: their list says so.
    private static void sendContentList(HttpExchange exchange, String userId) throws IOException {
        JsonObject list = new JsonParser().parse(Files.readString(DATA_DIR.resolve("content_list.json"))).getAsJsonObject();
        if (Files.readAllLines(DATA_DIR.resolve("ad_free_users.txt")).contains(userId)) {
            list.addProperty("adFreeFl", "Y");
        }
        send(exchange, 200, JSON, list.toString().getBytes(StandardCharsets.UTF_8));
    }

    // The store's details page of an app listed in store_versions.properties (or in the file that
    // the system property gameserver.storeVersions names): its fourth .hAyfc entry holds the version.
    private static void sendStorePage(HttpExchange exchange, String appId) throws IOException {
        Path file = Paths.get(System.getProperty("gameserver.storeVersions",
                DATA_DIR.resolve("store_versions.properties").toString()));
        Properties versions = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                versions.load(reader);
            }
        }
        String version = appId == null ? null : versions.getProperty(appId);
        if (version == null) {
            notFound(exchange);
            return;
        }
        StringBuilder page = new StringBuilder("<html><body>");
        String[] labels = {"Updated", "Size", "Installs", "Current Version"};
        for (int i = 0; i < labels.length; i++) {
            page.append("<div class=\"hAyfc\"><div>").append(labels[i]).append("</div><span class=\"htlgb\"><span class=\"htlgb\">")
                    .append(i == 3 ? version : "-").append("</span></span></div>");
        }
        send(exchange, 200, HTML, page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, Path file, String contentType) throws IOException {
        if (!Files.isRegularFile(file)) {
            notFound(exchange);
            return;
        }
        send(exchange, 200, contentType, Files.readAllBytes(file));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
