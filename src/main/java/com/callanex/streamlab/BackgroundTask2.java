/*
 * Runnable that runs one of three follow-up jobs chosen by kind, reading its target, a generation
 * number, a flag and a payload from shared final fields. Each branch first checks that the
 * captured generation is still current, so outdated work is dropped. Kind 0 passes a backup's raw
 * bytes on for ParentLockManager. Kind 1 downloads the programme guide with fallback URLs and
 * posts the result or error through the EPG manager's handler. Any other kind refreshes the
 * WireGuard status views of RemoteNetworkActivity.
 */
package com.callanex.streamlab;

import app.media.MediaTrackParser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class BackgroundTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public final int id;
    public final Serializable payload;
    public final boolean flag;

    public BackgroundTask2(EpgManager host, int gen, String url, boolean manual) {
        kind = 1;
        target = host;
        id = gen;
        payload = url;
        flag = manual;

    }

    /**
     * What each field means depends on kind: id is a generation or load counter, and flag means
     * restore, manual refresh or ready. payload must be byte[] for kind 0 and a String otherwise,
     * or the casts in run() throw ClassCastException.
     */
    public BackgroundTask2(Object target, int id, boolean flag, Serializable payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.id = id;
        this.flag = flag;
        this.payload = payload;

    }

    @Override public final void run() { switch (kind) { case 0:
                ParentLockManager lock = (ParentLockManager) target;
                int gen = id;
                boolean toRestore = flag;
                byte[] raw = (byte[]) payload;
                // Proceeds only while lock.isCurrent accepts the captured generation; otherwise
                // nothing happens, not even closing the dialog.
                if (lock.isCurrent(gen)) {
                    lock.dismissDialog();
                    // With the flag set, the raw bytes go to a password dialog through
                    // ListItemAction. Otherwise a progress indicator is shown, and BackgroundTask
                    // takes the bytes and progress id on the lock's executor.
                    if (toRestore) {
                        lock.showBackupPasswordDialog(
                                "解密备份", true, new ListItemAction(lock, 0, raw));
                    } else {
                        int progressId = lock.showProgress("校验备份");
                        lock.executor.execute(
                                new BackgroundTask(lock, raw, null, progressId, 0));
                    }
                } break; case 1:
                EpgManager manager = (EpgManager) target;
                int generation = id;
                String requestUrl = (String) payload;
                boolean manualRefresh = flag;
                // The temp file name includes the generation, so refreshes of different
                // generations write to separate files.
                File tmp = new File(manager.activity.getFilesDir(), "epg-" + generation + ".tmp");
                try {
                    if (manager.closed || generation != manager.generation) return;
                    ArrayList<String> candidates = new ArrayList<>();
                    candidates.add(requestUrl);
                    List<String> alternatives = manager.loadAlternateEpgUrls();
                    // Alternatives are added only for automatic refreshes of a URL that is itself
                    // on the alternate list, and each must be new, valid, not deleted and enabled.
                    // Example: requesting B with usable alternatives [A, B, C] gives candidates
                    // [B, A, C].
                    if (!manualRefresh && alternatives.contains(requestUrl)) {
                        for (String alternative : alternatives) {
                            if (!candidates.contains(alternative)
                                    && SourceList.isValidSource(
                                            new SourceEntry("epg", alternative, ""))
                                    && !new PlaylistSourceStore(manager.prefs)
                                            .isEpgDeleted(alternative)
                                    && new PlaylistSourceStore(manager.activity, 0).isEnabled(
                                            alternative)) {
                                candidates.add(alternative);
                            }
                        }
                    }
                    Exception lastError = null;
                    MediaTrackParser document = null;
                    String activeUrl = requestUrl;
                    for (String candidate : candidates) {
                        // Checked again before each attempt, since a close or a newer generation
                        // can arrive while an earlier download runs; the temp file is removed
                        // before returning.
                        if (manager.closed || generation != manager.generation) {
                            tmp.delete();
                            return;
                        }
                        activeUrl = candidate;
                        try {
                            document = manager.downloadEpg(candidate, tmp, generation);
                            break;
                        } catch (Exception error) {
                            lastError = error;
                            tmp.delete();
                            // A failure is recorded against the source only while this refresh is
                            // still current.
                            if (!manager.closed && generation == manager.generation) {
                                new PlaylistSourceStore(manager.activity, 0).recordAttempt(
                                        candidate, "连接或解析失败", false);
                            }
                        }
                    }
                    // Raises the last download error, or a new IOException when none was kept, for
                    // example when the first candidate's download returned null.
                    if (document == null) {
                        throw lastError == null ? new IOException("没有可用节目单") : lastError;
                    }
                    MediaTrackParser parsed = document;
                    // Passes both the candidate that succeeded and the URL originally asked for;
                    // they differ when a fallback was used.
                    manager.handler.post(new EpgUpdateTask(
                            manager, generation, tmp, parsed, activeUrl, manualRefresh, requestUrl));
                } catch (Exception exception) {
                    tmp.delete();
                    manager.handler.post(new BackgroundTask(
                            manager, generation, requestUrl, exception, 3));
                }
                break; default:
                RemoteNetworkActivity activity = (RemoteNetworkActivity) target;
                int status = id;
                boolean ready = flag;
                String message = (String) payload;
                // Drops the update if the activity is closing or a newer load has started since
                // this status was produced.
                if (activity.isFinishing() || activity.isDestroyed() || status != activity.loadGeneration) return;
                activity.wireGuardReady = ready;
                activity.wireGuardStatusView.setText(message);
                // The connect button needs both a ready tunnel and no connection already in
                // progress.
                activity.connectWireGuardButton.setEnabled(ready && !RemoteVpnService.connecting);
                break; } }
}
