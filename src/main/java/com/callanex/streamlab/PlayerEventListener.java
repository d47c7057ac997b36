/*
 * Analytics listener tied to one ExoPlayer instance that copies decoder names, dropped-frame
 * counts and log lines onto the activity. Each callback first checks that the activity's current
 * player is still this listener's player, so events from a replaced player change nothing.
 */
package com.callanex.streamlab;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class PlayerEventListener implements AnalyticsListener {
    public final ExoPlayer player;
    public final MainActivity activity;

    // First frame rendered.
    @Override
    public final void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        MainActivity activity = this.activity;
        if (activity.player == this.player) {
            activity.appendLog("首帧已输出");
            // The playback position is saved once the first frame is shown.
            activity.savePlaybackPosition();
        }
    }

    // Video decoder released.
    @Override
    public final void onVideoDecoderReleased(EventTime eventTime, String name) {
        MainActivity activity = this.activity;
        if (activity.player == this.player) {
            activity.appendLog("视频解码器释放 " + name);
        }
    }

    // Video decoder initialized.
    @Override
    public final void onVideoDecoderInitialized(EventTime eventTime, String name, long initializedTimestampMs, long initializationDurationMs) {
        MainActivity activity = this.activity;
        if (activity.player != this.player) return;
        activity.videoDecoderName = name;
        activity.appendLog("视频解码器 " + name);
    }

    // Frames dropped.
    @Override
    public final void onDroppedVideoFrames(EventTime eventTime, int count, long elapsedMs) {
        MainActivity activity = this.activity;
        if (activity.player != this.player) return;
        // The count adds up across callbacks; nothing here resets it.
        activity.droppedFrames += count;
        activity.appendLog("丢帧 +" + count);
    }

    // Audio decoder initialized.
    @Override
    public final void onAudioDecoderInitialized(EventTime eventTime, String name, long initializedTimestampMs, long initializationDurationMs) {
        MainActivity activity = this.activity;
        if (activity.player != this.player) return;
        activity.audioDecoderName = name;
        activity.appendLog("音频解码器 " + name);
    }

    // Video decoder error.
    @Override
    public final void onVideoCodecError(EventTime eventTime, Exception error) {
        MainActivity activity = this.activity;
        if (activity.player == this.player) {
            // Only the exception's simple class name is logged, not its message.
            activity.appendLog("视频解码器异常 ".concat(error.getClass().getSimpleName()));
        }
    }

    public PlayerEventListener(MainActivity activity, ExoPlayer player) {
        super();
        this.activity = activity;
        this.player = player;
    }
}
