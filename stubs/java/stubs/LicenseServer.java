// Stand-in for the licence server (https://license.example:16669 for the screens and
// https://license-server.example:16669 for the background check), which runs here must never reach.
// It grants nothing: every POST to /v1/* is answered 403 with {"error": code}, a refusal code the app
// knows (invalid_token, invalid_code, invalid_recovery, expired, revoked, device_limit). Without a code
// set by the run, the refusal follows what the call asks: a trial for this device counts as used up
// (expired), a token it never issued is invalid_token, and an activation code, device list or release
// names a code it never issued (invalid_code). Runs point the app at it with
// -Dstreamlab.license.url=<url()>.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class LicenseServer implements Closeable {
    public static final List<String> REFUSALS = Arrays.asList(
            "invalid_token", "invalid_code", "invalid_recovery", "expired", "revoked", "device_limit");

    public final HttpServer server;
    /** "path body" of every request, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** One of REFUSALS to give every call; null refuses by what the call asks. */
    public volatile String refusal;

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void refuseWith(String code) {
        if (!REFUSALS.contains(code)) throw new IllegalArgumentException(code);
        refusal = code;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        String code;
        int status = 403;
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/v1/")) {
            status = 404;
            code = "not_found";
        } else if (refusal != null) {
            code = refusal;
        } else if ("/v1/trial".equals(path)) {
            code = "expired";
        } else if ("/v1/check".equals(path)) {
            code = "invalid_token";
        } else {
            code = "invalid_code";
        }
        byte[] reply = ("{\"error\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
