/*
 * Stand-in server for the outside services the app talks to, on one port of 127.0.0.1 only:
 * the Spotify Web API (under /v1), the token swap/refresh service (/auth/swap, /auth/refresh)
 * and the app's own curated-playlist feed service (/feed/playlists). Its state starts from a
 * JSON data file, lives in memory, and every answer is computed from that state. It also stands in
 * for the image host: each image the data names as {server}/img/... is served at this server's
 * address as one plain placeholder image (placeholder.png beside this class).
 */
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String SCOPE = "user-read-private playlist-read-private playlist-modify-public playlist-modify-private streaming";

    private static class Playlist {
        String id, owner, name, description;
        boolean isPublic;
        int snapshot = 1;
        final List<String[]> tracks = new ArrayList<>(); // {track id, added_at}
        final Set<String> followers = new LinkedHashSet<>();
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final int expiresIn;
    private final Map<String, String> codes = new HashMap<>(); // authorization code -> user id
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> tracks = new HashMap<>();
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final JsonArray feed;
    private final Set<String> images = new HashSet<>();
    private final byte[] placeholder;
    private final Map<String, String> accessUser = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    private final Map<String, String> refreshUser = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int status;

    private StandInServer(String dataFilePath, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        String data = new String(Files.readAllBytes(Paths.get(dataFilePath)), StandardCharsets.UTF_8);
        for (Matcher m = Pattern.compile("\\{server}(/img/[^\"]+)").matcher(data); m.find(); ) images.add(m.group(1));
        try (InputStream in = StandInServer.class.getResourceAsStream("placeholder.png")) {
            placeholder = in.readAllBytes();
        }
        JsonObject d = new JsonParser().parse(data.replace("{server}", baseUrl())).getAsJsonObject();
        expiresIn = d.get("expires_in").getAsInt();
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            String id = str(u, "id"), code = str(u, "code");
            if (code != null) codes.put(code, id);
            u.remove("code");
            u.addProperty("uri", "spotify:user:" + id);
            u.addProperty("type", "user");
            users.put(id, u);
        }
        for (JsonElement e : d.getAsJsonArray("tracks")) {
            JsonObject t = e.getAsJsonObject();
            t.addProperty("uri", "spotify:track:" + str(t, "id"));
            t.addProperty("type", "track");
            tracks.put(str(t, "id"), t);
        }
        String now = now();
        for (JsonElement e : d.getAsJsonArray("playlists")) {
            JsonObject o = e.getAsJsonObject();
            Playlist pl = newPlaylist(str(o, "id"), str(o, "owner"), o);
            for (JsonElement t : o.getAsJsonArray("tracks")) pl.tracks.add(new String[]{t.getAsString(), now});
            for (JsonElement f : o.getAsJsonArray("followers")) pl.followers.add(f.getAsString());
        }
        feed = d.getAsJsonArray("feed");
        server.createContext("/", this);
        server.start();
    }

    /** Starts a server from the data file on 127.0.0.1; port 0 takes any free port. */
    public static StandInServer start(String dataFilePath, int port) throws IOException {
        return new StandInServer(dataFilePath, port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points the app's three base-address settings (system properties) at this server. */
    public void pointSettingsHere() {
        System.setProperty("spotify.web.api.endpoint", baseUrl() + "/v1");
        System.setProperty("spotify.acf.flow.base.url", baseUrl() + "/auth/");
        System.setProperty("brirora.service.base.url", baseUrl() + "/feed/");
    }

    /** Args: data file, optional port. The server's threads keep the JVM running. */
    public static void main(String[] args) throws IOException {
        String b = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0).baseUrl();
        System.out.println("Stand-in server running at " + b);
        System.out.println("-Dspotify.web.api.endpoint=" + b + "/v1 -Dspotify.acf.flow.base.url=" + b
                + "/auth/ -Dbrirora.service.base.url=" + b + "/feed/");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("GET") && images.contains(ex.getRequestURI().getPath())) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, placeholder.length);
            ex.getResponseBody().write(placeholder);
            ex.close();
            return;
        }
        status = 200;
        JsonElement out;
        try {
            out = route(ex);
        } catch (HttpError e) {
            status = e.status;
            out = obj("error", obj("status", e.status, "message", e.getMessage()));
            if (e.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"spotify\"");
        } catch (RuntimeException e) {
            status = 500;
            out = obj("error", obj("status", 500, "message", e.toString()));
        }
        if (out == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private JsonElement route(HttpExchange ex) throws HttpError, IOException {
        String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/auth/swap") && m.equals("POST")) {
            String user = codes.get(String.valueOf(q.get("code")));
            if (user == null) throw new HttpError(400, "invalid_grant: unknown authorization code");
            String refresh = newToken();
            refreshUser.put(refresh, user);
            JsonObject o = issueAccessToken(user);
            o.addProperty("refresh_token", refresh);
            return o;
        }
        if (path.equals("/auth/refresh") && m.equals("POST")) {
            String user = refreshUser.get(String.valueOf(q.get("refresh_token")));
            if (user == null) throw new HttpError(400, "invalid_grant: unknown refresh token");
            return issueAccessToken(user);
        }
        if (path.startsWith("/auth/")) throw new HttpError(400, "Unsupported token request: " + m + " " + path);
        if (path.equals("/feed/playlists") && m.equals("GET")) return feed;
        if (!path.startsWith("/v1/")) throw new HttpError(404, "Not found: " + path);

        String user = userOf(ex.getRequestHeaders().getFirst("Authorization"));
        String[] p = path.substring(4).split("/");
        if (path.equals("/v1/me") && m.equals("GET")) return users.get(user);
        if (path.equals("/v1/me/playlists") && m.equals("GET")) return myPlaylists(user, q);
        if (p.length >= 3 && p[0].equals("users") && p[2].equals("playlists")) {
            if (p.length == 3 && m.equals("POST")) {
                if (!p[1].equals(user)) throw new HttpError(403, "You cannot create a playlist for another user");
                JsonObject b = body(ex);
                if (str(b, "name") == null) throw new HttpError(400, "Missing required field: name");
                status = 201;
                // The new id is base-36 text from a random 160-bit number, cut to 22 characters,
                // whereas the real Web API's ids are base-62, and any "collaborative" field in the
                // request is ignored.
                return playlistJson(newPlaylist(newToken().substring(0, 22), user, b), true);
            }
            Playlist pl = p.length > 3 ? playlists.get(p[3]) : null;
            if (pl == null || !pl.owner.equals(p[1])) throw new HttpError(404, "Not found.");
            String rest = String.join("/", Arrays.copyOfRange(p, 4, p.length));
            if (rest.isEmpty() && m.equals("GET")) return playlistJson(pl, true);
            if (rest.equals("tracks") && (m.equals("POST") || m.equals("DELETE"))) {
                if (!pl.owner.equals(user)) throw new HttpError(403, "You cannot change a playlist you don't own.");
                return m.equals("POST") ? addTracks(pl, body(ex)) : removeTracks(pl, body(ex));
            }
            // The body's "public" flag, which the real Web API honours, is ignored here, so the
            // follow is stored the same way either way.
            if (rest.equals("followers") && m.equals("PUT")) {
                pl.followers.add(user);
                return null;
            }
            if (rest.equals("followers") && m.equals("DELETE")) {
                pl.followers.remove(user);
                return null;
            }
            if (rest.equals("followers/contains") && m.equals("GET")) {
                if (q.get("ids") == null) throw new HttpError(400, "Missing parameter ids");
                JsonArray a = new JsonArray();
                // The real endpoint accepts at most five user ids, but this checks any number of
                // them.
                for (String id : q.get("ids").split(",")) a.add(new JsonPrimitive(pl.followers.contains(id)));
                return a;
            }
        }
        throw new HttpError(404, "Service not found: " + m + " " + path);
    }

    private JsonObject issueAccessToken(String user) {
        String token = newToken();
        accessUser.put(token, user);
        accessExpiry.put(token, System.currentTimeMillis() + expiresIn * 1000L);
        return obj("access_token", token, "token_type", "Bearer", "scope", SCOPE, "expires_in", expiresIn);
    }

    private String newToken() {
        return new BigInteger(160, random).toString(36);
    }

    private String userOf(String authorization) throws HttpError {
        if (authorization == null || !authorization.startsWith("Bearer ")) throw new HttpError(401, "No token provided");
        String token = authorization.substring(7).trim();
        if (!accessUser.containsKey(token)) throw new HttpError(401, "Invalid access token");
        if (System.currentTimeMillis() >= accessExpiry.get(token)) throw new HttpError(401, "The access token expired");
        return accessUser.get(token);
    }

    private Playlist newPlaylist(String id, String owner, JsonObject o) {
        Playlist pl = new Playlist();
        pl.id = id;
        pl.owner = owner;
        pl.name = str(o, "name");
        pl.description = str(o, "description");
        pl.isPublic = !o.has("public") || o.get("public").getAsBoolean();
        playlists.put(id, pl);
        return pl;
    }

    private JsonObject myPlaylists(String user, Map<String, String> q) throws HttpError {
        int limit, offset;
        try {
            limit = Integer.parseInt(q.getOrDefault("limit", "20"));
            offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        } catch (NumberFormatException e) {
            limit = -1;
            offset = -1;
        }
        if (limit < 1 || limit > 50 || offset < 0) throw new HttpError(400, "Invalid limit or offset");
        List<Playlist> mine = new ArrayList<>();
        for (Playlist pl : playlists.values()) {
            if (pl.owner.equals(user) || pl.followers.contains(user)) mine.add(pl);
        }
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(offset + limit, mine.size()); i++) items.add(playlistJson(mine.get(i), false));
        String href = baseUrl() + "/v1/me/playlists?limit=" + limit + "&offset=";
        return obj("href", href + offset, "items", items, "limit", limit, "offset", offset, "total", mine.size(),
                "next", offset + limit < mine.size() ? href + (offset + limit) : null,
                "previous", offset > 0 ? href + Math.max(0, offset - limit) : null);
    }

    private JsonObject addTracks(Playlist pl, JsonObject b) throws HttpError {
        List<String[]> added = new ArrayList<>();
        // The real Web API takes at most 100 URIs per request and honours a "position" query
        // parameter, but this accepts any number and always appends to the end.
        for (JsonElement e : array(b, "uris")) {
            String uri = e.isJsonPrimitive() ? e.getAsString() : "";
            String id = uri.startsWith("spotify:track:") ? uri.substring(14) : "";
            if (!tracks.containsKey(id)) throw new HttpError(400, "Invalid track uri: " + uri);
            added.add(new String[]{id, now()});
        }
        pl.tracks.addAll(added);
        status = 201;
        // The snapshot id is a counter that starts at 1 and goes up by one on each change, where
        // the real service returns an opaque string.
        return obj("snapshot_id", String.valueOf(++pl.snapshot));
    }

    private JsonObject removeTracks(Playlist pl, JsonObject b) throws HttpError {
        Set<String> uris = new HashSet<>();
        // Any "positions" or "snapshot_id" a real request may carry is ignored, and every
        // occurrence of each listed URI is removed.
        for (JsonElement e : array(b, "tracks")) {
            String uri = e.isJsonObject() ? str(e.getAsJsonObject(), "uri") : null;
            if (uri == null) throw new HttpError(400, "Each track needs a uri");
            uris.add(uri);
        }
        pl.tracks.removeIf(t -> uris.contains("spotify:track:" + t[0]));
        return obj("snapshot_id", String.valueOf(++pl.snapshot));
    }

    private JsonObject playlistJson(Playlist pl, boolean full) {
        String href = baseUrl() + "/v1/users/" + pl.owner + "/playlists/" + pl.id;
        JsonObject u = users.get(pl.owner);
        JsonObject owner = obj("id", pl.owner, "display_name", u == null ? null : u.get("display_name"),
                "uri", "spotify:user:" + pl.owner, "type", "user");
        JsonObject t = obj("href", href + "/tracks", "total", pl.tracks.size());
        JsonObject o = obj("id", pl.id, "name", pl.name, "description", pl.description,
                "uri", "spotify:user:" + pl.owner + ":playlist:" + pl.id, "href", href, "type", "playlist",
                "public", pl.isPublic, "collaborative", false, "snapshot_id", String.valueOf(pl.snapshot),
                "images", new JsonArray(), "owner", owner, "tracks", t);
        // All tracks are listed in one page, with limit 100 and next always null even past 100
        // tracks, while the real Web API pages a playlist's tracks 100 at a time with a next link.
        if (full) {
            JsonArray items = new JsonArray();
            for (String[] entry : pl.tracks) items.add(obj("added_at", entry[1], "track", tracks.get(entry[0])));
            t.add("items", items);
            t.addProperty("limit", 100);
            t.addProperty("offset", 0);
            t.add("next", JsonNull.INSTANCE);
            t.add("previous", JsonNull.INSTANCE);
            o.add("followers", obj("href", null, "total", pl.followers.size()));
        }
        return o;
    }

    /** Builds a JSON object from key, value pairs (values: JsonElement, String, Number, Boolean or null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v));
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject body(HttpExchange ex) throws HttpError, IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "Request body is not a JSON object");
        }
    }

    private static JsonArray array(JsonObject b, String key) throws HttpError {
        if (!b.has(key) || !b.get(key).isJsonArray()) throw new HttpError(400, "Missing array field: " + key);
        return b.getAsJsonArray(key);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
