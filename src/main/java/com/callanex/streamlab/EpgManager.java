/*
 * Loads the program-guide schedule, records progress and status, and reports each change through
 * onChange. The source URL comes from preferences: either one set by hand or the one the playlist
 * declares. Loads run on a single background executor, and a cached file is reused when it belongs
 * to the current URL. Each start, clear, removal or close increments generation, and background
 * work carries the number it started with. When that number no longer matches, downloadEpg throws
 * InterruptedIOException and the stale result is dropped. Results reach the main thread through
 * the handler.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.media.MediaTrackParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class EpgManager implements AutoCloseable {

    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final MainActionRunnable onChange;
    /**
     * Posts to the main thread; close removes every pending callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so loads run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * An empty parser stands for having no guide.
     */
    public MediaTrackParser schedule = new MediaTrackParser(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
    public String statusMessage = "尚未添加节目单";
    public boolean updating;
    public boolean loaded;
    /**
     * Volatile because downloadEpg reads it on the executor thread while other methods change it.
     */
    public volatile int generation;
    public volatile boolean closed;
    /**
     * lastProgress starts at -1 and startEpgLoad resets it to -1.
     */
    public long progressBytes, lastProgress = -1, lastLoadedTime;

    public EpgManager(MainActivity activity, MainActionRunnable onChange) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("streamlab", Context.MODE_PRIVATE);
        this.onChange = onChange;
    }


    public final void applyPlaylistEpg(String epgUrl) {
        PlaylistSourceStore sources = new PlaylistSourceStore(prefs);
        // The playlist's URL is recorded even when it ends up unused below.
        sources.setEpgSource(epgUrl, false);
        // A manual source or an explicit off setting takes precedence over the playlist.
        if (prefs.getBoolean("epg_manual", false) || prefs.getBoolean("epg_disabled", false)) {
            return;
        }
        if (epgUrl.isEmpty()) {
            clearEpg("播放列表未声明 EPG，可手动添加 XMLTV 地址", false);
        } else if (sources.isEpgDeleted(epgUrl)
                || !new PlaylistSourceStore(activity, 0).isEnabled(epgUrl)) {
            clearEpg("此播放列表的节目指南已关闭，可在来源设置中启用", false);
        } else {
            startEpgLoad(epgUrl, false);
        }
    }

    public final void autoUpdateEpg() {
        String url = getEpgUrl();
        // Does nothing when closed, when a load is already running, or when there is no URL.
        if (closed || updating || url.isEmpty()) {
            return;
        }
        long updated = prefs.getLong("epg_updated", 0L);
        // If the cache is newer than what is in memory and was saved for this same URL, it is
        // reloaded instead of fetching from the network.
        if (updated > lastLoadedTime && url.equals(prefs.getString("epg_cache_url", ""))) {
            loadCachedEpg();
            return;
        }
        PlaylistSourceStore sources = new PlaylistSourceStore(activity, 0);
        JSONObject row = sources.getSourceOptions(url);
        int periodMs = sources.getPeriod(url);
        long lastAttemptMs = row.optLong("attempt", 0L);
        // AppInitializer.isRefreshDue decides from the source's period, the current time, the last
        // update and the last attempt.
        if (AppInitializer.isRefreshDue(periodMs, System.currentTimeMillis(), updated, lastAttemptMs)) {
            refreshEpg();
        }
    }


    public final void clearEpg(String message, boolean manualOff) {
        // Incrementing the generation makes any load in flight discard its result.
        generation++;
        updating = false;
        loaded = false;
        schedule = new MediaTrackParser(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        lastLoadedTime = 0;
        // setEpgUrl passes true for manualOff; the playlist paths pass false, so a later playlist
        // can still enable the guide.
        prefs.edit().putString("epg_url", "").putBoolean("epg_manual", false).putBoolean("epg_disabled", manualOff).remove("epg_cache_url").remove("epg_updated").apply();
        activity.deleteFile("epg-cache.xml");
        DeviceHelper.scheduleEpgJob(activity);
        statusMessage = message;
        onChange.run();
    }

    @Override
    public final void close() {
        closed = true;
        generation++;
        executor.shutdownNow();
        // A null token removes all callbacks and messages.
        handler.removeCallbacksAndMessages(null);
    }

    public final List<String> loadAlternateEpgUrls() {
        // A saved newline-separated list takes precedence over parsing the playlist file.
        String saved = prefs.getString("playlist_epg_alternates", "");
        if (!saved.isEmpty()) {
            return java.util.Arrays.asList(saved.split("\n"));
        }
        File source = new File(activity.getFilesDir(), "playlist-source.m3u");
        // The 8 MiB cap is checked on the file length and again while reading, in case the file
        // grew in between.
        long sourceCap = 8388608L;
        if (!source.isFile() || source.length() > sourceCap) {
            return Collections.emptyList();
        }
        try (InputStream input = new FileInputStream(source);
             ByteArrayOutputStream stringsOut = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // For example, with 8388000 bytes buffered, another 8192-byte read would pass the
                // cap, so the result is an empty list.
                if (stringsOut.size() + count > sourceCap) {
                    return Collections.emptyList();
                }
                stringsOut.write(buffer, 0, count);
            }
            String stringsText = stringsOut.toString("UTF-8");
            String playlistBase = prefs.getString(
                    "playlist_base", prefs.getString("playlist_url", ""));
            return PlaylistParser.collectEpgUrls(stringsText, playlistBase);
        } catch (Exception ignored) {
            // Any read or parse failure yields an empty list.
            return Collections.emptyList();
        }
    }


    public final MediaTrackParser downloadEpg(String epgUrl, File target, int operation) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(epgUrl).openConnection();
        // Allows 10 s to connect and 15 s between reads.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "StreamLab/1.0.116");
        long contentLength;
        long written;
        try {
            contentLength = connection.getContentLengthLong();
            long[] progress = {0};
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                // The copy is capped at 64 MiB; contentLength may be -1 when the server sends no
                // length.
                written = PlaylistUtils.copyStreamWithProgress(input, output, 67108864L, contentLength,
                        new ChangeCallback(this, operation, 0),
                        new ThrottledProgressListener(this, progress, operation));
            }
        } finally {
            // Disconnecting in finally releases the connection even when the copy throws.
            connection.disconnect();
        }
        // The result is dropped if the manager closed or a newer operation started during the
        // download.
        if (closed || operation != generation) throw new InterruptedIOException();
        // Posts the final progress update to the main thread with its completion flag set to true.
        handler.post(new ProgressUpdateTask(this, operation, written, contentLength, true));
        MediaTrackParser parsed;
        try (FileInputStream parseInput = new FileInputStream(target)) {
            // Parsed against the current time, then shifted by the source's configured offset.
            parsed = MediaTrackParser.parseManifest(parseInput, System.currentTimeMillis()).withTimezoneShift(new PlaylistSourceStore(activity, 0).getOffset(epgUrl));
        }
        // A parse that yields no entries counts as a failure.
        if (parsed.count == 0) throw new IOException("节目单没有当前日期附近的节目");
        return parsed;
    }


    public final void refreshEpg() {
        // With no URL and neither a manual nor an off setting, the load falls back to the EPG the
        // playlist declared.
        if (getEpgUrl().isEmpty() && !prefs.getBoolean("epg_manual", false) && !prefs.getBoolean("epg_disabled", false)) {
            applyPlaylistEpg(prefs.getString("playlist_epg", ""));
            return;
        }
        startEpgLoad(getEpgUrl(), prefs.getBoolean("epg_manual", false));
    }

    public final String getEpgUrl() {
        return prefs.getString("epg_url", "");
    }


    public final void setEpgUrl(String url) {
        // Recorded with true here, where applyPlaylistEpg passes false.
        new PlaylistSourceStore(prefs).setEpgSource(url, true);
        if (url.isEmpty()) {
            clearEpg("节目指南已关闭", true);
        } else {
            startEpgLoad(url, true);
        }
    }

    public final void removeEpgSource(SourceEntry source) {
        // The label holds the source URL, as the use of sourceUrl below shows.
        boolean current = source.label.equals(getEpgUrl());
        boolean currentUpdating = updating;
        // The generation is incremented only when the removed source is the current one or a load
        // is running.
        if (current || currentUpdating) {
            generation++;
        }
        updating = false;
        loaded = false;
        new PlaylistSourceStore(prefs).removeSource(source);
        SharedPreferences options = activity.getSharedPreferences("streamlab", Context.MODE_PRIVATE);
        String sourceUrl = source.label;
        // The read-modify-write of epg_options_v1 runs under AppInitializer.lock and uses
        // commit, so it finishes before the lock is released. Malformed JSON is treated as empty.
        synchronized (AppInitializer.lock) {
            JSONObject values;
            try {
                values = new JSONObject(options.getString("epg_options_v1", "{}"));
            } catch (Exception e) {
                values = new JSONObject();
            }
            values.remove(sourceUrl);
            options.edit().putString("epg_options_v1", values.toString()).commit();
        }
        // Removing the current source drops its schedule and cache; removing another source during
        // an update keeps the schedule.
        if (current) {
            schedule = new MediaTrackParser(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
            lastLoadedTime = 0;
            activity.deleteFile("epg-cache.xml");
            statusMessage = "已删除当前节目指南，可选择其他来源或恢复跟随播放列表";
        } else if (currentUpdating) {
            statusMessage = "已删除来源并取消进行中的更新，保留现有节目单";
        }
        DeviceHelper.scheduleEpgJob(activity);
        onChange.run();
    }

    public final void startEpgLoad(String url, boolean manual) {
        // A rejected URL still cancels any load in flight by incrementing the generation.
        if (!SourceList.isValidSource(new SourceEntry("epg", url, ""))) {
            generation++;
            updating = false;
            loaded = false;
            statusMessage = url.isEmpty() ? "尚未添加节目单" : "EPG 地址需为 HTTP/HTTPS";
            onChange.run();
            return;
        }
        // The background task compares this number with generation to detect that it has been
        // superseded.
        final int operation = ++generation;
        updating = true;
        loaded = false;
        progressBytes = 0;
        lastProgress = -1;
        statusMessage = "正在连接节目单…";
        onChange.run();
        // The attempt is recorded before the task is queued.
        new PlaylistSourceStore(activity, 0).recordAttempt(url, "正在更新", false);
        executor.execute(new BackgroundTask2(this, operation, url, manual));
    }


    public final void loadCachedEpg() {
        String url = getEpgUrl();
        if (url.isEmpty()) {
            if (!prefs.getBoolean("epg_manual", false)
                    && !prefs.getBoolean("epg_disabled", false)) {
                applyPlaylistEpg(prefs.getString("playlist_epg", ""));
            }
            return;
        }
        // Incremented even when neither branch below starts work, which still cancels a load in
        // flight.
        final int operation = ++generation;
        File cache = new File(activity.getFilesDir(), "epg-cache.xml");
        // The cache is used only if the file exists and was written for this same URL.
        boolean matches = cache.isFile() && prefs.getString("epg_cache_url", "").equals(url);
        if (matches) {
            executor.execute(new BackgroundTask(
                    this, cache, url, operation, 2));
        } else if (new PlaylistSourceStore(activity, 0).getPeriod(url) != 0) {
            refreshEpg();
        }
    }
}
