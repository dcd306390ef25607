/*
 * Stand-in for the theme catalogue's host: serves the catalogue pages under stubs/data/cmmlauncher
 * with the host's own address replaced by the address the request came to, so that the image and
 * "next" page links it names lead back to this server.
 */
package com.welrovan.smart.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class ThemeRoutes implements StubServer.Route {

    static final String HOST = "https://s3-ap-southeast-1.amazonaws.com";

    @Override
    public boolean handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        File file = new File(StubServer.DATA, path);
        if (!path.startsWith("/cmmlauncher/") || !path.endsWith(".json") || !file.isFile()) return false;
        String page = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        StubServer.sendJson(exchange, page.replace(HOST, "http://" + exchange.getRequestHeaders().getFirst("Host")));
        return true;
    }
}
