/*
 * Handles the cast choice dialog. Option 2 opens the system cast settings. Any other option starts
 * Jellyfin playback of the item on the background executor, as HLS for option 0 and without HLS
 * otherwise.
 */
package com.callanex.streamlab;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.media.JellyfinClient;

public final class CastDialogClickListener implements DialogInterface.OnClickListener {
    public final JellyfinWebActivity activity;
    public final JellyfinClient target;
    public final String itemId;
    public final long startPosition;

    public CastDialogClickListener(JellyfinWebActivity host, JellyfinClient info, String itemId, long position) {
        activity = host;
        target = info;
        this.itemId = itemId;
        startPosition = position;
    }

    @Override
    public final void onClick(DialogInterface unused, int which) {
        JellyfinWebActivity host = activity;
        // Devices without a cast settings screen throw ActivityNotFoundException, and a long toast
        // is shown instead.
        if (which == 2) {
            try {
                host.startActivity(new Intent("android.settings.CAST_SETTINGS"));
            } catch (ActivityNotFoundException missing) {
                Toast.makeText(host, "系统未提供屏幕投放设置", Toast.LENGTH_LONG).show();
            }
        } else {
            boolean hls = which == 0;
            // Incrementing sessionGeneration first gives this request a new number for
            // JellyfinPlayTask, so work started by earlier clicks carries an older value.
            int generation = ++host.sessionGeneration;
            Toast.makeText(host, "正在准备 Jellyfin 媒体…", Toast.LENGTH_SHORT).show();
            host.backgroundExecutor.execute(
                            new JellyfinPlayTask(
                            host,
                            target,
                            itemId,
                            hls,
                            startPosition,
                            generation));
        }
    }
}
