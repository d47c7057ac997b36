/*
 * Kind 0 does the blocking network work and posts its outcome with runOnUiThread. It streams the
 * APK into a staging file in the cache, verifies it, renames it to its final name and passes that
 * file to DispatchRunnable kind 5. Any failure posts a fresh task of kind 1 instead, which shows
 * the failure message and re-enables the install button. The activity's connection field holds the
 * open connection while the download runs, and its cancelled flag is polled between reads.
 */
package com.callanex.streamlab;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Downloads the companion APK and checks its hash, package, version and signing certificate. */
public final class ApkDownloadTask implements Runnable {
    public final CompanionDownloadActivity activity;
    public final int kind;

    public ApkDownloadTask(CompanionDownloadActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CompanionDownloadActivity activity = this.activity;
                File temporary = null;
                try {
                    File directory = new File(activity.getCacheDir(), "verified_updates");
                    // A directory that already exists is reused; it is an error only when it is
                    // missing and cannot be created.
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                    File target = new File(directory, "companion.new");
                    // temporary marks the staging file for deletion in the finally block and stays
                    // set until the rename succeeds.
                    temporary = target;
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            System.getProperty("streamlab.update.url", "https://updates.example:16668") + "/yl/update/%E7%9B%B4%E6%92%AD%E4%BC%B4%E4%BE%A3-0.3.0-arm64.apk")
                            .openConnection();
                    // Stored on the activity so the finally block, and any other code reading
                    // activity.connection, sees the open connection.
                    activity.connection = connection;
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(15_000);
                    // Redirects are not followed, so a 3xx answer fails the status check below
                    // instead of fetching from elsewhere.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty(
                            "Authorization",
                            "Basic " + Base64.encodeToString(
                                    "USERNAME:PASSWORD".getBytes(StandardCharsets.UTF_8),
                                    Base64.NO_WRAP));
                    // getResponseCode sends the request, and only a 200 response is accepted.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException();
                    }

                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(target)) {
                        byte[] buffer = new byte[32 * 1024];
                        long total = 0;
                        int count;
                        // Each chunk is hashed and written in the same pass, so the digest covers
                        // exactly the bytes written to the file.
                        while ((count = input.read(buffer)) != -1) {
                            // The check runs after each read returns, and cancellation becomes an
                            // IOException so the catch and finally blocks do the cleanup.
                            if (activity.cancelled ||
                                    Thread.currentThread().isInterrupted()) throw new IOException();
                            total += count;
                            // Refuse anything larger than 80 MiB
                            if (total > 83886080L) throw new IOException();
                            digest.update(buffer, 0, count);
                            output.write(buffer, 0, count);
                        }
                        // sync forces the bytes to storage before the archive is inspected and
                        // renamed.
                        output.getFD().sync();
                    }
                    // The SHA-256 of the whole download, turned to hex by StreamHelpers.toHex,
                    // must equal this fixed value.
                    if (!StreamHelpers.toHex(digest.digest())
                            .equals("7574f2aa668ee51e7774916612dea1166ada2054f32ebc44665f7fbd67bf1778")) {
                        throw new IOException();
                    }
                    PackageInfo packageInfo = activity.getPackageManager()
                            .getPackageArchiveInfo(
                                    target.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                    // Exactly one signer is required: missing package info, missing signatures or
                    // several signers leave certificate null, which fails the check below.
                    byte[] certificate = packageInfo == null ||
                            packageInfo.signatures == null ||
                            packageInfo.signatures.length != 1
                                    ? null
                                    : packageInfo.signatures[0].toByteArray();
                    // The archive must name the expected package, declare versionCode 4 and be
                    // signed by a certificate whose SHA-256 matches the fixed value.
                    if (packageInfo == null ||
                            !"com.callanex.localservice.test".equals(packageInfo.packageName) ||
                            packageInfo.versionCode != 4 ||
                            certificate == null ||
                            !StreamHelpers.toHex(MessageDigest.getInstance("SHA-256").digest(certificate))
                                    .equals("343a4bd5474a7fabfdccb14f49ae2458c4fa7740843a9a1c25fb6e90bcddc6ed")) {
                        throw new IOException();
                    }
                    File verified = new File(directory, "LiveCompanion-0.3.0.apk");
                    // Any earlier file with the final name is deleted first, and a failed delete
                    // fails the whole task.
                    if (verified.exists() && !verified.delete()) throw new IOException();
                    if (!target.renameTo(verified)) throw new IOException();
                    activity.runOnUiThread(new DispatchRunnable(activity, 5, verified));
                    // Marks success so the finally block skips deleting the staging path.
                    temporary = null;
                } catch (Exception error) {
                    // Every failure, whether from network, size, hash, signature or cancellation,
                    // ends up here.
                    activity.runOnUiThread(new ApkDownloadTask(activity, 1));
                } finally {
                    if (temporary != null) temporary.delete();
                    // The field is cleared before disconnecting so it does not keep pointing at a
                    // finished connection.
                    HttpURLConnection connection = activity.connection;
                    activity.connection = null;
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return;
            }
            default: {
                // After a cancel no message is shown and the button is left as it is.
                if (!activity.cancelled) {
                    activity.statusText.setText("下载或校验失败，请检查网络后重试。");
                    activity.installButton.setEnabled(true);
                }
                return;
            }
        }
    }
}
