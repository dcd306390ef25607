/*
 * Stand-in for the weather servers: the current weather of both weather hosts (/data/2.5/weather
 * with the key as "appid", /weather with the key in the x-rapidapi-key header), computed from the
 * asked lat, lon and units. The keys are those of stubs/data/weather/apis.json, which the config
 * files carry as "apis" (LeftPageRoutes).
 */
package com.welrovan.smart.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class WeatherRoutes implements StubServer.Route {

    private static final File KEYS = new File(StubServer.DATA, "weather/apis.json");
    private static final File CITIES = new File("src/main/assets/cities.csv");

    @Override
    public boolean handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        try {
            return answer(exchange, path, query);
        } catch (JSONException | NumberFormatException e) {
            StubServer.send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return true;
        }
    }

    private static boolean answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        boolean rapid = path.equals("/weather");
        if (!rapid && !path.equals("/data/2.5/weather")) return false;
        String key = rapid ? exchange.getRequestHeaders().getFirst("x-rapidapi-key") : query.get("appid");
        // Keys are matched against the entries of stubs/data/weather/apis.json on both the key and
        // its rapid flag, so a key listed for the other host gets 401, where the real hosts check
        // keys against their own accounts.
        if (!isKey(key, rapid)) {
            send(exchange, 401, new JSONObject().put("cod", 401).put("message", "Invalid API key"));
        } else if (!query.containsKey("lat") || !query.containsKey("lon")) {
            send(exchange, 400, new JSONObject().put("cod", "400").put("message", "Nothing to geocode"));
        } else {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            StubServer.sendJson(exchange, weather(lat, lon, query.getOrDefault("units", "standard")).toString(2));
        }
        return true;
    }

    private static boolean isKey(String key, boolean rapid) throws IOException, JSONException {
        JSONArray keys = new JSONArray(new String(Files.readAllBytes(KEYS.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < keys.length(); i++) {
            JSONObject entry = keys.getJSONObject(i);
            if (entry.getString("api").equals(key) && entry.getBoolean("rapid") == rapid) return true;
        }
        return false;
    }

    /**
     * A climate from the place: warmer near the equator, clouds and rain from a hash of the
     * coordinates, the sun up for twelve hours around the local solar noon.
     */
    static JSONObject weather(double lat, double lon, String units) throws JSONException {
        // Every figure comes from a formula of lat, lon and the clock, not from observations as on
        // the real hosts, so the same place always gets the same weather; lat 0, lon 90 gives 28 +
        // 4 = 32 °C.
        double celsius = 28 - 0.45 * Math.abs(lat) + 4 * Math.sin(Math.toRadians(lon));
        int humidity = 40 + (int) (Math.abs(Math.round(lat * 7 + lon * 3)) % 55);
        int pressure = 995 + (int) (Math.abs(Math.round(lat * 3 - lon)) % 35);
        double windMs = 1 + Math.abs(lat + lon) % 9;
        int clouds = (int) (Math.abs(Math.round(lat * 11 + lon * 5)) % 101);
        int id = humidity > 85 ? 500 : clouds < 10 ? 800 : clouds < 25 ? 801 : clouds < 50 ? 802 : clouds < 85 ? 803 : 804;
        // The description sent is only this word in lower case, where the real service gives finer
        // ones such as "broken clouds".
        String main = id == 500 ? "Rain" : id == 800 ? "Clear" : "Clouds";
        String icon = id == 500 ? "10" : id == 800 ? "01" : id == 801 ? "02" : id == 802 ? "03" : "04";
        long now = System.currentTimeMillis() / 1000;
        long noon = now - now % 86400 + Math.round((12 - lon / 15) * 3600);
        // Sunrise and sunset always lie six hours either side of solar noon, whatever the season
        // or latitude, unlike real sun times.
        long sunrise = noon - 6 * 3600, sunset = noon + 6 * 3600;
        boolean day = now >= sunrise && now < sunset;
        double temp = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        double speed = units.equals("imperial") ? windMs / 0.44704 : windMs;
        String[] city = nearestCity(lat, lon);
        return new JSONObject()
                .put("coord", new JSONObject().put("lat", lat).put("lon", lon))
                .put("weather", new JSONArray().put(new JSONObject().put("id", id).put("main", main)
                        .put("description", main.toLowerCase()).put("icon", icon + (day ? "d" : "n"))))
                .put("main", new JSONObject().put("temp", round(temp)).put("pressure", pressure).put("humidity", humidity))
                .put("wind", new JSONObject().put("speed", round(speed)).put("deg", Math.round(lon + 180) % 360))
                .put("clouds", new JSONObject().put("all", clouds))
                .put("dt", now)
                .put("sys", new JSONObject().put("country", city[1]).put("sunrise", sunrise).put("sunset", sunset))
                .put("name", city[0])
                .put("cod", 200);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * The name and country come from the nearest row of the app's cities.csv and stay empty if
     * that file can't be read.
     */
    private static String[] nearestCity(double lat, double lon) {
        String[] nearest = {"", ""};
        double best = Double.MAX_VALUE;
        try {
            List<String> rows = Files.readAllLines(CITIES.toPath(), StandardCharsets.UTF_8);
            for (String row : rows) {
                String[] cell = row.split(",");
                double dLat = Double.parseDouble(cell[2]) - lat;
                double dLon = (Double.parseDouble(cell[3]) - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = new String[]{cell[0], cell[1]};
                }
            }
        } catch (IOException ignored) {
        }
        return nearest;
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException, JSONException {
        StubServer.send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
