/*
 * Holds one server session's base address, device id, token and user id, and builds request
 * addresses and the authorization header from them. The static helpers turn typed input into a
 * base address. They also test whether a page or relay URL stays on that server, by origin and
 * base path. A request goes through resolveUrl, then requestJson. requestJson sends the header,
 * accepts only a 200 reply and caps the body at 4 MiB before parsing it as a JSON object.
 */
package app.media;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed-in Jellyfin user on one server: the token and user id come from the Jellyfin web page,
 * the device id is this install's. Calls block, so callers run them off the main thread;
 * redirects are not followed, so a reply can only come from the server itself.
 */
public final class JellyfinClient {
    /**
     * resolveUrl appends paths that begin with "/" to this value, so it is meant to be in
     * normalizeServerBase's form, with no trailing slash.
     */
    public final String serverBase;
    public final String deviceId;
    public final String token;
    public final String userId;

    public JellyfinClient(String serverBase, String deviceId, String token, String userId) {
        this.serverBase = serverBase;
        this.deviceId = deviceId;
        this.token = token;
        this.userId = userId;
    }

    public static String urlEncode(String value) {
        try {
            // URLEncoder produces form encoding, where a space becomes "+". A literal "+" is
            // already "%2B", so the replace only affects spaces: "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is on every Java platform.
            throw new IllegalStateException(e);
        }
    }

    /** Same scheme, host and port; a missing port is the scheme's default. */
    public static boolean isSameOrigin(URL a, URL b) {
        int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
        int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost())
                && portA == portB;
    }

    /** Same origin, and the page lies under the server's base path (e.g. "/jellyfin"). */
    public static boolean isSameServer(URL base, URL page) {
        if (!isSameOrigin(base, page)) return false;
        // Appending "/" stops a base "/jellyfin" from matching a sibling such as "/jellyfin2/x",
        // while "/jellyfin/web" still passes.
        String basePath = base.getPath().endsWith("/") ? base.getPath() : base.getPath() + "/";
        String path = page.getPath().isEmpty() ? "/" : page.getPath();
        // The second test accepts the base itself without its slash: page "/jellyfin" plus "/"
        // equals basePath "/jellyfin/".
        return path.startsWith(basePath) || (path + "/").equals(basePath);
    }

    /**
     * Turns what the user typed into "scheme://host[:port][/path]": "http://" is assumed when no
     * scheme is given; user info, query and fragment are refused or dropped; a trailing "/" and
     * the web client's "/web/index.html" or "/web" are removed, since the page is opened under
     * the base.
     */
    public static String normalizeServerBase(String input) {
        String text = input == null ? "" : input.trim();
        if (!text.contains("://")) text = "http://" + text;
        try {
            URI uri = new URI(text);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // && binds tighter than ||, so this refuses a scheme other than http or https, a
            // missing or empty host, or any user info. A host that java.net.URI cannot parse as
            // server-based also reads as null here.
            if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null
                    || uri.getHost().isEmpty() || uri.getRawUserInfo() != null) {
                throw new IllegalArgumentException("请输入有效的 Jellyfin 服务器地址");
            }
            // The raw path keeps percent escapes as typed. The query and fragment are never read,
            // so they are dropped.
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            // Trailing slashes go first, so "/web/" also matches; 15 and 4 are the lengths of the
            // two suffixes. Example: "/jellyfin/web/index.html/" becomes "/jellyfin".
            if (path.endsWith("/web/index.html")) path = path.substring(0, path.length() - 15);
            else if (path.endsWith("/web")) path = path.substring(0, path.length() - 4);
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // A host containing ":" is an IPv6 literal. It gets brackets if it lacks them, so the
            // port that follows cannot be read as part of the address.
            if (host.contains(":") && !host.startsWith("[")) host = "[" + host + "]";
            return scheme + "://" + host + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + path;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("请输入有效的 Jellyfin 服务器地址");
        }
    }

    /**
     * Resolves "." and ".." segments and drops the fragment, so the relay's path-prefix check
     * sees the path the server will serve.
     */
    public static String normalizeUrl(String url) throws IOException {
        try {
            // normalize() turns "/a/./b/../c" into "/a/c"; the fragment is then cut at the first
            // "#".
            String normalized = new URI(url).normalize().toString();
            int hash = normalized.indexOf('#');
            return hash < 0 ? normalized : normalized.substring(0, hash);
        } catch (URISyntaxException e) {
            // A malformed URL surfaces as an IOException, so callers handle it with their other
            // network errors.
            throw new IOException("bad relay URL", e);
        }
    }

    public final String resolveUrl(String path) {
        return serverBase + path;
    }

    public final String authorizationHeader() {
        // Each value is URL-encoded, so a quote or comma in the model name, id or token cannot end
        // its quoted field early. A null model falls back to "Android".
        return "MediaBrowser Client=\"StreamLab\", Device=\"" + urlEncode(Build.MODEL == null ? "Android" : Build.MODEL)
                + "\", DeviceId=\"" + urlEncode(deviceId) + "\", Version=\"1.0.116\", Token=\"" + urlEncode(token) + "\"";
    }

    /** PlaybackInfo address of an item; mode 2 asks for an HLS transcode, 0 for the file itself. */
    public final String buildPlaybackUrl(String itemId, long startMs, int mode) {
        // Start time goes out in 100-ns ticks: 90,000 ms times 10,000 gives 900,000,000. A
        // negative start is clamped to 0. Any mode other than 2 adds no flags.
        return resolveUrl("/Items/" + urlEncode(itemId) + "/PlaybackInfo?UserId=" + urlEncode(userId)
                + "&StartTimeTicks=" + Math.max(0, startMs) * 10_000L + "&IsPlayback=true&AutoOpenLiveStream=true"
                + (mode == 2 ? "&EnableDirectPlay=false&EnableDirectStream=false&EnableTranscoding=true" : ""));
    }

    public final JSONObject fetchItem(String itemId) throws IOException, JSONException {
        // A null body makes requestJson send a GET.
        return requestJson(resolveUrl("/Users/" + urlEncode(userId) + "/Items/" + urlEncode(itemId)), null);
    }

    /** GET, or POST when a body is given; only a 200 reply of at most 4 MiB is accepted. */
    public final JSONObject requestJson(String url, String body) throws IOException, JSONException {
        // A malformed URL throws here, before the try, so in that case there is no connection to
        // disconnect.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            // A 3xx reply is not followed and fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", authorizationHeader());
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                // Method and doOutput must be set before getOutputStream. The body is written and
                // closed before getResponseCode sends the request.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("Jellyfin HTTP " + code);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // The limit is checked before each chunk is kept: exactly 4,194,304 bytes
                    // pass, and one more byte throws without buffering it.
                    if (data.size() + read > 4 * 1024 * 1024) throw new IOException("Jellyfin response too large");
                    data.write(buffer, 0, read);
                }
            }
            // A body that is not a JSON object throws JSONException.
            return new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on every path, including the exceptions above.
            connection.disconnect();
        }
    }
}
