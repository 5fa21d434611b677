// Stand-in for the maker's server, which can't be had here: a small HTTP server (JDK httpserver)
// that does the server's work for the SDK on the data it is given (apps, places, logging
// settings: stubs/server-data.json) and on what the clients send it. Users, tokens and uploaded
// monitors live in memory; uploaded logs are appended to files in log_dir. Refusals are JSON
// bodies {"error_code": n, "error": text}. Run on its own with
//   mvn -q compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.args="stubs/server-data.json 18431"
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StubServer {
    /** The port of the SERVER_URL in src/main/AndroidManifest.xml */
    public static final int DEFAULT_PORT = 18431;

    private final HttpServer http;
    private final JsonObject data;
    public final File logDir;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<JsonObject>> monitors = new HashMap<>();

    /** A refusal: the HTTP status and the body's error code and text */
    private static final class Refusal extends Exception {
        final int status;
        final int code;

        Refusal(int status, int code, String error) {
            super(error);
            this.status = status;
            this.code = code;
        }
    }

    public StubServer(JsonObject data, int port) throws IOException {
        this.data = data;
        this.logDir = data.has("log_dir") ? new File(data.get("log_dir").getAsString())
                : Files.createTempDirectory("stub-server-logs").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static JsonObject readData(String dataFile) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String dataFile = args.length > 0 ? args[0] : "stubs/server-data.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        StubServer server = new StubServer(readData(dataFile), port);
        System.out.println("Stub server on http://127.0.0.1:" + port + "/ with " + dataFile + ", logs in " + server.logDir);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            answer = route(exchange.getRequestURI().getPath().replaceAll("^/+|/+$", ""), query(exchange),
                    JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), exchange);
        } catch (Refusal refusal) {
            status = refusal.status;
            JsonObject error = new JsonObject();
            error.addProperty("error_code", refusal.code);
            error.addProperty("error", refusal.getMessage());
            answer = error;
        } catch (RuntimeException e) {
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("error_code", 1000);
            error.addProperty("error", "Bad request: " + e);
            answer = error;
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private JsonElement route(String path, Map<String, String> params, JsonElement body, HttpExchange exchange) throws Refusal {
        switch (path) {
            case "2/users": return createUser(body.getAsJsonObject());
            case "2/login": return login(body.getAsJsonObject());
            case "2/sdk/logging": return storeLog(body.getAsJsonObject());
            case "2/sdk/logging/settings": app(params.get("app")); return data.getAsJsonObject("logging");
        }
        String userId = authorize(exchange);
        switch (path) {
            case "2/users/info": return updateUser(users.get(userId), body.getAsJsonObject());
            case "2/monitors": return storeMonitors(userId, body.getAsJsonObject().getAsJsonObject("payload"));
            case "2/geofence": return geofence(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
            case "2/events": return events(userId, params);
            case "2/places": return places(userId, params);
            case "2/places/update": return updatePlace(body.getAsJsonObject());
            case "2/venues": return venues(place(params.get("place")));
            default: throw new Refusal(404, 1000, "No such path: " + path);
        }
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    /** The app of that package name, if it is known and enabled */
    private JsonObject app(String packageName) throws Refusal {
        for (JsonElement app : data.getAsJsonArray("apps")) {
            if (app.getAsJsonObject().get("package").getAsString().equals(packageName)) {
                if (!app.getAsJsonObject().get("enabled").getAsBoolean()) {
                    throw new Refusal(403, 6001, "App disabled: " + packageName);
                }
                return app.getAsJsonObject();
            }
        }
        throw new Refusal(404, 3003, "Unknown app: " + packageName);
    }

    private JsonObject userOfDevice(String device) {
        for (JsonObject user : users.values()) {
            if (user.get("device").getAsString().equals(device)) {
                return user;
            }
        }
        return null;
    }

    private JsonElement createUser(JsonObject request) throws Refusal {
        app(text(request, "app"));
        String device = text(request, "device");
        if (userOfDevice(device) != null) {
            throw new Refusal(409, 1006, "The device already has a user");
        }
        JsonObject user = new JsonObject();
        user.addProperty("user_id", "u" + (users.size() + 1));
        user.addProperty("app", text(request, "app"));
        user.addProperty("device", device);
        user.addProperty("key", text(request, "key"));
        user.add("info", new JsonObject());
        users.put(user.get("user_id").getAsString(), user);
        JsonObject answer = new JsonObject();
        answer.addProperty("user_id", user.get("user_id").getAsString());
        return answer;
    }

    private JsonElement login(JsonObject request) throws Refusal {
        String userId = text(request, "user_id");
        JsonObject user = userId != null ? users.get(userId) : userOfDevice(text(request, "device"));
        if (user == null) {
            throw userId != null ? new Refusal(404, 1003, "Unknown user: " + userId) : new Refusal(404, 3002, "The device has no user");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("user_id").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("user_id", user.get("user_id").getAsString());
        return answer;
    }

    private String authorize(HttpExchange exchange) throws Refusal {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String userId = header != null ? tokens.get(header.replaceFirst("^Bearer ", "")) : null;
        if (userId == null) {
            throw new Refusal(401, 1001, "No valid access token");
        }
        return userId;
    }

    private JsonElement updateUser(JsonObject user, JsonObject request) {
        if (request.has("key") && !request.get("key").isJsonNull()) {
            user.addProperty("key", request.get("key").getAsString());
        }
        if (request.has("info") && !request.get("info").isJsonNull()) {
            for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("info").entrySet()) {
                user.getAsJsonObject("info").add(entry.getKey(), entry.getValue());
            }
        }
        return user;
    }

    /** Appends the uploaded log text to the device's file in log_dir */
    private JsonElement storeLog(JsonObject request) throws Refusal {
        JsonObject device = request.getAsJsonObject("device");
        try {
            app(text(device, "app"));
        } catch (Refusal refusal) {
            throw new Refusal(404, refusal.code, "Invalid channel key.");
        }
        logDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(logDir, text(device, "device") + ".log"), true)) {
            out.write(text(request, "text").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Refusal(500, 5000, "Could not store the log: " + e.getMessage());
        }
        return new JsonObject();
    }

    private JsonElement storeMonitors(String userId, JsonObject payload) {
        List<JsonObject> stored = monitors.computeIfAbsent(userId, k -> new ArrayList<>());
        JsonArray incoming = payload.getAsJsonArray("data");
        for (JsonElement monitor : incoming) {
            stored.add(monitor.getAsJsonObject());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("stored", incoming.size());
        return answer;
    }

    /** The monitors a user has uploaded */
    public synchronized List<JsonObject> monitorsOf(String userId) {
        return new ArrayList<>(monitors.getOrDefault(userId, new ArrayList<>()));
    }

    /** The user records, by user id */
    public synchronized Map<String, JsonObject> users() {
        return new LinkedHashMap<>(users);
    }

    private JsonObject place(String id) throws Refusal {
        for (JsonElement place : data.getAsJsonArray("places")) {
            if (place.getAsJsonObject().get("id").getAsString().equals(id)) {
                return place.getAsJsonObject();
            }
        }
        throw new Refusal(404, 4004, "Unknown place: " + id);
    }

    /** Great-circle distance in metres */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double distance(JsonObject place, double lat, double lon) {
        return distance(place.get("lat").getAsDouble(), place.get("lon").getAsDouble(), lat, lon);
    }

    /** The places whose radius holds the point */
    private List<JsonObject> placesAt(double lat, double lon) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement place : data.getAsJsonArray("places")) {
            if (distance(place.getAsJsonObject(), lat, lon) <= place.getAsJsonObject().get("radius").getAsDouble()) {
                found.add(place.getAsJsonObject());
            }
        }
        return found;
    }

    private JsonElement geofence(double lat, double lon) {
        JsonArray hits = new JsonArray();
        for (JsonObject place : placesAt(lat, lon)) {
            JsonObject hit = new JsonObject();
            hit.add("id", place.get("id"));
            hit.add("tag", place.get("tag"));
            hit.add("push_text", place.get("push_text"));
            hits.add(hit);
        }
        JsonObject answer = new JsonObject();
        answer.add("hits", hits);
        return answer;
    }

    /**
     * The user's visits: runs of uploaded GeoData locations, in time order, inside one place,
     * from the first location's time to the last's; those overlapping [from, to] (to is open if
     * absent), of the given place if one is asked for, at most limit of them.
     */
    private List<JsonObject> visits(String userId, Map<String, String> params) {
        List<JsonObject> locations = new ArrayList<>();
        for (JsonObject monitor : monitorsOf(userId)) {
            if ("GeoData".equals(text(monitor, "type"))) {
                locations.add(monitor.getAsJsonObject("value"));
            }
        }
        locations.sort((a, b) -> Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong()));
        List<JsonObject> visits = new ArrayList<>();
        JsonObject current = null;
        for (JsonObject location : locations) {
            List<JsonObject> at = placesAt(location.get("lat").getAsDouble(), location.get("lon").getAsDouble());
            String placeId = at.isEmpty() ? null : at.get(0).get("id").getAsString();
            if (current != null && current.get("place_id").getAsString().equals(placeId)) {
                current.add("end", location.get("time"));
            } else if (placeId != null) {
                current = new JsonObject();
                current.addProperty("place_id", placeId);
                current.add("place_name", at.get(0).get("name"));
                current.add("start", location.get("time"));
                current.add("end", location.get("time"));
                visits.add(current);
            } else {
                current = null;
            }
        }
        long from = Long.parseLong(params.getOrDefault("from", "0"));
        long to = params.containsKey("to") ? Long.parseLong(params.get("to")) : Long.MAX_VALUE;
        int limit = Integer.parseInt(params.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        List<JsonObject> answer = new ArrayList<>();
        for (JsonObject visit : visits) {
            boolean inRange = visit.get("end").getAsLong() >= from && visit.get("start").getAsLong() <= to;
            boolean ofPlace = !params.containsKey("place") || params.get("place").equals(visit.get("place_id").getAsString());
            if (inRange && ofPlace && answer.size() < limit) {
                answer.add(visit);
            }
        }
        return answer;
    }

    private JsonElement events(String userId, Map<String, String> params) {
        JsonArray answer = new JsonArray();
        for (JsonObject visit : visits(userId, params)) {
            answer.add(visit);
        }
        return answer;
    }

    /** The places visited in the range, in the order of their first visit */
    private JsonElement places(String userId, Map<String, String> params) throws Refusal {
        Map<String, JsonObject> visited = new LinkedHashMap<>();
        Map<String, String> unlimited = new HashMap<>(params);
        unlimited.remove("limit");
        int limit = Integer.parseInt(params.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        for (JsonObject visit : visits(userId, unlimited)) {
            if (visited.size() < limit) {
                visited.putIfAbsent(visit.get("place_id").getAsString(), place(visit.get("place_id").getAsString()));
            }
        }
        JsonArray answer = new JsonArray();
        for (JsonObject place : visited.values()) {
            answer.add(place);
        }
        return answer;
    }

    private JsonElement updatePlace(JsonObject update) throws Refusal {
        JsonObject place = place(text(update, "id"));
        for (String key : new String[] {"name", "tag", "lat", "lon", "radius"}) {
            if (update.has(key) && !update.get(key).isJsonNull()) {
                place.add(key, update.get(key));
            }
        }
        return place;
    }

    /** The other places within venue_radius metres of the place, nearest first */
    private JsonElement venues(JsonObject of) {
        double radius = data.has("venue_radius") ? data.get("venue_radius").getAsDouble() : 2000;
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            double d = distance(place, of.get("lat").getAsDouble(), of.get("lon").getAsDouble());
            if (place != of && d <= radius) {
                JsonObject venue = place.deepCopy();
                venue.addProperty("distance", Math.round(d));
                near.add(venue);
            }
        }
        near.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
        JsonArray answer = new JsonArray();
        near.forEach(answer::add);
        return answer;
    }
}
