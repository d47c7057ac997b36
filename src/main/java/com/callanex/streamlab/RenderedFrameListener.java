package com.callanex.streamlab;

import android.media.MediaFormat;
import android.os.SystemClock;

public final class RenderedFrameListener implements s1.y_2 {
    public final MainActivity activity;
    public final long sessionId;

    public RenderedFrameListener(MainActivity activity, long sessionId) {
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    public final void s(long nowUs, long renderNs, q0.q_2 holder, MediaFormat format) {
        MainActivity activity = this.activity;
        // Frames whose session id does not match `lastPositionMs` are ignored.
        if (sessionId != activity.lastPositionMs) return;
        // Stores the elapsedRealtime of the last rendered frame, a clock unaffected by wall-time
        // changes.
        activity.bufferedMs = SystemClock.elapsedRealtime();
        activity.scheduledFrames++;
    }
}
