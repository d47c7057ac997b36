/*
 * Runnable with four modes whose generic fields change meaning by mode. Mode 0 limits an open
 * dialog's height. Mode 2 loads a playlist from a content URI, and any mode above 2 loads one from
 * a URL. Both load into memory with progress reporting, parse the text, and post follow-up tasks
 * to the main handler. Mode 2 failures come back as mode 1, which shows the error and a retry
 * button. The generation number is compared with activity.destroyCounter so that work from an
 * outdated load is dropped.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class PlaylistLoadTask implements Runnable {
    /**
     * The owner is the dialog in mode 0 and the activity otherwise; data and extra hold the
     * bounds/window, updater/error, URI/updater or URL/updater depending on the mode.
     */
    public final Object owner;
    public final int value;
    public final Object data;
    public final Object extra;
    public final boolean flag;
    public final int mode;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Caps the dialog height to a share of the given bounds.
                AlertDialog dialog = (AlertDialog) this.owner;
                Rect bounds = (Rect) this.data;
                boolean compact = this.flag;
                Window window = (Window) this.extra;
                int width = this.value;
                if (!dialog.isShowing()) return;
                // The cap uses 78 percent in compact mode and 90 otherwise, applied to the bounds
                // height.
                int maxHeight = PlaylistUtils.computePercentLimit(bounds.height(), bounds.height(), compact ? 78 : 90);
                // Only ever shrinks: a window already at or below the cap is left unchanged.
                if (window.getDecorView().getHeight() <= maxHeight) return;
                window.setLayout(width, maxHeight);
                return;
            }
            case 1: {
                // Reports a failed file read and offers to pick the file again.
                MainActivity activity = (MainActivity) this.owner;
                int generation = this.value;
                ConnectProgressTask updater = (ConnectProgressTask) this.data;
                Exception error = (Exception) this.extra;
                boolean flag = this.flag;
                // Ignored when a newer load has started or the activity is destroyed.
                if (generation != activity.destroyCounter) return;
                if (activity.isDestroyed()) return;
                StringBuilder message = new StringBuilder();
                message.append("\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25\uff1a");
                message.append(error.getClass().getSimpleName());
                message.append("\uff1b\u53ef\u91cd\u65b0\u9009\u62e9\u539f\u6587\u4ef6");
                updater.showError(message.toString());
                // The retry action carries the same flag as the failed load.
                MainActionTask2 retry = new MainActionTask2(activity, flag, 0);
                AlertDialog dialog = (AlertDialog) updater.lock;
                // The retry button is added only while the progress dialog is still open; -3 is
                // the neutral button and visibility 0 is VISIBLE.
                if (!dialog.isShowing()) return;
                Button button = dialog.getButton(-3);
                button.setText("\u91cd\u65b0\u9009\u62e9\u6587\u4ef6");
                button.setVisibility(0);
                button.setOnClickListener(new MainClickListener(updater, 8, retry));
                return;
            }
            case 2: {
                // Reads a playlist from a content URI.
                MainActivity activity = (MainActivity) this.owner;
                Uri uri = (Uri) this.data;
                int generation = this.value;
                ConnectProgressTask updater = (ConnectProgressTask) this.extra;
                boolean flag = this.flag;
                Handler handler = activity.mainHandler;
                Exception error;
                // Both streams are closed when the try exits, whether by return or by exception.
                try (InputStream input = activity.getContentResolver().openInputStream(uri);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    long[] lastPosted = {0L};
                    // The copy is capped at 8388608 bytes (8 MiB), and -1 marks the total as
                    // unknown. The StreamFilter returns true once this generation is outdated, and
                    // lastPosted is mutable state shared with the progress forwarder.
                    long size = PlaylistUtils.copyStreamWithProgress(input, output, 8388608L, -1L,
                            new StreamFilter(activity, generation, 0),
                            new ThrottledPositionForwarder(activity, lastPosted, generation, updater, 0));
                    handler.post(new StatusUpdateRunnable(activity, generation, updater, true, size, -1L));
                    String text = output.toString(StandardCharsets.UTF_8.name());
                    // Parsed with an empty base string; unlike the URL path, an empty result is
                    // not rejected here.
                    List entries = PlaylistParser.parse(text, "");
                    handler.post(new EpgUpdateTask(activity, generation, updater, entries, text, uri, flag));
                    return;
                } catch (Exception e) {
                    error = e;
                }
                // Reached only through the catch, since success returns inside the try.
                handler.post(new PlaylistLoadTask(activity, generation, updater, error, flag, 1));
                return;
            }
            default: {
                // Downloads a playlist from a URL.
                MainActivity activity = (MainActivity) this.owner;
                int generation = this.value;
                String url = (String) this.data;
                ConnectProgressTask updater = (ConnectProgressTask) this.extra;
                boolean flag = this.flag;
                Exception error;
                try {
                    // Checked before connecting, so an outdated request makes no network call and
                    // posts nothing.
                    if (generation != activity.destroyCounter) return;
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("User-Agent",
                            UrlUtil.firstNonEmpty("", new PlaylistSourceStore(activity, 1).getUserAgent(url), "StreamLab/1.0.116"));
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        // getContentLength gives -1 when the server sends no length; this value is
                        // passed on as the expected total.
                        long length = connection.getContentLength();
                        long[] lastPosted = {0L};
                        long size = PlaylistUtils.copyStreamWithProgress(input, output, 8388608L, length,
                                new StreamFilter(activity, generation, 1),
                                new ThrottledPositionForwarder(activity, lastPosted, generation, updater, 1));
                        activity.mainHandler.post(new StatusUpdateRunnable(activity, generation, updater, true, size, length));
                        String text = output.toString(StandardCharsets.UTF_8.name());
                        // The URL after any followed redirects is the parse base, and both it and
                        // the requested URL go to the result task.
                        String finalUrl = connection.getURL().toString();
                        List entries = PlaylistParser.parse(text, finalUrl);
                        if (entries.isEmpty()) {
                            // An empty list is thrown as an IOException, so it takes the same
                            // error path as a network failure.
                            throw new IOException("\u64ad\u653e\u5217\u8868\u4e3a\u7a7a");
                        }
                        activity.mainHandler.post(new ActivityRunnable(activity, generation, updater, entries, text, finalUrl, url, flag));
                    } finally {
                        // Runs on success and on failure, after the streams have closed.
                        if (connection instanceof HttpURLConnection) {
                            ((HttpURLConnection) connection).disconnect();
                        }
                    }
                    return;
                } catch (Exception e) {
                    error = e;
                }
                // Errors from connecting, reading or parsing are all reported through
                // UiActionRunnable with mode 5.
                activity.mainHandler.post(new UiActionRunnable(activity, generation, url, updater, error, 5));
                return;
            }
        }
    }

    public PlaylistLoadTask(AlertDialog dialog, Rect bounds, boolean compact, Window window, int width) {
        super();
        this.mode = 0;
        this.owner = dialog;
        this.data = bounds;
        this.flag = compact;
        this.extra = window;
        this.value = width;
    }

    /**
     * General constructor, used here to post mode 1 error reports.
     */
    public PlaylistLoadTask(MainActivity activity, int value, Object data, Object extra, boolean flag, int mode) {
        super();
        this.mode = mode;
        this.owner = activity;
        this.value = value;
        this.data = data;
        this.extra = extra;
        this.flag = flag;
    }

    public PlaylistLoadTask(MainActivity activity, Uri uri, int generation, ConnectProgressTask updater, boolean flag) {
        super();
        this.mode = 2;
        this.owner = activity;
        this.data = uri;
        this.value = generation;
        this.extra = updater;
        this.flag = flag;
    }
}
