// Stand-in for the tracking server (http://tracking-host.example/ekipjson.php and geojson2.php), which
// can't be had here, on the JDK's HttpServer. It answers from a data file, read on each request,
// {"members":[{gsm, adsoyad, renk, ekip}], "points":[{gsm, zaman, x, y}]}, and the points reported since.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServer {

    private final Path data;
    private final JSONArray reported = new JSONArray();

    public TrackingServer(Path data) throws IOException {
        this.data = data;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public synchronized void report(String gsm, double x, double y, String zaman) throws JSONException {
        reported.put(new JSONObject().put("gsm", gsm).put("x", x).put("y", y).put("zaman", zaman));
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(field[0], URLDecoder.decode(field[field.length - 1], StandardCharsets.UTF_8));
        }
        String body;
        try {
            JSONObject file = new JSONObject(Files.readString(data));
            body = exchange.getRequestURI().getPath().equals("/ekipjson.php")
                    ? team(file.getJSONArray("members"), form.get("gsm")) : latest(file.getJSONArray("points"), form);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        System.out.println("tracking: " + exchange.getRequestURI() + " " + form + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The members of the caller's team (none for a caller who is no member). */
    private static String team(JSONArray members, String caller) throws JSONException {
        String ekip = null;
        for (int i = 0; i < members.length(); i++) {
            ekip = members.getJSONObject(i).getString("gsm").equals(caller) ? members.getJSONObject(i).getString("ekip") : ekip;
        }
        JSONArray team = new JSONArray();
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("ekip").equals(ekip)) {
                team.put(members.getJSONObject(i));
            }
        }
        return team.toString();
    }

    /** The member's latest point of the date, at or after start_time, as a GeoJSON FeatureCollection. */
    private String latest(JSONArray points, Map<String, String> form) throws JSONException {
        String latest = form.get("date") + " " + form.get("start_time");
        JSONArray features = new JSONArray();
        for (int i = 0; i < reported.length(); i++) {
            points.put(reported.get(i));
        }
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            String zaman = point.getString("zaman");
            if (form.get("gsm").equals("e_" + point.getString("gsm")) && zaman.startsWith(form.get("date")) && zaman.compareTo(latest) >= 0) {
                latest = zaman;
                features = new JSONArray().put(new JSONObject().put("type", "Feature")
                        .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(point.get("x")).put(point.get("y"))))
                        .put("properties", new JSONObject().put("pop_up_data", new JSONObject().put("zaman", zaman))));
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features).toString();
    }
}
