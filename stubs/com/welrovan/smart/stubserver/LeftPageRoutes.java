/*
 * The left page's servers in the stub server: the country lookup (/json, by the caller's address
 * from stubs/data/country/ips.json), the banner and config files (stubs/data/banners, their
 * {server} put to this server's address; as on the real server, the config also carries the
 * weather keys as "apis", the Base64 of stubs/data/weather/apis.json) and the crash report server, which keeps the reports
 * it takes and lists them on GET.
 */
package com.welrovan.smart.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

public class LeftPageRoutes implements StubServer.Route {

    private final JsonArray mReports = new JsonArray();

    private static String data(String name) throws IOException {
        return new String(Files.readAllBytes(new File(StubServer.DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public boolean handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.equals("/json")) {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            JsonObject ips = JsonParser.parseString(data("country/ips.json")).getAsJsonObject();
            JsonObject answer = (ips.has(ip) ? ips.get(ip) : ips.get("default")).getAsJsonObject().deepCopy();
            answer.addProperty("ip", ip);
            StubServer.sendJson(exchange, answer.toString());
        } else if (path.equals("/banners/banner_v3.json") || path.equals("/banners/newbanner.json")) {
            String server = "http://" + exchange.getRequestHeaders().getFirst("Host");
            JsonObject config = JsonParser.parseString(data(path.substring(1)).replace("{server}", server)).getAsJsonObject();
            config.addProperty("apis", Base64.getEncoder().encodeToString(data("weather/apis.json").getBytes(StandardCharsets.UTF_8)));
            StubServer.sendJson(exchange, config.toString());
        } else if (path.equals("/cmm/api/v1/report")) {
            synchronized (mReports) {
                if (exchange.getRequestMethod().equals("POST")) {
                    if (exchange.getRequestHeaders().getFirst("user") == null || exchange.getRequestHeaders().getFirst("keypass") == null) {
                        StubServer.send(exchange, 401, "text/plain", "no user".getBytes(StandardCharsets.UTF_8));
                        return true;
                    }
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    mReports.add(JsonParser.parseString(body));
                    StubServer.sendJson(exchange, "{\"received\":" + mReports.size() + "}");
                } else {
                    StubServer.sendJson(exchange, mReports.toString());
                }
            }
        } else {
            return false;
        }
        return true;
    }
}
