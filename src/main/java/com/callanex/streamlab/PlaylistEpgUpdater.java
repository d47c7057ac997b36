/*
 * Applies a finished playlist load to MainActivity. It installs the channels and playlist header,
 * stores the primary and alternate EPG URLs in preferences, passes the primary one to the EPG
 * manager and refreshes the source list. The guard first drops stale results: a destroyed
 * activity, a generation that no longer matches the activity counter, or a playlist that is no
 * longer the selected one. An enabled but locked parental control also stops it before anything
 * changes.
 */
package com.callanex.streamlab;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class PlaylistEpgUpdater implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final String playlistId;
    public final List entries;
    public final String url;
    public final String epgUrl;
    public final long timestamp;

    public PlaylistEpgUpdater(MainActivity activity, int generation, String playlistId, List entries, String url, String epgUrl, long timestamp) {
        this.activity = activity;
        this.generation = generation;
        this.playlistId = playlistId;
        this.entries = entries;
        this.url = url;
        this.epgUrl = epgUrl;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int generation = this.generation;
        String playlistId = this.playlistId;
        List entries = this.entries;
        String url = this.url;
        String epgUrl = this.epgUrl;
        long timestamp = this.timestamp;
        // Ignore results for a stale load or a playlist that is no longer active
        if (!activity.isDestroyed() && generation == activity.destroyCounter && playlistId.equals(activity.playlistStore.getPlaylistUrl())) {
            // With parental control on and not unlocked, the whole update is dropped and the
            // current channels stay in place.
            if (activity.cacheManager.isParentEnabled()) {
                activity.cacheManager.getClass();
                if (!ParentLockManager.parentUnlocked) {
                    return;
                }
            }
            activity.setChannels(entries, false);
            activity.applyPlaylistHeader(url, epgUrl);
            SharedPreferences sharedPreferences = activity.getSharedPreferences("streamlab", 0);
            JSONObject options;
            // Per-playlist options are read under the shared app lock. Stored JSON that fails to
            // parse falls back to an empty object, so every option takes its default.
            synchronized (AppInitializer.lock) {
                JSONObject allOptions;
                try {
                    allOptions = new JSONObject(sharedPreferences.getString("playlist_options_v1", "{}"));
                } catch (Exception e) {
                    allOptions = new JSONObject();
                }
                options = allOptions.optJSONObject(playlistId);
                if (options == null) {
                    options = new JSONObject();
                }
            }
            String primaryEpg = "";
            // use_epg defaults to true. When it is off, playlist_epg is saved as an empty string,
            // but the alternates list is still saved in full.
            if (options.optBoolean("use_epg", true)) {
                ArrayList epgUrls = PlaylistParser.collectEpgUrls(url, epgUrl);
                // The first collected URL is the primary one; an empty list leaves it empty.
                primaryEpg = epgUrls.isEmpty() ? primaryEpg : (String) epgUrls.get(0);
            }
            SharedPreferences.Editor editor = activity.prefs.edit().putString("playlist_epg", primaryEpg);
            ArrayList alternates = PlaylistParser.collectEpgUrls(url, epgUrl);
            // Joined with newlines and no trailing separator: [a, b] gives "a\nb", and an empty
            // list gives "".
            StringBuilder sb = new StringBuilder();
            Iterator it = alternates.iterator();
            if (it.hasNext()) {
                while (true) {
                    sb.append((CharSequence) it.next());
                    if (!it.hasNext()) break;
                    sb.append((CharSequence) "\n");
                }
            }
            editor.putString("playlist_epg_alternates", sb.toString()).apply();
            activity.epgManager.applyPlaylistEpg(primaryEpg);
            // The load timestamp is recorded only after a successful apply, so a dropped update
            // leaves it unchanged.
            activity.lastPlaylistLoad = timestamp;
            activity.refreshSourceList();
        }
    }
}
