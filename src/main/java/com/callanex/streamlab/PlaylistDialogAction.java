package com.callanex.streamlab;

import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.net.URI;

import org.json.JSONObject;

public final class PlaylistDialogAction implements Runnable {
    public final int kind;
    public final PlaylistEditorDialog holder;

    public PlaylistDialogAction(PlaylistEditorDialog holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        // Kind 0 plays the URL once, 1 deletes, 2 closes; any other kind falls through to saving
        // the source.
        switch (kind) {
            case 0: {
                EditText uaInput = holder.userAgentField;
                CompoundButton uaDefault = holder.userAgentSwitch;
                EditText playbackUrlField = holder.urlField;
                String playbackUrl = playbackUrlField.getText().toString().trim();
                if (!PlaylistParser.isValidChannelUrl(playbackUrl)) {
                    playbackUrlField.setError(StringResources.localize(holder.activity, "请输入有效的播放地址"));
                    return;
                }
                String playbackUa = uaDefault.isChecked() ? "" : uaInput.getText().toString().trim();
                // The User-Agent is empty only when the default switch is on; a custom one must be
                // non-empty and pass isPrintableAscii.
                if (!UrlUtil.isPrintableAscii(playbackUa) || (!uaDefault.isChecked() && playbackUa.isEmpty())) {
                    uaInput.setError(StringResources.localize(holder.activity, "请输入有效的 User-Agent"));
                    return;
                }
                // The dialog is dismissed before the parental check, so a locked state closes it
                // without playing.
                holder.dialog.dismiss();
                MainActivity playbackActivity = holder.callbacks.activity;
                if (playbackActivity.isParentalUnlocked()) {
                    playbackActivity.playUrlInput.setText(playbackUrl);
                    playbackActivity.playWithUserAgent(playbackUa);
                }
                return;
            }
            case 1: {
                holder.dialog.dismiss();
                ActivityRef deleteRef = holder.callbacks;
                MainActivity deleteActivity = deleteRef.activity;
                SourceEntry deleteEntry = deleteRef.entry;
                // Deletion needs an existing entry and an unlocked parental state; otherwise the
                // dialog just closes.
                if (deleteEntry == null || !deleteActivity.isParentalUnlocked()) return;
                deleteActivity.confirmDeleteSource(deleteEntry);
                return;
            }
            case 2: {
                holder.requestClose();
                return;
            }
        }
        EditText urlInput = holder.urlField;
        EditText uaInput = holder.userAgentField;
        CompoundButton uaDefault = holder.userAgentSwitch;
        String entryUrl = urlInput.getText().toString().trim();
        String entryUa = uaDefault.isChecked() ? "" : uaInput.getText().toString().trim();
        SourceEntry candidate = new SourceEntry(entryUrl.startsWith("content://") ? "file" : "playlist", entryUrl, "");
        if (!SourceList.isValidSource(candidate)) {
            urlInput.setError(StringResources.localize(holder.activity, "请输入有效的来源地址"));
            return;
        }
        if (!UrlUtil.isPrintableAscii(entryUa) || (!uaDefault.isChecked() && entryUa.isEmpty())) {
            uaInput.setError(StringResources.localize(holder.activity, "请输入不含换行的有效 User-Agent（ASCII）"));
            return;
        }
        String nameInput = holder.nameField.getText().toString().trim();
        String generatedName = nameInput;
        if (generatedName.isEmpty()) {
            String host = null;
            try {
                host = new URI(entryUrl).getHost();
            } catch (Exception ignored) {
            }
            generatedName = host == null || host.isEmpty() ? "播放列表" : host;
        }
        String entryName = generatedName;
        ActivityRef saveCallbacks = holder.callbacks;
        int playbackUpdate = holder.updateInterval;
        boolean useEpg = holder.epgSwitch.isChecked();
        String error = null;
        // The duplicate check, the add or update, and the options write all run under
        // AppInitializer.lock, so they see one registry state.
        synchronized (AppInitializer.lock) {
            MainActivity activity = saveCallbacks.activity;
            if (!activity.isParentalUnlocked()) {
                error = "家长保护已锁定，请重新进入";
            } else {
                // An edit keeps the existing kind; only a new entry derives it from the scheme.
                SourceEntry newEntry = new SourceEntry(saveCallbacks.entry == null ? (entryUrl.startsWith("content://") ? "file" : "playlist") : saveCallbacks.entry.kind, entryUrl, entryName);
                if (saveCallbacks.entry == null) {
                    for (SourceEntry sourceEntry : activity.playlistStore.loadRegistry().playlistSources()) {
                        // Duplicates are found by comparing each label with the URL, so two
                        // entries with different names but the same address still collide.
                        if (!sourceEntry.label.equals(entryUrl)) continue;
                        error = "该播放列表已经存在，请编辑原列表";
                        break;
                    }
                    if (error == null) {
                        activity.playlistStore.addSource(newEntry.kind, entryUrl, entryName);
                    }
                } else {
                    // Keep the legacy playlist preferences when the edited entry gets a new address
                    String oldPlaybackUrl = activity.prefs.getString("playlist_url", "");
                    String oldPlaybackUri = activity.prefs.getString("playlist_uri", "");
                    String oldLegacyBase = activity.prefs.getString("playlist_base", "");
                    String oldLegacyEpg = activity.prefs.getString("playlist_epg", "");
                    boolean oldPlaylistCleared = activity.prefs.getBoolean("playlist_cleared", false);
                    if (!activity.playlistStore.updateSource(saveCallbacks.entry, newEntry)) {
                        error = "来源已删除或新地址已存在";
                    } else if (!saveCallbacks.entry.label.equals(entryUrl)) {
                        activity.prefs.edit()
                                .putString("playlist_url", oldPlaybackUrl)
                                .putString("playlist_uri", oldPlaybackUri)
                                .putString("playlist_base", oldLegacyBase)
                                .putString("playlist_epg", oldLegacyEpg)
                                .putBoolean("playlist_cleared", oldPlaylistCleared)
                                .apply();
                    }
                }
                if (error == null) {
                    boolean currentPreferenceChanged = false;
                    if (saveCallbacks.entry != null) {
                        SharedPreferences prefs = activity.getSharedPreferences("streamlab", 0);
                        JSONObject playlistPreferences;
                        // Java monitors are reentrant, so taking AppInitializer.lock again inside
                        // the outer block cannot deadlock.
                        synchronized (AppInitializer.lock) {
                            try {
                                playlistPreferences = new JSONObject(prefs.getString("playlist_options_v1", "{}"));
                            } catch (Exception ignored) {
                                playlistPreferences = new JSONObject();
                            }
                            JSONObject playlistOptions = playlistPreferences.optJSONObject(saveCallbacks.entry.label);
                            if (playlistOptions == null) {
                                playlistOptions = new JSONObject();
                            }
                            // A missing use_epg reads as true, so the flag counts as changed only
                            // against the stored value or that default. It must be read before
                            // savePlaylistOptions below overwrites the options.
                            currentPreferenceChanged = playlistOptions.optBoolean("use_epg", true) != useEpg;
                        }
                    }
                    // New entries are keyed by URL and edits by the old label. The update mode is
                    // kept only for playlist sources and forced to 0 for file sources.
                    new PlaylistSourceStore(activity, 1).savePlaylistOptions(saveCallbacks.entry == null ? entryUrl : saveCallbacks.entry.label, entryUrl, entryUa, newEntry.kind.equals("playlist") ? playbackUpdate : 0, useEpg);
                    PlaylistUtils.schedulePlaylistUpdates(activity);
                    activity.refreshSourceList();
                    activity.refreshPanels();
                    if (saveCallbacks.entry == null || !saveCallbacks.entry.label.equals(entryUrl)) {
                        activity.onChannelSelected(newEntry);
                        if (saveCallbacks.entry != null) {
                            activity.currentItem = saveCallbacks.entry;
                            activity.nextItem = newEntry;
                            activity.pendingGeneration = activity.destroyCounter;
                        }
                    } else if (currentPreferenceChanged && entryUrl.equals(activity.playlistStore.getPlaylistUrl())) {
                        if (useEpg) {
                            activity.onChannelSelected(newEntry);
                        } else {
                            activity.prefs.edit().putString("playlist_epg", "").apply();
                            activity.epgManager.applyPlaylistEpg("");
                            activity.showError("已关闭此播放列表自带的 EPG");
                        }
                    } else {
                        activity.showError("播放列表设置已保存，新请求使用所选 User-Agent");
                    }
                }
            }
        }
        // The dialog closes only on success; any error keeps it open with the message on the URL
        // field.
        if (error == null) {
            holder.dialog.dismiss();
            return;
        }
        urlInput.setError(error);
    }
}
