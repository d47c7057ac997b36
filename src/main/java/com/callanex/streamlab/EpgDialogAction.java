package com.callanex.streamlab;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.MediaTrackParser;

public final class EpgDialogAction implements Runnable {
    public final EpgEditorDialog owner;
    public final int kind;

    public EpgDialogAction(EpgEditorDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Kind 0 saves the EPG source; every other kind dismisses the dialog and asks to delete
        // the edited entry, if there is one.
        switch (kind) {
            case 0: {
                EpgEditorDialog holder = owner;
                String trimmedSource = holder.urlInput.getText().toString().trim();
                String inputName = holder.nameInput.getText().toString().trim();
                int updateMode = holder.updateMode;
                int timeOffset = holder.timeOffset;
                boolean enabled = holder.enabledSwitch.isChecked();
                SourceEntry candidate = new SourceEntry("epg", trimmedSource, "");
                if (!SourceList.isValidSource(candidate)) {
                    holder.urlInput.setError("请输入有效的 HTTP/HTTPS XMLTV 地址");
                    return;
                }
                String entryName = inputName;
                if (entryName.isEmpty()) {
                    String host = null;
                    try {
                        host = new URI(trimmedSource).getHost();
                    } catch (Exception ignored) {
                    }
                    entryName = host == null || host.isEmpty() ? "EPG" : host;
                }
                ActivityRef callbacks = holder.callback;
                MainActivity activity = callbacks.activity;
                String error = null;
                if (!activity.isParentalUnlocked()) {
                    error = "家长保护已锁定";
                } else {
                    SourceEntry newEntry = new SourceEntry("epg", trimmedSource, entryName);
                    // Options are keyed by address: a new entry uses its own URL, an edit uses the
                    // old label.
                    String oldSourceKey = callbacks.entry == null ? trimmedSource : callbacks.entry.label;
                    // Whether the edited entry is the EPG source currently in use
                    boolean sameEpgSource = callbacks.entry != null && callbacks.entry.label.equals(activity.epgManager.getEpgUrl());
                    if (callbacks.entry == null) {
                        // Duplicates are found by comparing labels with the URL.
                        for (SourceEntry sourceEntry : activity.playlistStore.loadRegistry().epgSources()) {
                            if (!sourceEntry.label.equals(trimmedSource)) continue;
                            error = "该 EPG 地址已存在";
                            break;
                        }
                        if (error == null) {
                            activity.playlistStore.addSource(newEntry.kind, newEntry.label, newEntry.detail);
                        }
                    } else if (!activity.playlistStore.updateSource(callbacks.entry, newEntry)) {
                        error = "来源已删除或地址已存在";
                    }
                    if (error == null) {
                        PlaylistSourceStore store = new PlaylistSourceStore(activity, 0);
                        // Read before the options are rewritten; an offset-only change of the
                        // active source reloads the cached guide below.
                        int previousOffset = store.getOffset(oldSourceKey);
                        synchronized (AppInitializer.lock) {
                            try {
                                JSONObject options = store.getOptions();
                                JSONObject existing = options.optJSONObject(oldSourceKey);
                                if (existing == null) {
                                    existing = new JSONObject();
                                }
                                // When the address changed, the options move to the new key and
                                // success, attempt and status are dropped, so the new address
                                // starts with no fetch history.
                                if (!oldSourceKey.equals(trimmedSource)) {
                                    options.remove(oldSourceKey);
                                    existing.remove("success");
                                    existing.remove("attempt");
                                    existing.remove("status");
                                }
                                existing.put("period", AppInitializer.normalizePeriod(updateMode));
                                // The offset is clamped to -12..12, e.g. 15 is stored as 12 and
                                // -20 as -12.
                                existing.put("offset", Math.max(-12, Math.min(12, timeOffset)));
                                existing.put("enabled", enabled);
                                options.put(trimmedSource, existing);
                                // commit() writes synchronously, so the options are stored before
                                // the lock is released and the jobs below are scheduled.
                                store.prefs.edit().putString("epg_options_v1", options.toString()).commit();
                            } catch (JSONException e) {
                                // A JSON failure is rethrown unchecked rather than saving partial
                                // options.
                                throw new IllegalStateException(e);
                            }
                        }
                        // Disabling the active source clears the EPG URL; disabling another source
                        // only reschedules the job.
                        if (!enabled) {
                            if (sameEpgSource) {
                                activity.epgManager.setEpgUrl("");
                            } else {
                                DeviceHelper.scheduleEpgJob(activity);
                            }
                        } else if (callbacks.entry == null || sameEpgSource && !oldSourceKey.equals(trimmedSource)) {
                            if (sameEpgSource) {
                                // Drop the loaded guide of the old address
                                EpgManager epgManager = activity.epgManager;
                                // Clears the in-memory guide, its load time and the cache file, so
                                // nothing from the old address is shown before setEpgUrl loads the
                                // new one.
                                epgManager.generation++;
                                epgManager.loaded = false;
                                epgManager.updating = false;
                                Map emptyGuide = Collections.EMPTY_MAP;
                                epgManager.schedule = new MediaTrackParser(emptyGuide, emptyGuide);
                                epgManager.lastLoadedTime = 0L;
                                epgManager.activity.deleteFile("epg-cache.xml");
                                epgManager.statusMessage = "节目指南来源已修改，等待更新";
                                epgManager.onChange.run();
                            }
                            activity.updateGuide();
                            activity.epgManager.setEpgUrl(trimmedSource);
                        } else if (sameEpgSource && previousOffset != timeOffset) {
                            activity.epgManager.loadCachedEpg();
                        }
                        DeviceHelper.scheduleEpgJob(activity);
                        activity.refreshSourceList();
                        activity.showError("EPG 设置已保存");
                    }
                }
                // On error the dialog stays open, with the message on the URL field.
                if (error == null) {
                    holder.dialog.dismiss();
                    return;
                }
                holder.urlInput.setError(error);
                return;
            }
        }
        EpgEditorDialog holder = owner;
        holder.dialog.dismiss();
        ActivityRef deleteRef = holder.callback;
        SourceEntry deleteEntry = deleteRef.entry;
        if (deleteEntry != null) {
            MainActivity deleteActivity = deleteRef.activity;
            deleteActivity.confirmDeleteSource(deleteEntry);
        }
    }
}
