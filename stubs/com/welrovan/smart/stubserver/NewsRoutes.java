/*
 * The news and trends server of the stub server: feed documents of the asked type and count,
 * trending keywords, keyword delete, personalisation, search results and article pages, all made
 * from the request and the data files under stubs/data/news.
 */
package com.welrovan.smart.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsRoutes implements StubServer.Route {

    private final AtomicInteger mNext = new AtomicInteger();
    private final Set<String> mDeleted = Collections.synchronizedSet(new HashSet<>());

    private static JsonArray data(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(StubServer.DATA, "news/" + name).toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public boolean handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (!path.startsWith("/v1/")) return false;
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String[] parts = path.split("/");
        String what = parts.length > 2 ? parts[2] : "";
        if (what.equals("content")) {
            sendDocuments(exchange, base, query);
        } else if (what.equals("trending") && parts.length > 3 && parts[3].equals("delete")) {
            mDeleted.add(query.getOrDefault("keyword", "").toLowerCase(Locale.ROOT));
            StubServer.sendJson(exchange, "{\"deleted\":true}");
        } else if (what.equals("trending")) {
            sendTrending(exchange, base, path);
        } else if (what.equals("personalized")) {
            StubServer.sendJson(exchange, "{\"personalized\":" + Boolean.parseBoolean(query.get("enabled")) + "}");
        } else if (what.equals("search")) {
            sendSearch(exchange, base, query.getOrDefault("q", ""));
        } else if (what.equals("article") && parts.length > 3) {
            JsonArray articles = data("articles.json");
            JsonObject a = articles.get(Math.floorMod(Integer.parseInt(parts[3]), articles.size())).getAsJsonObject();
            page(exchange, a.get("title").getAsString(), "<p>" + html(a.get("description").getAsString()) + "</p><p>"
                    + html(a.get("author").getAsString()) + "</p>");
        } else {
            return false;
        }
        return true;
    }

    // limit documents; the mixed (PROMOTED) feed makes every third one a promoted ad.
    private void sendDocuments(HttpExchange exchange, String base, Map<String, String> query) throws IOException {
        JsonArray articles = data("articles.json");
        boolean mixed = "PROMOTED".equals(query.get("type"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "3"));
        long now = System.currentTimeMillis() / 1000;
        JsonArray documents = new JsonArray();
        for (int i = 0; i < limit; i++) {
            int n = mNext.getAndIncrement();
            JsonObject a = articles.get(n % articles.size()).getAsJsonObject();
            boolean ad = mixed && i % 3 == 2;
            JsonObject d = new JsonObject();
            d.addProperty("adType", ad ? 2 : 1);
            d.addProperty("promoted", ad);
            d.addProperty("title", a.get("title").getAsString());
            d.addProperty("description", a.get("description").getAsString());
            d.addProperty("author", a.get("author").getAsString());
            d.addProperty("clickUrl", base + "/v1/article/" + n);
            d.addProperty("impressionImageUrl", base + "/news/image.png");
            d.addProperty("publishedTime", now - 3600L * (n % 24 + 1));
            documents.add(d);
        }
        JsonObject answer = new JsonObject();
        answer.add("documents", documents);
        StubServer.sendJson(exchange, answer.toString());
    }

    private void sendTrending(HttpExchange exchange, String base, String path) throws IOException {
        String key = path.substring("/v1/trending".length());
        JsonArray trending = new JsonArray();
        for (JsonElement e : data("trending.json")) {
            JsonObject t = e.getAsJsonObject();
            String keyword = t.get("keyword").getAsString();
            if (mDeleted.contains(keyword.toLowerCase(Locale.ROOT))) continue;
            t.addProperty("clickUrl", base + "/v1/search" + key + "?q=" + enc(keyword));
            t.addProperty("deleteUrl", base + "/v1/trending/delete" + key + "?keyword=" + enc(keyword));
            trending.add(t);
        }
        JsonObject answer = new JsonObject();
        answer.add("trending", trending);
        StubServer.sendJson(exchange, answer.toString());
    }

    // The articles whose title or description hold a word of the query.
    private void sendSearch(HttpExchange exchange, String base, String q) throws IOException {
        JsonArray articles = data("articles.json");
        StringBuilder body = new StringBuilder("<ul>");
        for (int i = 0; i < articles.size(); i++) {
            JsonObject a = articles.get(i).getAsJsonObject();
            String text = (a.get("title").getAsString() + " " + a.get("description").getAsString()).toLowerCase(Locale.ROOT);
            for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!word.isEmpty() && text.contains(word)) {
                    body.append("<li><a href=\"").append(base).append("/v1/article/").append(i).append("\">")
                            .append(html(a.get("title").getAsString())).append("</a></li>");
                    break;
                }
            }
        }
        page(exchange, "Results for " + q, body.append("</ul>").toString());
    }

    private static void page(HttpExchange exchange, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>";
        StubServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
