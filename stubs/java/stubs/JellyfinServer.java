/*
 * Stand-in for a Jellyfin media server (the user's own server that JellyfinWebActivity opens and
 * that JellyfinClient, MediaSourceInfo and LocalRelayServer call), for runs and tests on this
 * machine. It listens on 127.0.0.1 under a base path and serves what the app asks a server for:
 * the web client's /web/index.html (a plain page), sign-in (/Users/AuthenticateByName, which the
 * web client does and whose token the page stores), item lookups (/Users/<user>/Items/<id>),
 * PlaybackInfo (direct source or an HLS transcode), the file itself (/Videos/<id>/stream, with
 * Range) and the HLS playlists and segments of the transcode. The media is a small MPEG-TS file it
 * makes per item. Every call but the page and sign-in needs the token in the Authorization header;
 * each request is recorded so a test can see what reached the server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from an in-memory map of items and a set of tokens that last only as long as the
 * instance; anything outside the base path or matching no route gets an empty 404, and a request
 * body that is not valid JSON gets 400.
 */
public final class JellyfinServer {
    /** One library item; films and episodes carry a media file, a series none. */
    public static final class Item {
        public final String id, type, name, seriesId, seriesName;
        public final byte[] media;

        Item(String id, String type, String name, String seriesId, String seriesName, byte[] media) {
            this.id = id; this.type = type; this.name = name; this.seriesId = seriesId; this.seriesName = seriesName;
            this.media = media;
        }
    }

    /** A request as it reached the server. */
    public static final class Request {
        public final String method, path, query, authorization, range;

        Request(String method, String path, String query, String authorization, String range) {
            this.method = method; this.path = path; this.query = query; this.authorization = authorization; this.range = range;
        }
    }

    static final Pattern TOKEN = Pattern.compile("(?i)\\bToken=\"([^\"]*)\"");
    static final int SEGMENTS = 3;

    public final String basePath;
    public final String userName, password, userId = newId();
    public final Map<String, Item> items = new ConcurrentHashMap<>();
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    final HttpServer http;

    /** basePath is the server's base URL path, "" or e.g. "/jellyfin". */
    public JellyfinServer(String basePath, String userName, String password) throws IOException {
        this.basePath = basePath;
        this.userName = userName;
        this.password = password;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address a user types into the server dialog. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + basePath;
    }

    public void stop() {
        http.stop(0);
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public Item addSeries(String name) {
        Item series = new Item(newId(), "Series", name, "", "", null);
        items.put(series.id, series);
        return series;
    }

    /** type is "Movie", "Episode", "Video" or any other Jellyfin type; series may be null. */
    public Item addItem(String type, String name, Item series) {
        String id = newId();
        Item item = new Item(id, type, name, series == null ? "" : series.id, series == null ? "" : series.name,
                makeTransportStream(id));
        items.put(id, item);
        return item;
    }

    /** The requests whose path (below the base path) matches the regex, case ignored. */
    public List<Request> requestsTo(String pathRegex) {
        Pattern pattern = Pattern.compile(pathRegex, Pattern.CASE_INSENSITIVE);
        List<Request> found = new CopyOnWriteArrayList<>();
        for (Request request : requests) if (pattern.matcher(request.path).matches()) found.add(request);
        return found;
    }

    void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            String method = ex.getRequestMethod();
            String fullPath = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            String range = ex.getRequestHeaders().getFirst("Range");
            byte[] body = readAll(ex.getRequestBody());
            if (!fullPath.startsWith(basePath + "/")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String path = fullPath.substring(basePath.length());
            requests.add(new Request(method, path, query, authorization, range));
            try {
                route(ex, method, path, query, authorization, range, body);
            } catch (JSONException badBody) {
                send(ex, 400, "text/plain", new byte[0]);
            }
        }
    }

