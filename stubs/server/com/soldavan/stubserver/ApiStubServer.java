/*
 * Stand-in for the player API and content API server (svc1.soldavan.com and the content API's
 * host), which this machine cannot reach. A small local HTTP server (plain JDK) that answers every
 * call of com.soldavan.playerapi.PlayerApiClient and com.soldavan.api.service.PlaylistService
 * from a JSON data file (see stubs/data/sample.json), doing the service's own work: beacons near
 * a point by haversine distance, users created with new ids and updated by id, pings, affidavits
 * and ratings recorded, schedules answered in the wrapped {"soldavan": {...}} form. A request
 * without "Authorization: Revel <key>" (any non-empty key), or for an unknown registration key or
 * id, gets an HTTP error status with a JSON body {"description": "..."}.
 *
 * Run: java com.soldavan.stubserver.ApiStubServer [data file] [port]; or from a test:
 * server = new ApiStubServer(new File("stubs/data/sample.json")); server.start(0);
 * server.setEndpointProperties(); ... server.stop();
 */
package com.soldavan.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiStubServer {

    public static final String PLAYER_ENDPOINT_PROPERTY = "com.soldavan.playerapi.endpoint";
    public static final String CONTENT_ENDPOINT_PROPERTY = "com.soldavan.api.endpoint";

    private static final double EARTH_RADIUS_METRES = 6371000.0;

    /** One request as received: method, path with query, Authorization header and body. */
    public static class Call {
        public final String method;
        public final String uri;
        public final String authorization;
        public final String body;

        Call(String method, String uri, String authorization, String body) {
            this.method = method;
            this.uri = uri;
            this.authorization = authorization;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + uri;
        }
    }

    /** A reply: HTTP status and JSON text. */
    private static class Reply {
        final int status;
        final String json;

        Reply(int status, String json) {
            this.status = status;
            this.json = json;
        }
    }

    private final Gson gson = new Gson();
    private final JsonArray beacons;
    private final JsonObject schedules;
    private final JsonObject activations;
    private final JsonArray playlists;
    private final Set<String> registrationKeys = new HashSet<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final List<JsonObject> pings = new ArrayList<>();
    private final List<JsonObject> affidavits = new ArrayList<>();
    private final List<JsonObject> ratings = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private int nextUserId = 1;
    private HttpServer server;

    public ApiStubServer(File dataFile) throws IOException {
        this(JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject());
    }

    public ApiStubServer(JsonObject data) {
        beacons = data.has("beacons") ? data.getAsJsonArray("beacons") : new JsonArray();
        schedules = data.has("schedules") ? data.getAsJsonObject("schedules") : new JsonObject();
        activations = data.has("activations") ? data.getAsJsonObject("activations") : new JsonObject();
        playlists = data.has("playlists") ? data.getAsJsonArray("playlists") : new JsonArray();
        registrationKeys.addAll(schedules.keySet());
        for (JsonElement b : beacons) {
            if (b.getAsJsonObject().has("registrationKey"))
                registrationKeys.add(b.getAsJsonObject().get("registrationKey").getAsString());
        }
        if (data.has("users")) {
            for (JsonElement u : data.getAsJsonArray("users")) {
                users.put(u.getAsJsonObject().get("id").getAsString(), u.getAsJsonObject());
            }
        }
    }

    /** Starts listening on localhost; port 0 picks a free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    /** Not synchronized: stopping waits for a request in progress, whose handler takes the lock. */
    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL for the clients' endpoints, e.g. http://localhost:8080. */
    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    /** Points PlayerApiClient.Builder and PlaylistService.Builder, built after this, at this server. */
    public void setEndpointProperties() {
        System.setProperty(PLAYER_ENDPOINT_PROPERTY, getUrl());
        System.setProperty(CONTENT_ENDPOINT_PROPERTY, getUrl());
    }

    public synchronized List<Call> getCalls() {
        return new ArrayList<>(calls);
    }

    /** Each: {"registrationKey": path key, "state": path state, "ping": the PingData body}. */
    public synchronized List<JsonObject> getPings() {
        return new ArrayList<>(pings);
    }

    /** Each: one entry of the body's "Affidavits" plus "registrationKey" from the path. */
    public synchronized List<JsonObject> getAffidavits() {
        return new ArrayList<>(affidavits);
    }

    /** Each: {"beaconId": path id, "rating": the Rating body}. */
    public synchronized List<JsonObject> getRatings() {
        return new ArrayList<>(ratings);
    }

    public synchronized List<JsonObject> getUsers() {
        return new ArrayList<>(users.values());
    }

    public synchronized JsonObject getUser(String id) {
        return users.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = readBody(exchange.getRequestBody());
        Reply reply;
        synchronized (this) {
            calls.add(new Call(method, exchange.getRequestURI().toString(), auth, body));
            if (auth == null || !auth.startsWith("Revel ") || auth.substring(6).trim().isEmpty()) {
                reply = error(401, "Authorization \"Revel <key>\" is required");
            } else {
                try {
                    reply = route(method, exchange.getRequestURI().getPath(),
                            parseQuery(exchange.getRequestURI().getRawQuery()), body);
                } catch (RuntimeException e) {
                    reply = error(400, "Bad request: " + e.getMessage());
                }
            }
        }
        byte[] bytes = reply.json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, String body) {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        String lower = path.toLowerCase();
        if ("POST".equals(method) && p.length == 5 && lower.startsWith("/v2/device/affidavit/create/")) {
            return postAffidavit(p[4], body);
        } else if ("GET".equals(method) && lower.equals("/device/activation/get")) {
            JsonElement activation = activations.get(String.valueOf(query.get("deviceTypeId")));
            return activation == null ? error(404, "Unknown device: " + query.get("deviceTypeId")) : ok(activation);
        } else if ("POST".equals(method) && p.length == 4 && lower.startsWith("/beacon/ping/")) {
            return postPing(p[2], Integer.parseInt(p[3]), body);
        } else if ("GET".equals(method) && p.length == 5 && lower.startsWith("/v2/device/schedule/get/")) {
            if (!schedules.has(p[4]))
                return error(404, "Unknown registration key: " + p[4]);
            JsonObject wrapped = new JsonObject();
            wrapped.add("soldavan", schedules.get(p[4]));
            return ok(wrapped);
        } else if ("POST".equals(method) && lower.equals("/beacon/users")) {
            JsonObject user = parseObject(body);
            while (users.containsKey(String.valueOf(nextUserId)))
                nextUserId++; // a user of the data file has it
            user.addProperty("id", String.valueOf(nextUserId++));
            users.put(user.get("id").getAsString(), user);
            return ok(user);
        } else if ("PUT".equals(method) && p.length == 3 && lower.startsWith("/beacon/users/")) {
            if (!users.containsKey(p[2]))
                return error(404, "Unknown user id: " + p[2]);
            JsonObject user = parseObject(body);
            user.addProperty("id", p[2]);
            users.put(p[2], user);
            return ok(user);
        } else if ("GET".equals(method) && lower.equals("/beacon")) {
            return ok(findBeacons(query));
        } else if ("POST".equals(method) && p.length == 3 && "beacon".equals(p[0]) && "rating".equals(p[2])) {
            if (findBeacon(p[1]) == null)
                return error(404, "Unknown beacon id: " + p[1]);
            JsonObject rating = new JsonObject();
            rating.addProperty("beaconId", p[1]);
            rating.add("rating", parseObject(body));
            ratings.add(rating);
            return ok(rating.get("rating"));
        } else if ("GET".equals(method) && lower.equals("/playlists")) {
            return ok(playlists);
        }
        return error(404, "No such call: " + method + " " + path);
    }

    private Reply postAffidavit(String key, String body) {
        if (!registrationKeys.contains(key))
            return error(404, "Unknown registration key: " + key);
        JsonObject data = parseObject(body);
        if (data.has("Affidavits")) {
            for (JsonElement a : data.getAsJsonArray("Affidavits")) {
                JsonObject affidavit = a.getAsJsonObject().deepCopy();
                affidavit.addProperty("registrationKey", key);
                affidavits.add(affidavit);
            }
        }
        return ok(new JsonObject());
    }

    private Reply postPing(String key, int state, String body) {
        if (!registrationKeys.contains(key))
            return error(404, "Unknown registration key: " + key);
        JsonObject ping = new JsonObject();
        ping.addProperty("registrationKey", key);
        ping.addProperty("state", state);
        ping.add("ping", parseObject(body));
        pings.add(ping);
        return ok(new JsonObject());
    }

    /** All beacons, or with lat, lng and radius (metres) those within the radius of the point. */
    private JsonArray findBeacons(Map<String, String> query) {
        if (!query.containsKey("lat") || !query.containsKey("lng") || !query.containsKey("radius"))
            return beacons;
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        double radius = Double.parseDouble(query.get("radius"));
        JsonArray near = new JsonArray();
        for (JsonElement b : beacons) {
            JsonObject location = b.getAsJsonObject().getAsJsonObject("location");
            if (location != null && distanceMetres(lat, lng, location.get("latitude").getAsDouble(),
                    location.get("longitude").getAsDouble()) <= radius)
                near.add(b);
        }
        return near;
    }

    private JsonObject findBeacon(String id) {
        for (JsonElement b : beacons) {
            if (id.equals(b.getAsJsonObject().get("id").getAsString()))
                return b.getAsJsonObject();
        }
        return null;
    }

    /** Great-circle distance by the haversine formula. */
    public static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    private JsonObject parseObject(String body) {
        JsonElement element = JsonParser.parseString(body);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private Reply ok(JsonElement json) {
        return new Reply(200, gson.toJson(json));
    }

    private Reply error(int status, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("description", description);
        return new Reply(status, gson.toJson(error));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        try {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return query;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Arguments: the data file (default stubs/data/sample.json) and the port (default 8080). */
    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/data/sample.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ApiStubServer server = new ApiStubServer(data);
        server.start(port);
        System.out.println("API stub server on " + server.getUrl() + " with " + data);
        System.out.println("Run clients with -D" + PLAYER_ENDPOINT_PROPERTY + "=" + server.getUrl()
                + " -D" + CONTENT_ENDPOINT_PROPERTY + "=" + server.getUrl());
    }
}
