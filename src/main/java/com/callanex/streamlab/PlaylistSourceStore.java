/*
 * Keeps the list of playlist, EPG and local-file sources in SharedPreferences, plus per-address
 * options such as user agent, offset and update status. The list is stored as one JSON registry
 * and mirrored on each save into older per-kind keys. Those keys are also the fallback when the
 * registry is missing or unparseable. Adding, removing and updating each load the registry, change
 * it and rewrite the whole list. Removal or renaming also resets the active playlist or EPG keys
 * when they point at the changed address. Options live in one JSON object per mode keyed by
 * address, and writes to it hold AppInitializer.lock.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistSourceStore {
    // Mode 0 reads and records EPG options; any other mode uses the playlist options.
    public final int mode;
    public final SharedPreferences prefs;

    /**
     * Uses mode 2, so options go to the playlist key. On first use it builds the registry from the
     * older keys, including the single-value playlist and EPG keys. It separately adds one fixed
     * local playlist entry, once, guarded by a flag written in the same edit.
     */
    public PlaylistSourceStore(SharedPreferences prefs) {
        mode = 2;
        this.prefs = prefs;
        if (!prefs.contains("sources_registry_v1")) {
            SourceList sources = loadSources(true);
            saveRegistry(sources, prefs.edit());
        }
        if (!prefs.getBoolean("mytv_local_source_added_v1", false)) {
            // saveRegistry uses apply, which updates the in-memory preferences at once, so this
            // read sees the registry just built.
            SourceList sources = loadRegistry();
            sources.addOrUpdate(new SourceEntry("playlist",
                    "http://127.0.0.1:8767/all.m3u", "mytv"));
            saveRegistry(sources, prefs.edit().putBoolean("mytv_local_source_added_v1", true));
        }
    }

    public PlaylistSourceStore(Context context, int mode) {
        this.mode = mode;
        prefs = context.getSharedPreferences("streamlab", 0);
    }

    public SourceList loadRegistry() {
        try {
            SourceList sources = new SourceList(0);
            // Elements that are not JSON objects are skipped.
            JSONArray values = new JSONArray(prefs.getString("sources_registry_v1", "[]"));
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value != null)
                    sources.addOrUpdate(new SourceEntry(value.optString("kind"),
                            value.optString("address"), value.optString("name")));
            }
            return sources;
        } catch (JSONException e) {
            // Unparseable registry text falls back to the older list keys, without the
            // single-value keys.
            return loadSources(false);
        }
    }

    public static void saveRegistry(SourceList sources, SharedPreferences.Editor editor) {
        JSONArray registry = new JSONArray(), playlists = new JSONArray();
        JSONArray epg = new JSONArray(), files = new JSONArray();
        try {
            // Entries are iterated over a copy; label is written as address and detail as name,
            // which is what loadRegistry reads back.
            for (SourceEntry source : new java.util.ArrayList<SourceEntry>(sources.entries)) {
                JSONObject value = new JSONObject();
                value.put("kind", source.kind);
                value.put("address", source.label);
                value.put("name", source.detail);
                registry.put(value);
                // Playlist and EPG addresses go to the older keys as plain strings, while every
                // other kind goes to playlist_files as the full object, which loadSources reads
                // back as kind file.
                if (source.kind.equals("playlist")) playlists.put(source.label);
                else if (source.kind.equals("epg")) epg.put(source.label);
                else files.put(value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        editor.putString("sources_registry_v1", registry.toString())
                .putString("playlist_sources", playlists.toString())
                .putString("epg_sources", epg.toString())
                .putString("playlist_files", files.toString()).apply();
    }

    public SourceList loadSources(boolean includeEpgFallback) {
        SourceList sources = new SourceList(0);
        loadLegacyList(sources, "playlist_sources", "playlist");
        loadLegacyList(sources, "epg_sources", "epg");
        try {
            JSONArray files = new JSONArray(prefs.getString("playlist_files", "[]"));
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.optJSONObject(i);
                if (item != null)
                    sources.addOrUpdate(new SourceEntry("file",
                            item.optString("address"), item.optString("name")));
            }
        } catch (JSONException ignored) {}
        // Set only by the first constructor; the single-value keys are also pulled in, skipping
        // any EPG address the user deleted, so a removed EPG source does not return through them.
        if (includeEpgFallback) {
            sources.addOrUpdate(new SourceEntry("playlist",
                    prefs.getString("playlist_url", ""), ""));
            sources.addOrUpdate(new SourceEntry("file",
                    prefs.getString("playlist_uri", ""), ""));
            for (String key : new String[]{"epg_url", "playlist_epg"}) {
                String url = prefs.getString(key, "");
                if (!isEpgDeleted(url))
                    sources.addOrUpdate(new SourceEntry("epg", url, ""));
            }
        }
        return sources;
    }

    public void loadLegacyList(SourceList sources, String key, String kind) {
        try {
            // A key whose text does not parse adds nothing.
            JSONArray values = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < values.length(); i++)
                sources.addOrUpdate(new SourceEntry(kind, values.optString(i, ""), ""));
        } catch (JSONException ignored) {}
    }

    public void addSource(String kind, String label, String fallback) {
        SourceList sources = loadRegistry();
        // An entry with the same kind and address that already has a name is left alone, so a
        // fallback name cannot overwrite it; saving happens only when addOrUpdate reports a
        // change.
        for (SourceEntry entry : new java.util.ArrayList<SourceEntry>(sources.entries))
            if (entry.kind.equals(kind) && entry.label.equals(label) && !entry.detail.isEmpty())
                return;
        if (sources.addOrUpdate(new SourceEntry(kind, label, fallback)))
            saveRegistry(sources, prefs.edit());
    }

    public void removeSource(SourceEntry source) {
        SourceList sources = loadRegistry();
        String kind = source.kind, label = source.label;
        // Every entry with the same kind and address is removed, not just the first.
        for (Iterator<SourceEntry> iterator = sources.entries.iterator(); iterator.hasNext(); ) {
            SourceEntry item = iterator.next();
            if (item.kind.equals(kind) && item.label.equals(label)) iterator.remove();
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (source.kind.equals("epg")) {
            // The set returned by getStringSet must not be modified in place, so a copy is edited
            // and stored. The deleted set keeps the loadSources fallbacks, and setEpgSource
            // without restore, from bringing the address back.
            HashSet<String> deleted = new HashSet<>(prefs.getStringSet("deleted_epg_sources", Collections.emptySet()));
            deleted.add(label);
            editor.putStringSet("deleted_epg_sources", deleted);
            // If this was the active EPG address, EPG is turned off and its cache keys are
            // dropped.
            if (label.equals(prefs.getString("epg_url", "")))
                editor.putString("epg_url", "").putBoolean("epg_disabled", true)
                        .putBoolean("epg_manual", false).remove("epg_cache_url").remove("epg_updated");
        } else if (label.equals(getPlaylistUrl())) {
            // Any non-EPG entry matching the current playlist, taken from playlist_url or else
            // playlist_uri, blanks the playlist keys and marks the playlist cleared.
            editor.putBoolean("playlist_cleared", true).putString("playlist_url", "")
                    .putString("playlist_uri", "").putString("playlist_epg", "").remove("playlist_base");
            if (label.equals(prefs.getString("address", ""))) editor.remove("address");
        }
        // The registry is written into the same editor, so all of these keys land in one apply.
        saveRegistry(sources, editor);
    }

    /**
     * Restoring removes the address from the deleted set before adding it, using a separate edit;
     * without restore, a deleted address is ignored.
     */
    public void setEpgSource(String url, boolean restore) {
        if (!SourceList.isValidSource(new SourceEntry("epg", url, ""))
                || (!restore && isEpgDeleted(url))) return;
        if (restore) {
            HashSet<String> deleted = new HashSet<>(prefs.getStringSet("deleted_epg_sources", Collections.emptySet()));
            deleted.remove(url);
            prefs.edit().putStringSet("deleted_epg_sources", deleted).apply();
        }
        addSource("epg", url, "");
    }

    public boolean updateSource(SourceEntry oldSource, SourceEntry newSource) {
        SourceList sources = loadRegistry();
        java.util.ArrayList<SourceEntry> values = sources.entries;
        String oldKind = oldSource.kind, oldAddress = oldSource.label;
        String newAddress = newSource.label;
        // The kind cannot change, and the new entry must be valid.
        if (!oldKind.equals(newSource.kind) || !SourceList.isValidSource(newSource)) return false;
        int oldIndex = -1;
        // The scan finds the old entry and rejects the update if a different entry already holds
        // the new address; keeping the same address only matches the old entry, so that case is
        // allowed.
        for (int i = 0; i < values.size(); i++) {
            SourceEntry item = values.get(i);
            if (item.kind.equals(oldKind) && item.label.equals(oldAddress)) oldIndex = i;
            else if (item.kind.equals(newSource.kind) && item.label.equals(newAddress)) return false;
        }
        if (oldIndex < 0) return false;
        // Replacing in place keeps the entry's position in the list.
        values.set(oldIndex, newSource);
        SharedPreferences.Editor editor = prefs.edit();
        if (!oldAddress.equals(newAddress)) {
            // The old EPG address is marked deleted so fallbacks cannot restore it, and the new
            // one is undeleted. An active EPG address follows the rename, and EPG is re-enabled as
            // a manual choice with its cache dropped.
            if (oldKind.equals("epg")) {
                HashSet<String> deleted = new HashSet<>(prefs.getStringSet("deleted_epg_sources", Collections.emptySet()));
                deleted.add(oldAddress);
                deleted.remove(newAddress);
                editor.putStringSet("deleted_epg_sources", deleted);
                if (oldAddress.equals(prefs.getString("epg_url", "")))
                    editor.putString("epg_url", newAddress).putBoolean("epg_manual", true)
                            .putBoolean("epg_disabled", false).remove("epg_cache_url").remove("epg_updated");
            } else if (oldAddress.equals(getPlaylistUrl())) {
                // A file entry updates playlist_uri and a playlist entry updates playlist_url; for
                // example, renaming the current file source writes the new address to playlist_uri
                // and marks the playlist cleared.
                editor.putString(oldKind.equals("file") ? "playlist_uri" : "playlist_url", newAddress)
                        .putBoolean("playlist_cleared", true).putString("playlist_epg", "")
                        .remove("playlist_base");
            }
        }
        saveRegistry(sources, editor);
        return true;
    }

    public String getStatusText(String address) {
        JSONObject options = getSourceOptions(address);
        long lastSuccess = options.optLong("success", 0);
        // Shows the last success time as month-day and hours:minutes in the default locale, or a
        // fixed text before any success, followed by the latest status.
        return (lastSuccess == 0 ? "尚未成功更新"
                : new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(lastSuccess)))
                + " · " + options.optString("status", "等待更新");
    }

    public boolean isEnabled(String address) {
        // An address with no options counts as enabled.
        return getSourceOptions(address).optBoolean("enabled", true);
    }

    public boolean isEpgDeleted(String url) {
        return prefs.getStringSet("deleted_epg_sources", Collections.emptySet()).contains(url);
    }

    public void recordAttempt(String address, String status, boolean success) {
        // The lock plus commit make each read-modify-write finish before another writer reads, so
        // concurrent updates are not lost; mode picks the key.
        synchronized (AppInitializer.lock) {
            try {
                JSONObject options = getOptions();
                JSONObject values = options.optJSONObject(address);
                if (values == null) values = new JSONObject();
                long now = System.currentTimeMillis();
                values.put("attempt", now);
                // success moves only on success, while attempt and status change on each call, so
                // a failure keeps the previous success time.
                if (success) values.put("success", now);
                values.put("status", status);
                options.put(address, values);
                prefs.edit().putString(mode == 0 ? "epg_options_v1" : "playlist_options_v1", options.toString()).commit();
            } catch (JSONException ignored) {}
        }
    }

    public int getOffset(String address) {
        // Clamped to -12..12, so a stored 20 gives 12 and a missing value gives 0.
        return Math.max(-12, Math.min(12, getSourceOptions(address).optInt("offset", 0)));
    }

    public int getPeriod(String address) {
        // A missing period is passed on as -1.
        return AppInitializer.normalizePeriod(getSourceOptions(address).optInt("period", -1));
    }

    public String getUserAgent(String address) {
        String userAgent = getSourceOptions(address).optString("ua", "");
        // A single non-printable or non-ASCII character discards the whole value.
        return UrlUtil.isPrintableAscii(userAgent) ? userAgent : "";
    }

    /**
     * Always reads and writes playlist options, whatever the mode. If the address changes, its options move
     * to the new key and lose success, attempt and status, because those described the old
     * address.
     */
    public void savePlaylistOptions(String oldAddress, String newAddress, String userAgent, int days, boolean epg) {
        synchronized (AppInitializer.lock) {
            try {
                // Corrupt JSON reads as empty, as in getOptions.
                JSONObject options;
                try { options = new JSONObject(prefs.getString("playlist_options_v1", "{}")); }
                catch (JSONException corrupt) { options = new JSONObject(); }
                // Keys not written below, such as offset or enabled, carry over to the new
                // address.
                JSONObject values = options.optJSONObject(oldAddress);
                if (values == null) values = new JSONObject();
                if (!oldAddress.equals(newAddress)) {
                    options.remove(oldAddress);
                    values.remove("success");
                    values.remove("attempt");
                    values.remove("status");
                }
                values.put("ua", userAgent);
                // Days other than 1 or 7 become 0, so 3 is stored as 0; getDays applies the same
                // rule on read.
                values.put("days", days == 1 || days == 7 ? days : 0);
                values.put("use_epg", epg);
                options.put(newAddress, values);
                prefs.edit().putString("playlist_options_v1", options.toString()).commit();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public int getDays(String address) {
        int days = getSourceOptions(address).optInt("days", 0);
        return days == 1 || days == 7 ? days : 0;
    }

    public JSONObject getOptions() {
        // Missing or unparseable text yields an empty object, so getters fall back to their
        // defaults and the next recordAttempt overwrites the bad text.
        try { return new JSONObject(prefs.getString(mode == 0 ? "epg_options_v1" : "playlist_options_v1", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    public JSONObject getSourceOptions(String address) {
        synchronized (AppInitializer.lock) {
            // Each call parses afresh, so changing the returned object does not touch the stored
            // preferences.
            JSONObject options = getOptions().optJSONObject(address);
            return options == null ? new JSONObject() : options;
        }
    }

    public String getPlaylistUrl() {
        String url = prefs.getString("playlist_url", "");
        // playlist_url wins when both keys are set.
        return url.isEmpty() ? prefs.getString("playlist_uri", "") : url;
    }
}
