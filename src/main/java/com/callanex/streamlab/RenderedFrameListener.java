/*
 * Tracks rendered video frames for the main activity. Each frame from the matching session stores
 * the current elapsed-realtime clock and increments the scheduled frame count.
 */
package com.callanex.streamlab;

import android.media.MediaFormat;
import android.os.SystemClock;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

public final class RenderedFrameListener implements VideoFrameMetadataListener {
    public final MainActivity activity;
    public final long sessionId;

    public RenderedFrameListener(MainActivity activity, long sessionId) {
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    public final void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
        MainActivity activity = this.activity;
        // Frames whose session id does not match `renderSessionId` are ignored.
        if (sessionId != activity.renderSessionId) return;
        // elapsedRealtime is monotonic, so frame gaps ignore wall-clock changes.
        activity.lastFrameTime = SystemClock.elapsedRealtime();
        activity.scheduledFrames++;
    }
}
