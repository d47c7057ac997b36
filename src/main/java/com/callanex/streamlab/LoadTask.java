/*
 * Applies loaded data back to its owner, with the mode chosen by the constructor. Mode 0 installs
 * an EPG schedule into EpgManager. Mode 1 validates a cached playlist for MainActivity, then posts
 * the parsed result and a follow-up action to the main handler.
 */
package com.callanex.streamlab;

import android.os.Handler;

import java.util.List;

import org.json.JSONObject;

public final class LoadTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;
    public final long timestamp;
    public final int version;

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                EpgManager manager = (EpgManager) target;
                int version = this.version;
                app.media.MediaTrackParser document = (app.media.MediaTrackParser) payload;
                long timestamp = this.timestamp;
                // A closed manager, or a generation that has moved on since the load began, makes
                // this result stale, so it is discarded without notifying anyone.
                if (manager.closed || version != manager.generation) break;
                manager.schedule = document;
                manager.lastLoadedTime = timestamp;
                manager.statusMessage = "缓存节目 " + document.count + " 条";
                // Listeners are notified of the new schedule before autoUpdateEpg runs.
                manager.onChange.run();
                manager.autoUpdateEpg();
                break;
            }
            default: {
                MainActivity a = (MainActivity) target;
                String sourceKey = (String) payload;
                long minUpdatedAt = this.timestamp;
                int generationSnapshot = this.version;
                Handler mainHandler = a.mainHandler;
                try {
                    // Due playlists are refreshed before the cache is read, even when sourceKey is
                    // empty.
                    PlaylistUtils.refreshDuePlaylists(a.getApplicationContext(), new DiagnosticsAction(a));
                    // Every exit from this branch, including both catch blocks, posts
                    // MainActionRunnable with code 13 to the main handler.
                    if (sourceKey.isEmpty()) {
                        mainHandler.post(new MainActionRunnable(a, 13));
                        break;
                    }
                    JSONObject payloadJson = PlaylistUtils.loadPlaylistCache(a, sourceKey);
                    long updatedAt = payloadJson.optLong("updated", 0L);
                    // The cache is used only if three conditions hold. Its epoch must match the
                    // stored playlist_update_epoch, and its updated time must be strictly newer
                    // than minUpdatedAt. Its user agent must also match the current one for the
                    // source. With minUpdatedAt 500, an updated value of 500 is rejected, as is a
                    // missing one, which defaults to 0.
                    if (payloadJson.optLong("epoch", 0L) != a.prefs.getLong("playlist_update_epoch", 0L) || updatedAt <= minUpdatedAt || !payloadJson.optString("ua").equals(new PlaylistSourceStore(a, 1).getUserAgent(sourceKey))) {
                        mainHandler.post(new MainActionRunnable(a, 13));
                        break;
                    }
                    // A missing text or base field makes getString throw, which lands in the
                    // Exception handler.
                    String playlistText = payloadJson.getString("text");
                    String baseUrl = payloadJson.getString("base");
                    List parsed = PlaylistParser.parse(playlistText, baseUrl);
                    if (parsed.isEmpty()) {
                        mainHandler.post(new MainActionRunnable(a, 13));
                        break;
                    }
                    // The updater gets the generation snapshot taken at submission plus the raw
                    // text and base. It is posted ahead of code 13 on the same handler, so it runs
                    // first.
                    mainHandler.post(new PlaylistEpgUpdater(a, generationSnapshot, sourceKey, parsed, playlistText, baseUrl, updatedAt));
                    mainHandler.post(new MainActionRunnable(a, 13));
                } catch (Exception ignored) {
                    mainHandler.post(new MainActionRunnable(a, 13));
                } catch (Throwable th) {
                    mainHandler.post(new MainActionRunnable(a, 13));
                    throw th;
                }
                break;
            }
        }
    }

    public LoadTask(EpgManager target, int version, app.media.MediaTrackParser document, long timestamp) {
        this.mode = 0;
        this.target = target;
        this.version = version;
        this.payload = document;
        this.timestamp = timestamp;
    }

    public LoadTask(MainActivity target, String sourceKey, long minUpdatedAt, int generationSnapshot) {
        this.mode = 1;
        this.target = target;
        this.payload = sourceKey;
        this.timestamp = minUpdatedAt;
        this.version = generationSnapshot;
    }
}
