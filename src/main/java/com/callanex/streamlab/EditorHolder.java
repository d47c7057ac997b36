package com.callanex.streamlab;

import android.os.Build;

import media.MediaFormat2;
import media.MimeUtils;
import playback.FormatSupport;
import playback.MediaSession;
import util.DeviceInfo;

public final class EditorHolder {
    public final MainActivity activity;

    public EditorHolder(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns make(4, …) for the listed formats, make(1, …) for other images and make(0, …) for
     * non-images. HEIF and HEIC need API 26, and AVIF needs API 34.
     */
    public static int imageSupportFlags(MediaFormat2 format) {
        if (format.sampleMime == null || !MimeUtils.isImage(format.sampleMime)) {
            return FormatSupport.make(0, 0, 0, 0);
        }
        String deviceInfo = DeviceInfo.description;
        if ("image/png".equals(format.sampleMime)
                || "image/bmp".equals(format.sampleMime)
                || "image/jpeg".equals(format.sampleMime)
                || "image/webp".equals(format.sampleMime)
                || ("image/heif".equals(format.sampleMime) && Build.VERSION.SDK_INT >= 26)
                || ("image/heic".equals(format.sampleMime) && Build.VERSION.SDK_INT >= 26)
                || ("image/avif".equals(format.sampleMime) && Build.VERSION.SDK_INT >= 34)) {
            return FormatSupport.make(4, 0, 0, 0);
        }
        return FormatSupport.make(1, 0, 0, 0);
    }

    public void showMessage(String message) {
        int counter = MainActivity.counter;
        activity.showMessage(message);
    }

    /**
     * key must be non-null. Only "theme" is applied in place; any other key records in castStarted
     * whether the player was active, saves state and recreates the activity.
     */
    public void onSettingChanged(String key) {
        if (key.equals("theme")) {
            int counter = MainActivity.counter;
            activity.applyTheme(key);
            return;
        }
        MediaSession playerRef = activity.player;
        activity.castStarted = playerRef != null && playerRef.isActive();
        activity.inPipMode = true;
        activity.saveState();
        activity.recreate();
    }

    public void refreshMenu() {
        int counter = MainActivity.counter;
        MainActivity activity = this.activity;
        activity.reloadPreferences();
        activity.refreshViews();
        // The current page is reshown only while the drawer is showing; otherwise only preferences
        // and views are refreshed.
        if (activity.controller == null || activity.drawerHelper == null || !activity.drawerHelper.isShowing()) {
            return;
        }
        activity.controller.showPage(activity.controller.currentPage);
    }
}
