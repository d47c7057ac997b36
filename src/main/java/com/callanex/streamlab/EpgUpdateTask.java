/*
 * Carries one of two jobs, chosen by which constructor built it. Mode 0 finishes an EPG download
 * for EpgManager; mode 1 passes a source load to MainActivity. The fields are typed Object so both
 * jobs fit one class, and each job casts them back to the types its constructor took. In mode 0, a
 * closed manager or an outdated generation discards the downloaded temp file. Otherwise the file
 * is moved to epg-cache.xml, the schedule and preferences are updated, the EPG job is scheduled
 * and onChange is run with a status message.
 */
package com.callanex.streamlab;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.List;

import app.media.MediaTrackParser;

public final class EpgUpdateTask implements Runnable {
    public final int mode;
    public final Object owner;
    /**
     * In mode 0 this is compared with the manager's current generation, so the result of an older
     * request is dropped; in mode 1 it is passed on to loadSource.
     */
    public final int generation;
    public final Object target;
    public final Object schedule;
    public final String url;
    public final boolean manual;
    /**
     * In mode 0 this is a String compared with url to build the status; in mode 1 it is a Uri
     * passed to loadSource as text.
     */
    public final Comparable fallbackUrl;

    public EpgUpdateTask(EpgManager owner, int generation, File target, MediaTrackParser schedule, String url, boolean manual, String fallbackUrl) {
        this.mode = 0;
        this.owner = owner;
        this.generation = generation;
        this.target = target;
        this.schedule = schedule;
        this.url = url;
        this.manual = manual;
        this.fallbackUrl = fallbackUrl;
    }

    public EpgUpdateTask(MainActivity owner, int generation, ConnectProgressTask target, List schedule, String url, Uri fallbackUrl, boolean manual) {
        this.mode = 1;
        this.owner = owner;
        this.generation = generation;
        this.target = target;
        this.schedule = schedule;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.manual = manual;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                updateEpg();
                return;
            default:
                openSource();
                return;
        }
    }

    private void updateEpg() {
        EpgManager epgManager = (EpgManager) owner;
        int generation = this.generation;
        File tmp = (File) target;
        MediaTrackParser schedule_final = (MediaTrackParser) schedule;
        String url_final = url;
        boolean manual_final = manual;
        String activeUrl = (String) fallbackUrl;

        // A closed manager, or a newer request that changed the generation, makes this result
        // stale, so only the temp file is removed.
        if (epgManager.closed || generation != epgManager.generation) {
            tmp.delete();
            return;
        }
        File cache = new File(epgManager.activity.getFilesDir(), "epg-cache.xml");
        boolean cacheSaved;
        // The rename runs under AppInitializer.lock so it cannot interleave with other code holding
        // that lock.
        synchronized (AppInitializer.lock) { cacheSaved = tmp.renameTo(cache); }
        epgManager.schedule = schedule_final;
        epgManager.updating = false;
        epgManager.loaded = false;
        SharedPreferences.Editor editor = epgManager.prefs.edit()
                .putString("epg_url", url_final)
                .putBoolean("epg_manual", manual_final)
                .putBoolean("epg_disabled", false);
        // The cache URL and timestamp are written only if the rename succeeded, so they never
        // describe a cache file that was not saved.
        if (cacheSaved) {
            long updated_at = System.currentTimeMillis();
            editor.putString("epg_cache_url", url_final)
                    .putLong("epg_updated", updated_at);
            epgManager.lastLoadedTime = updated_at;
        }
        editor.apply();
        new PlaylistSourceStore(epgManager.prefs).setEpgSource(url_final, false);
        new PlaylistSourceStore(epgManager.activity, 0).recordAttempt(url_final, "更新成功", true);
        DeviceHelper.scheduleEpgJob(epgManager.activity);
        StringBuilder status = new StringBuilder("节目单 ")
                .append(schedule_final.count)
                .append(" 条");
        // The status gets one note when url differs from the URL held in fallbackUrl, and another
        // when the cache could not be saved; for example, a count of 1200 gives the base text with
        // 1200 and then those notes.
        if (!url_final.equals(activeUrl)) {
            status.append("（已使用订阅备用 EPG）");
        }
        if (!cacheSaved) {
            status.append("（缓存保存失败）");
        }
        epgManager.statusMessage = status.toString();
        epgManager.onChange.run();
    }

    private void openSource() {
        MainActivity activity = (MainActivity) owner;
        // Empty strings fill two loadSource arguments that this task does not carry.
        activity.loadSource(generation, (ConnectProgressTask) target, (List) schedule, url, "", "", ((Uri) fallbackUrl).toString(), manual);
    }
}
