/*
 * Loads one channel logo for a ChannelLogoLoader, first from the disk cache and then over HTTP. It
 * posts the outcome to the loader's main handler as a BackgroundTask4 holding a status text, a
 * success flag and the bitmap or null. Tasks sort newest first. Between the slow steps, cancelled
 * and loader.released are checked, and once either is set nothing is posted. Network bytes are
 * written to the cache only after they decode.
 */
package com.callanex.streamlab;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;

public final class ImageFetchTask implements Runnable, Comparable<ImageFetchTask> {
    public final ChannelLogoLoader loader;
    public final WeakHashMap callbacks;
    public final String url;
    public final long sequence;
    public final LogoCacheCastListener cache;
    public volatile boolean cancelled;
    /**
     * Volatile, like cancelled, so a write made on one thread is seen by the thread running run().
     */
    public volatile HttpURLConnection connection;

    public ImageFetchTask(ChannelLogoLoader loader, String url) {
        this.loader = loader;
        this.callbacks = new WeakHashMap<>();
        this.url = url;
        // Each task takes the next loader.liveMs value, which compareTo uses for ordering.
        this.sequence = ++loader.liveMs;
        this.cache = loader.disk;
    }

    @Override
    public final int compareTo(ImageFetchTask other) {
        // The comparison is reversed: with this sequence 5 and the other 3, Long.compare(3, 5) is
        // -1, so the newer task sorts first.
        return Long.compare(other.sequence, sequence);
    }

    @Override
    public final void run() {
        if (cancelled || loader.released) {
            return;
        }
        Bitmap result = null;
        boolean success = false;
        String status = "加载失败";
        try {
            byte[] cachedData = cache.readCachedBytes(url, System.currentTimeMillis());
            if (cancelled || loader.released) {
                return;
            }
            if (cachedData != null) {
                result = ChannelLogoLoader.decodeThumbnail(loader, cachedData);
                if (result != null) {
                    success = true;
                    status = "成功 / 本地缓存";
                } else {
                    // The cached bytes cannot be decoded, so the entry is removed.
                    synchronized (cache) {
                        try {
                            cache.getCacheFile(url).delete();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            // This is reached without a result when the cache had no entry or its bytes failed to
            // decode.
            if (result == null && !cancelled && !loader.released) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                connection = conn;
                // A cancel that arrived while the connection was being opened ends the attempt
                // through the catch below.
                if (cancelled || loader.released) {
                    throw new InterruptedIOException();
                }
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestProperty("User-Agent", "StreamLab/1.0.116");
                int code = conn.getResponseCode();
                // The status is set before throwing, so the catch keeps the HTTP code instead of
                // replacing it with the exception name.
                if (code < 200 || code >= 300) {
                    status = "HTTP=" + code;
                    throw new IOException();
                }
                byte[] imageBytes;
                try (InputStream in = conn.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    long readDeadline = SystemClock.elapsedRealtime() + 8000L;
                    int count;
                    // Reads at most 1 MiB and gives up after 8 seconds.
                    while ((count = in.read(buffer)) != -1) {
                        if (cancelled || loader.released || Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException();
                        }
                        // For example, with 1,044,480 bytes already held, one more 8192-byte read
                        // would pass 1,048,576, and the load fails.
                        if (output.size() + count > 1048576 || SystemClock.elapsedRealtime() > readDeadline) {
                            throw new IOException();
                        }
                        output.write(buffer, 0, count);
                    }
                    imageBytes = output.toByteArray();
                }
                if (cancelled || loader.released) {
                    return;
                }
                result = ChannelLogoLoader.decodeThumbnail(loader, imageBytes);
                if (result != null) {
                    cache.writeCachedBytes(url, imageBytes, System.currentTimeMillis());
                    success = true;
                    status = "成功 / 网络下载";
                } else {
                    status = "HTTP=" + code + " / 不是可解码图片";
                }
            }
        } catch (Exception e) {
            // Only the default status gets the exception's name added; a status that was already
            // set, such as an HTTP code, is kept.
            if ("加载失败".equals(status)) {
                status = "加载失败" + " / " + e.getClass().getSimpleName();
            }
        } finally {
            HttpURLConnection conn = connection;
            connection = null;
            if (conn != null) {
                conn.disconnect();
            }
            // Clears the thread's interrupt flag so the thread that ran this task does not carry
            // it into later work.
            Thread.interrupted();
        }
        if (cancelled || loader.released) {
            return;
        }
        // Failures are posted too, with success false and a null bitmap.
        loader.main.post(new BackgroundTask4(this, status, success, result));
    }
}
