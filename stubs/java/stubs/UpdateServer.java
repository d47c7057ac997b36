// Stand-in for the update server (https://updates.example:16668), which runs here must never reach. It
// checks the HTTP Basic credential the app sends (401 without it, 403 for another one), serves
// /update/latest.json and the packages under /update/ and /yl/update/ (the companion), and nothing
// else (404). The packages are made by the run: buildApk packages a bare manifest with Debian's aapt
// (package name, versionCode and versionName as asked; an uncompressed filler asset so it passes the
// manifest's 1 KiB floor) and signs it with the JDK's jarsigner (v1 scheme; Debian's apksigner is not at
// hand here) under one key the run makes with keytool. Runs point the app at it with
// -Dstreamlab.update.url=<url()>.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateServer implements Closeable {
    public static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public final HttpServer server;
    public final String credential;
    /** Raw path (as sent, still percent-encoded) to body. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Bodies served in full so far. */
    public final AtomicInteger served = new AtomicInteger();

    public UpdateServer(String user, String password) throws IOException {
        credential = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves apk under /update/name and a latest.json that describes it truly. */
    public void publish(String name, int versionCode, String versionName, byte[] apk) throws Exception {
        files.put("/update/" + name, apk);
        files.put("/update/latest.json", ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
                + "\",\"apk\":\"" + name + "\",\"sha256\":\"" + sha256(apk) + "\",\"size\":" + apk.length + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** An APK holding only a manifest (and filler), packaged by aapt in a fresh folder under dir. */
    public static byte[] buildApk(File dir, String packageName, int versionCode, String versionName) throws Exception {
        File work = Files.createTempDirectory(dir.toPath(), "apk").toFile();
        File assets = new File(work, "assets");
        assets.mkdirs();
        Files.write(new File(assets, "filler.bin").toPath(), new byte[2048]);
        File manifest = new File(work, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName
                + "\"><uses-sdk android:minSdkVersion=\"24\" /><application /></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(work, "out.apk");
        run("aapt", "package", "-f", "-0", "bin", "-M", manifest.getPath(), "-A", assets.getPath(), "-I", FRAMEWORK,
                "-F", apk.getPath());
        run("jarsigner", "-keystore", keystore(dir).getPath(), "-storepass", "stand-in", "-sigalg", "SHA256withRSA",
                "-digestalg", "SHA-256", apk.getPath(), "update");
        return Files.readAllBytes(apk.toPath());
    }

    static File keystore;

    /** One key for the whole run, so every package built here has the same signer set. */
    static synchronized File keystore(File dir) throws Exception {
        if (keystore == null) {
            File file = new File(Files.createTempDirectory(dir.toPath(), "key").toFile(), "update.p12");
            run("keytool", "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in",
                    "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=update stand-in");
            keystore = file;
        }
        return keystore;
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(command[0] + ": " + output);
    }

    void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = files.get(exchange.getRequestURI().getRawPath());
        int status = auth == null ? 401 : !credential.equals(auth) ? 403
                : !"GET".equals(exchange.getRequestMethod()) ? 405 : body == null ? 404 : 200;
        if (status == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"update\"");
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".json")
                ? "application/json" : "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        served.incrementAndGet();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