    void route(HttpExchange ex, String method, String path, String query, String authorization, String range,
            byte[] body) throws IOException, JSONException {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.equals("/web/index.html") || lower.equals("/web/")) {
            send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Jellyfin</title>"
                    + "</head><body><h1>Jellyfin</h1><p>" + userName + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (lower.equals("/users/authenticatebyname") && method.equals("POST")) {
            JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (!userName.equals(login.optString("Username")) || !password.equals(login.optString("Pw"))) {
                send(ex, 401, "text/plain", new byte[0]);
                return;
            }
            String token = newId();
            tokens.add(token);
            sendJson(ex, new JSONObject().put("AccessToken", token).put("User", new JSONObject().put("Id", userId)
                    .put("Name", userName)).put("ServerId", "standin"));
            return;
        }
        // Only the Authorization header is searched for the token, so a token sent as the api_key
        // query parameter or in an X-Emby-Token header gets 401 in this stub, whereas Jellyfin
        // accepts those too.
        Matcher token = TOKEN.matcher(authorization == null ? "" : authorization);
        if (!token.find() || !tokens.contains(URLDecoder.decode(token.group(1), "UTF-8"))) {
            send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        Matcher m;
        if ((m = Pattern.compile("/users/([0-9a-f]{32})/items/([0-9a-f]{32})").matcher(lower)).matches()) {
            Item item = items.get(m.group(2));
            if (!m.group(1).equals(userId) || item == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            JSONObject json = new JSONObject().put("Id", item.id).put("Name", item.name).put("Type", item.type);
            if (!item.seriesId.isEmpty()) json.put("SeriesId", item.seriesId).put("SeriesName", item.seriesName);
            sendJson(ex, json);
            return;
        }
        if ((m = Pattern.compile("/items/([0-9a-f]{32})/playbackinfo").matcher(lower)).matches()) {
            Item item = items.get(m.group(1));
            Map<String, String> params = parseQuery(query);
            // A missing or different UserId query parameter gives 404 here, while Jellyfin treats
            // that parameter as optional.
            if (item == null || item.media == null || !userId.equals(params.get("UserId"))) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            // As Jellyfin does: a transcode is offered only when direct play is turned off and
            // the request carries a profile that allows an HLS transcode.
            JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONArray profiles = request.optJSONObject("DeviceProfile") == null ? null
                    : request.optJSONObject("DeviceProfile").optJSONArray("TranscodingProfiles");
            boolean hls = "true".equals(params.get("EnableTranscoding")) && "false".equals(params.get("EnableDirectPlay"))
                    && profiles != null && profiles.length() > 0 && "hls".equals(profiles.optJSONObject(0).optString("Protocol"));
            JSONObject source = new JSONObject().put("Id", item.id).put("Container", "ts").put("Size", item.media.length)
                    .put("SupportsDirectPlay", !hls).put("SupportsTranscoding", true);
            if (hls) {
                source.put("TranscodingUrl", "/videos/" + item.id + "/master.m3u8?MediaSourceId=" + item.id
                        + "&StartTimeTicks=" + params.getOrDefault("StartTimeTicks", "0") + "&VideoCodec=h264&AudioCodec=aac");
                source.put("TranscodingSubProtocol", "hls");
            }
            sendJson(ex, new JSONObject().put("MediaSources", new JSONArray().put(source)).put("PlaySessionId", newId()));
            return;
        }
        if ((m = Pattern.compile("/videos/([0-9a-f]{32})/(stream|master\\.m3u8|main\\.m3u8|hls1/main/([0-9]+)\\.ts)").matcher(lower)).matches()) {
            Item item = items.get(m.group(1));
            if (item == null || item.media == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String keep = query.isEmpty() ? "" : "?" + query;
            // The query is ignored throughout: the stream is the stored file as it is, and the
            // playlists are fixed whatever StartTimeTicks or codecs are asked for, while Jellyfin
            // serves the real file and builds its HLS output from the media's runtime and start
            // time.
            if (m.group(2).equals("stream")) {
                sendMedia(ex, method, "video/mp2t", item.media, range);
            } else if (m.group(2).equals("master.m3u8")) {
                sendPlaylist(ex, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.640028,mp4a.40.2\"\nmain.m3u8" + keep + "\n");
            } else if (m.group(2).equals("main.m3u8")) {
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
                for (int i = 0; i < SEGMENTS; i++) playlist.append("#EXTINF:4.0,\nhls1/main/").append(i).append(".ts").append(keep).append('\n');
                sendPlaylist(ex, playlist.append("#EXT-X-ENDLIST\n").toString());
            } else {
                // Segments are slices of the stored file rather than a transcode: 3 parts of 8
                // packets make 4512 bytes, so size is 1504 and segment 1 is bytes 1504 to 3007,
                // each starting at its own PAT.
                int index = Integer.parseInt(m.group(3));
                int size = item.media.length / SEGMENTS;
                if (index >= SEGMENTS) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                sendMedia(ex, method, "video/mp2t", Arrays.copyOfRange(item.media, index * size, (index + 1) * size), null);
            }
            return;
        }
        send(ex, 404, "text/plain", new byte[0]);
    }

    /** Answers "bytes=N-M", "bytes=N-" and "bytes=-N" with 206, anything else with the whole file. */
    static void sendMedia(HttpExchange ex, String method, String type, byte[] media, String range) throws IOException {
        int from = 0, to = media.length - 1;
        Matcher m = Pattern.compile("bytes=([0-9]*)-([0-9]*)").matcher(range == null ? "" : range.trim());
        boolean partial = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) from = Math.max(0, media.length - Integer.parseInt(m.group(2)));
            else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + media.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] part = Arrays.copyOfRange(media, from, to + 1);
        ex.getResponseHeaders().set("Content-Type", type);
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(part.length));
            ex.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        send(ex, partial ? 206 : 200, type, part);
    }

