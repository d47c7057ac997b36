package com.callanex.streamlab;

import android.os.Build;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RendererCapabilities;

public final class EditorHolder {
    public final MainActivity activity;

    public EditorHolder(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns create(4, …) for the listed formats, create(1, …) for other images and create(0, …) for
     * non-images. HEIF and HEIC need API 26, and AVIF needs API 34.
     */
    public static int imageSupportFlags(Format format) {
        if (format.sampleMimeType == null || !MimeTypes.isImage(format.sampleMimeType)) {
            return RendererCapabilities.create(0, 0, 0, 0);
        }
        if ("image/png".equals(format.sampleMimeType)
                || "image/bmp".equals(format.sampleMimeType)
                || "image/jpeg".equals(format.sampleMimeType)
                || "image/webp".equals(format.sampleMimeType)
                || ("image/heif".equals(format.sampleMimeType) && Build.VERSION.SDK_INT >= 26)
                || ("image/heic".equals(format.sampleMimeType) && Build.VERSION.SDK_INT >= 26)
                || ("image/avif".equals(format.sampleMimeType) && Build.VERSION.SDK_INT >= 34)) {
            return RendererCapabilities.create(4, 0, 0, 0);
        }
        return RendererCapabilities.create(1, 0, 0, 0);
    }

    public void showMessage(String message) {
        activity.showMessage(message);
    }

    /**
     * key must be non-null. Only "theme" is applied in place; any other key records in playingBeforeRecreate
     * whether the player was active, saves state and recreates the activity.
     */
    public void onSettingChanged(String key) {
        if (key.equals("theme")) {
            activity.applyTheme(key);
            return;
        }
        ExoPlayer playerRef = activity.player;
        activity.playingBeforeRecreate = playerRef != null && playerRef.isPlaying();
        activity.recreating = true;
        activity.saveState();
        activity.recreate();
    }

    // The settings rows name the page or action they start by key ("about", "playlists",
    // "decoder", "backup_export", ...); MainActivity runs it like any other command.
    public void open(String key) { activity.handleCommand(key); }

    public void select(String key) { activity.handleCommand(key); }

    public void refreshMenu() {
        MainActivity activity = this.activity;
        activity.reloadPreferences();
        activity.refreshViews();
        // The current page is reshown only while the drawer is showing; otherwise only preferences
        // and views are refreshed.
        if (activity.controller == null || activity.settingsDialog == null || !activity.settingsDialog.isShowing()) {
            return;
        }
        activity.controller.showPage(activity.controller.currentPage);
    }
}
