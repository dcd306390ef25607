/*
 * Stand-in for the outside servers that the app calls (theme catalogue and images, the banner and
 * config file, the country lookup, crash reports, the news and trends API, the weather API, web
 * pages). One small HTTP server on this machine: it serves the data files under stubs/data by
 * their path and computes the other answers from the request in its routes.
 */
package com.welrovan.smart.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welrovan.smart.android.utils.Hosts;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    /** One computed answer; returns false when the request is not its own. */
    public interface Route {
        boolean handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException;
    }

    public static final File DATA = new File("stubs/data");

    private final HttpServer mServer;
    private final String mOldServer = System.getProperty(Hosts.PROPERTY);
    private final List<Route> mRoutes = new ArrayList<>();

    private StubServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::serve);
        // the computed answers, one route per outside server
        mRoutes.add(new ThemeRoutes());
        mRoutes.add(new NewsRoutes());
        mRoutes.add(new LeftPageRoutes());
        mRoutes.add(new WeatherRoutes());
    }

    /** Starts the server on a free port of this machine and points the app's addresses at it. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.mServer.start();
        System.setProperty(Hosts.PROPERTY, server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        if (mOldServer == null) System.clearProperty(Hosts.PROPERTY);
        else System.setProperty(Hosts.PROPERTY, mOldServer);
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            for (Route route : mRoutes) {
                if (route.handle(exchange, path, query)) return;
            }
            File file = new File(DATA, path);
            if (file.isFile() && file.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
                send(exchange, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    public static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) map.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String type(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }
}
