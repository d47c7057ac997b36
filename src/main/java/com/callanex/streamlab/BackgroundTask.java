/*
 * Runs one of several steps chosen by kind, and each case casts the generic owner, data, value and
 * index fields back to its own types. Cases 0 and 1 read and validate a password-protected backup,
 * or build one and write it, then post the outcome to the ParentLockManager's main handler. Case 2
 * loads a cached EPG file and posts the parsed result, and case 4 discovers DLNA devices and hands
 * them to the UI thread. Cases 3 and 5 apply a failure to EpgManager or to the PIN dialog. The
 * index carries a generation or request number that receivers compare so they can drop stale
 * results.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.EditText;

import backup.BackupBundle;
import app.media.MediaTrackParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class BackgroundTask implements Runnable {
    public final int kind;
    /**
     * What each slot holds depends on kind: in case 1, data is the password chars and value the
     * output Uri; in case 2, data is the playlist key and value the cached file.
     */
    public final Object owner, data, value;
    public final int index;

    /**
     * Export task: kind is fixed at 1, so run() builds a backup from AppInitializer.readSnapshot
     * and writes it to out, protected by backupPw.
     */
    public BackgroundTask(ParentLockManager owner, char[] backupPw, Uri out, int gen) {
        kind = 1;
        this.owner = owner;
        data = backupPw;
        value = out;
        index = gen;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                ParentLockManager owner = (ParentLockManager) this.owner;
                byte[] bytes = (byte[]) value;
                char[] pw = (char[]) data;
                int gen = index;
                Handler mainHandler = owner.mainHandler;
                try {
                    // Any exception from reading or validating is reported only as result code 1;
                    // the exception itself is not passed on.
                    BackupBundle backup = BackupFormat.readBackup(bytes, pw);
                    AppInitializer.validateSnapshot(backup);
                    mainHandler.post(new BackupSuccessTask(owner, gen, backup));
                } catch (Exception exception) {
                    mainHandler.post(new BackupResultTask(owner, gen, 1));
                } finally {
                    // The password chars are zeroed whether or not the read succeeded, so they do
                    // not stay in memory after this task.
                    if (pw != null) Arrays.fill(pw, (char) 0);
                }
                return;
            case 1:
                owner = (ParentLockManager) this.owner;
                pw = (char[]) data;
                Uri out = (Uri) value;
                gen = index;
                mainHandler = owner.mainHandler;
                Context activity = owner.activity;
                try {
                    BackupBundle backup = AppInitializer.readSnapshot(activity, true);
                    byte[] currentBackupBytes = BackupFormat.writeBackup(backup, pw);
                    // Mode "wt" opens the Uri for writing with truncation, so a longer file
                    // already at that location keeps no trailing bytes.
                    try (OutputStream outputStream = activity.getContentResolver().openOutputStream(out, "wt")) {
                        // openOutputStream can return null; turning that into an exception sends
                        // it down the failure path below.
                        if (outputStream == null) throw new IOException("No output");
                        outputStream.write(currentBackupBytes);
                        outputStream.flush();
                    }
                    mainHandler.post(new BackupResultTask(owner, gen, 0));
                } catch (Exception exception) {
                    // Unlike the read path, the failure task receives the exception itself.
                    mainHandler.post(new BackupFailureTask(owner, gen, exception, 1));
                } finally {
                    Arrays.fill(pw, (char) 0);
                }
                return;
            case 2:
                EpgManager EpgManager = (EpgManager) this.owner;
                File cached = (File) value;
                String playlistKey = (String) data;
                int generation = index;
                try {
                    long updated;
                    FileInputStream input;
                    // The cached file is opened and the stored update time is read together while
                    // AppInitializer.lock is held, so other code holding that lock cannot run
                    // between the two; parsing happens after the lock is released.
                    synchronized (AppInitializer.lock) {
                        input = new FileInputStream(cached);
                        updated = EpgManager.prefs.getLong("epg_updated", 0);
                    }
                    // try-with-resources closes the stream whether parsing succeeds or throws.
                    try (FileInputStream in = input) {
                        MediaTrackParser parsed = MediaTrackParser.parseManifest(in, System.currentTimeMillis())
                                .withTimezoneShift(new PlaylistSourceStore(EpgManager.activity, 0).getOffset(playlistKey));
                        EpgManager.handler.post(new LoadTask(EpgManager, generation, parsed, updated));
                    }
                } catch (Exception exception) {
                    // Any failure, from opening the file through parsing, is posted as a
                    // DelayedAction with code 1 for the same generation.
                    EpgManager.handler.post(new DelayedAction(EpgManager, generation, 1));
                }
                return;
            case 3:
                EpgManager = (EpgManager) this.owner;
                generation = index;
                String requestKey = (String) value;
                Exception error = (Exception) data;
                // A closed manager or a newer generation means this failure belongs to an outdated
                // update, so nothing is changed.
                if (EpgManager.closed || generation != EpgManager.generation) return;
                EpgManager.updating = false;
                EpgManager.loaded = false;
                new PlaylistSourceStore(EpgManager.activity, 0).recordAttempt(requestKey, "更新失败", false);
                // The status text names the exception's simple class name, e.g.
                // SocketTimeoutException.
                EpgManager.statusMessage = "EPG 更新失败：" + error.getClass().getSimpleName() + "；保留现有节目单与当前来源";
                EpgManager.onChange.run();
                return;
            case 4:
                JellyfinWebActivity webActivity = (JellyfinWebActivity) this.owner;
                int requestId = index;
                String sourceUrl = (String) value;
                String castTitle = (String) data;
                WifiManager.MulticastLock multicastLock = null;
                try {
                    WifiManager wifi = (WifiManager) webActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // The multicast lock is taken only when Wi-Fi is on, which lets the device
                    // receive multicast packets during discovery; with Wi-Fi off, discovery still
                    // runs without it.
                    if (wifi != null && wifi.isWifiEnabled()) {
                        multicastLock = wifi.createMulticastLock("streamlab-jellyfin-cast");
                        multicastLock.acquire();
                    }
                    ArrayList<DlnaDevice> discovered = CastController.discoverDevices();
                    webActivity.runOnUiThread(new UiActionRunnable(webActivity, requestId, discovered, sourceUrl, castTitle, 1));
                } catch (Exception exception) {
                    webActivity.runOnUiThread(new ErrorTask(webActivity, requestId, exception, 1));
                } finally {
                    // Releasing in finally, and only when held, means an exception during
                    // discovery does not leave the lock acquired.
                    if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
                }
                return;
            case 5:
                owner = (ParentLockManager) this.owner;
                gen = index;
                AlertDialog finishedDialog = (AlertDialog) value;
                EditText finishedPin = (EditText) data;
                // The dialog is touched only when the manager is open, the generation is current
                // and the dialog is showing; otherwise the result is dropped. Re-enabling the
                // positive button lets the user retry after the failed save.
                if (!owner.closed && gen == owner.generation && finishedDialog.isShowing()) {
                    finishedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    finishedPin.setError(StringResources.localize(owner.activity, "PIN保存失败，请重试"));
                }
                return;
        }
    }

    /**
     * Variant that takes an AutoCloseable owner and Serializable payloads; the meaning of each
     * field still follows kind.
     */
    public BackgroundTask(AutoCloseable owner, Serializable value, Serializable data, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.data = data;
        this.index = index;
    }

    /**
     * General constructor; its argument order is index, value, data, while the Serializable
     * variant takes value, data, index.
     */
    public BackgroundTask(Object owner, int index, Object value, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
        this.value = value;
        this.data = data;
    }
}
