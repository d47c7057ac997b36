// Stand-in for the shop (https://pay.vendor.example:16668), a billing service runs here must never
// reach. POST /buy/checkout {plan, channel} opens an order (id PAY<digits>, a random secret, a payment
// note) and POST /buy/order {order_id, secret} reports it as the app's order query expects
// ({"product":"streamlab","order":{...}}; 404 {"error":"order_not_found"} for an unknown id or a
// wrong secret). Nothing is ever paid here: every order stays "pending" unless a test's own call to
// setStatus moves it. GET /payment/PAY<digits> shows the order's payment note. Runs point the app's
// order query at it with -Dstreamlab.shop.url=<url()>.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class Shop implements Closeable {
    public final HttpServer server;
    /** Order id to order JSON (with its secret). */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    public final SecureRandom random = new SecureRandom();
    /** Order queries answered so far. */
    public final AtomicInteger queries = new AtomicInteger();

    public Shop() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** For tests only: moves an order on, e.g. to "issued" with an activation code. */
    public void setStatus(String orderId, String status, String code) throws Exception {
        JSONObject order = orders.get(orderId);
        order.put("status", status);
        if (code != null) order.put("code", code);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(text.isEmpty() ? "{}" : text) : null;
            if (body != null && "/buy/checkout".equals(path)) {
                String plan = body.optString("plan");
                if (!Arrays.asList("month", "year", "lifetime").contains(plan) || !Arrays.asList("微信", "支付宝").contains(body.optString("channel")))
                    throw new IllegalArgumentException("invalid_plan");
                String id = "PAY" + System.currentTimeMillis() + random.nextInt(1000);
                byte[] secret = new byte[16];
                random.nextBytes(secret);
                StringBuilder hex = new StringBuilder();
                for (byte b : secret) hex.append(String.format("%02x", b & 0xff));
                JSONObject order = new JSONObject().put("order_id", id).put("secret", hex).put("plan", plan)
                        .put("channel", body.optString("channel")).put("status", "pending")
                        .put("draft_note", "SL" + (100000 + random.nextInt(900000)));
                orders.put(id, order);
                reply = order.toString();
            } else if (body != null && "/buy/order".equals(path)) {
                queries.incrementAndGet();
                JSONObject order = orders.get(body.optString("order_id"));
                if (order == null || !order.optString("secret").equals(body.optString("secret")))
                    throw new IllegalStateException("order_not_found");
                JSONObject copy = new JSONObject(order.toString());
                copy.remove("secret");
                reply = new JSONObject().put("product", "streamlab").put("order", copy).toString();
            } else if (body == null && path.startsWith("/payment/") && orders.containsKey(path.substring(9))) {
                JSONObject order = orders.get(path.substring(9));
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                reply = "<!doctype html><meta charset=utf-8><p>订单 " + order.optString("order_id") + " · 付款备注 "
                        + order.optString("draft_note") + " · " + order.optString("status") + "</p>";
            } else {
                status = 404;
                reply = "{\"error\":\"not_found\"}";
            }
        } catch (Exception e) {
            status = e instanceof IllegalStateException ? 404 : 400;
            reply = "{\"error\":\"" + (e instanceof IllegalStateException || e instanceof IllegalArgumentException ? e.getMessage() : "bad_request") + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type"))
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
