/*
 * Handles the cast receiver's reply to a stop request. The shared done flag lets it act only once,
 * and it cancels the pending handler runnable. It then starts playback through PlaybackLauncher
 * whether or not the stop was confirmed.
 */
package com.callanex.streamlab;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

public final class StopCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    public final boolean[] done;
    public final TaskRunnable handler;
    public final PlaybackLauncher callback;
    public final String tag;

    public StopCallback(boolean[] done, TaskRunnable handler, PlaybackLauncher callback, String tag) {
        this.done = done;
        this.handler = handler;
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public final void onResult(RemoteMediaClient.MediaChannelResult stopResult) {
        final boolean[] done = this.done;
        final TaskRunnable handler = this.handler;
        final PlaybackLauncher callback = this.callback;
        final String tag = this.tag;
        // A done flag that is already set means this stop was already settled, so the reply is
        // ignored.
        if (done[0]) return;
        done[0] = true;
        // Removing the handler runnable from the main handler keeps it from running after this
        // reply.
        CastSessionManager.mainHandler.removeCallbacks(handler);
        // A result whose status code is not positive counts as a confirmed stop.
        boolean stopped = stopResult.getStatus().getStatusCode() <= 0;
        CastSessionManager.appendLog(stopped ? "上一段媒体停止指令已确认" : "上一段媒体停止未确认");
        if (stopped) {
            // A confirmed stop clears the remembered media and requested content ids; an
            // unconfirmed one leaves them as they were.
            CastSessionManager.currentMediaId = "";
            CastSessionManager.requestedContentId = "";
        }
        callback.launch(tag, stopped);
    }
}
