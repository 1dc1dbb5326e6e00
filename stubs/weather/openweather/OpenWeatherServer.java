// Stand-in for the weather service's current-weather API: a small HTTP server on loopback that
// answers GET ?lat=..&lon=.. with JSON of the service's shape, taken from the place in places.csv
// nearest to lat, lon (temperature in kelvin). A request without a parsable lat or lon gets 400.
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers every path the same way and ignores other parameters: no appid key is checked and units
 * is ignored, so temperatures stay in kelvin, whereas the real service rejects a missing key with
 * 401 and converts for units=metric or imperial.
 */
public class OpenWeatherServer {
    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    /** Starts on a free loopback port. */
    public OpenWeatherServer() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                OpenWeatherServer.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
            reader.lines().skip(1).forEach(line -> places.add(line.split(",")));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The current-weather address, for the app's openweather.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        int status = 200;
        String body;
        try {
            String[] place = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            body = String.format(Locale.ROOT,
                    "{\"coord\":{\"lat\":%s,\"lon\":%s},\"weather\":[{\"icon\":\"%s\"}],\"main\":{\"temp\":%s,\"humidity\":%s},\"name\":\"%s\"}",
                    place[1], place[2], place[5], place[3], place[4], place[0]);
        } catch (NullPointerException | NumberFormatException e) {
            // A city query such as q=London, which the real service accepts, also lands here
            // because lat is absent.
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] nearest(double latitude, double longitude) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double distance = angle(latitude, longitude, Double.parseDouble(place[1]), Double.parseDouble(place[2]));
            if (distance < bestDistance) {
                best = place;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Haversine: the central angle between two points, which orders places by distance. */
    private static double angle(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.sqrt(Math.min(1, a)));
    }
}
