/*
 * Runs one of several jobs chosen by the type code, casting target to the object that job needs:
 * it dismisses a dialog, accepts relay connections, checks a license, fetches an update manifest
 * or finishes a splash view. The accept loop hands each client socket to the server's worker pool
 * as a DispatchRunnable. The license job posts a hashed device id to a license endpoint and stores
 * the reply in the "streamlab-license" preferences. Its finally block clears
 * UrlUtil.checkInProgress while holding the lock on UrlUtil.class. The update job reports back by
 * posting a runnable to the activity's UI thread.
 */
package com.callanex.streamlab;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public final class BackgroundTask3 implements Runnable {
    public final int type;
    public final Object target;
    public BackgroundTask3(int type, Object task) { this.type = type; this.target = task; }
    /**
     * Any type other than 0 to 3 falls to default, which treats target as a SplashView. A target
     * of the wrong class throws ClassCastException on the running thread.
     */
    @Override public void run() { switch (type) {
        case 0: ((Dialog) target).dismiss(); break;
        case 1: { LocalRelayServer server = (LocalRelayServer) target;
            // Loops until stopped is set. A SocketTimeoutException from accept only leads to
            // another check of the flag, while any other failure shuts the server down unless it
            // is already stopping. Each accepted socket gets a 30 s read timeout before it reaches
            // the worker pool.
            while (!server.stopped) { try { Socket socket = server.serverSocket.accept(); socket.setSoTimeout(30_000); server.workers.execute(new DispatchRunnable(server, 6, socket)); } catch (SocketTimeoutException ignored) {} catch (Exception e) { if (!server.stopped) server.shutdown(); } } break; }
        case 2: { Context context = (Context) target;
            SharedPreferences prefs = context.getSharedPreferences("streamlab-license", Context.MODE_PRIVATE);
            // An empty token, which is the default when none is stored, selects the trial endpoint
            // and leaves token out of the request body.
            String token = prefs.getString("token", ""); HttpURLConnection connection = null;
            try { String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The device id is the hex SHA-256 of the UTF-8 bytes of "streamlab:", the package
                // name and the ANDROID_ID, joined by colons.
                String deviceId = StreamHelpers.toHex(digest.digest(("streamlab:" + context.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8)));
                JSONObject request = new JSONObject().put("product", "streamlab").put("device_id", deviceId); if (!token.isEmpty()) request.put("token", token);
                // The streamlab.license.url system property can replace the base URL. Redirects
                // are not followed, and the connect and read timeouts are 3 s and 4 s.
                connection = (HttpURLConnection) new URL(System.getProperty("streamlab.license.url", "https://license-server.example:16669") + (token.isEmpty() ? "/v1/trial" : "/v1/check")).openConnection(); connection.setRequestMethod("POST"); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(3000); connection.setReadTimeout(4000); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(request.toString().getBytes(StandardCharsets.UTF_8)); }
                // Response body is capped at 32 KiB.
                int status = connection.getResponseCode(); ByteArrayOutputStream bytes = new ByteArrayOutputStream(); try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) { if (input != null) { byte[] buffer = new byte[1024]; for (int read; (read = input.read(buffer)) != -1; ) { if (bytes.size() + read > 32768) throw new IOException(); bytes.write(buffer, 0, read); } } }
                // If the stored token changed while the request was in flight, the reply is
                // dropped so it cannot overwrite newer state. A body that is not a JSON object
                // throws, and the catch ignores it.
                JSONObject json = new JSONObject(bytes.toString("UTF-8")); if (!token.equals(prefs.getString("token", ""))) return;
                // Only a 200 reply naming this product is saved. An error reply carrying one of
                // three known error codes stores that code as status and sets expires to 0. Any
                // other reply leaves the preferences unchanged.
                if (status == 200 && "streamlab".equals(json.optString("product"))) AppSettingsUtils.saveLicenseResponse(context, json);
                else if (status >= 400 && Arrays.asList("revoked", "expired", "invalid_token").contains(json.optString("error"))) prefs.edit().putString("status", json.getString("error")).putLong("expires", 0).commit();
            } catch (Exception ignored) { } finally { if (connection != null) connection.disconnect(); synchronized (UrlUtil.class) { UrlUtil.checkInProgress = false; } } break; }
        case 3: { OnlineUpdateActivity activity = (OnlineUpdateActivity) target;
            // Fetches the manifest with 12 s and 20 s timeouts, then shows it on the UI thread
            // through UpdateTask kind 1. A failure is sent to DispatchRunnable code 18 with the
            // exception message.
            try { UpdateInfo release = UrlUtil.fetchLatestManifest(12000, 20000); activity.runOnUiThread(new UpdateTask(activity, release, 1)); }
            catch (Exception e) { String msg = "检查失败：" + e.getMessage(); activity.runOnUiThread(new DispatchRunnable(activity, 18, msg)); } break; }
        default: ((SplashView) target).finish(); break; } }
}