    static void sendPlaylist(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new ConcurrentHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    /**
     * A small MPEG-TS file: each of the SEGMENTS parts starts with a PAT and a PMT (one program
     * with an H.264 stream on PID 0x100) followed by PES packets on that PID whose payload names
     * the item, so every HLS segment cut from it is a playable transport stream on its own.
     */
    static byte[] makeTransportStream(String id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int counter = 0;
        for (int segment = 0; segment < SEGMENTS; segment++) {
            out.write(section(0x0000, segment, new byte[] {0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                    0x00, 0x01, (byte) 0xf0, 0x00}), 0, 188);
            out.write(section(0x1000, segment, new byte[] {0x02, (byte) 0xb0, 0x12, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                    (byte) 0xe1, 0x00, (byte) 0xf0, 0x00, 0x1b, (byte) 0xe1, 0x00, (byte) 0xf0, 0x00}), 0, 188);
            for (int i = 0; i < 6; i++) {
                byte[] packet = new byte[188];
                Arrays.fill(packet, (byte) 0xff);
                packet[0] = 0x47;
                packet[1] = (byte) (i == 0 ? 0x41 : 0x01);
                packet[2] = 0x00;
                packet[3] = (byte) (0x10 | (counter++ & 0x0f));
                byte[] payload = (i == 0 ? "\0\0\1\u00e0\0\0\u0080\0\0" : "").concat("item " + id + " segment " + segment)
                        .getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(payload, 0, packet, 4, payload.length);
                out.write(packet, 0, 188);
            }
        }
        return out.toByteArray();
    }

    /** A PSI packet on pid carrying the section (without CRC), with its MPEG-2 CRC32 appended. */
    static byte[] section(int pid, int counter, byte[] section) {
        byte[] packet = new byte[188];
        Arrays.fill(packet, (byte) 0xff);
        packet[0] = 0x47;
        packet[1] = (byte) (0x40 | (pid >> 8));
        packet[2] = (byte) pid;
        packet[3] = (byte) (0x10 | (counter & 0x0f));
        packet[4] = 0x00;
        System.arraycopy(section, 0, packet, 5, section.length);
        int crc = 0xffffffff;
        for (byte b : section) {
            crc ^= (b & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) packet[5 + section.length + i] = (byte) (crc >>> (24 - 8 * i));
        return packet;
    }
}
