package com.callanex.streamlab;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Forwards decoder and frame events to the activity log. Events from a player the activity has
 * since replaced are ignored.
 */
public final class PlayerEventListener implements y0.b_2 {
    public final ExoPlayer player;
    public final MainActivity activity;

    // First frame rendered.
    @Override
    public final void c() {
        MainActivity activity = this.activity;
        // Identity check: a replaced player's late callbacks must not touch the current player's
        // state.
        if (activity.player == this.player) {
            activity.appendLog("首帧已输出");
            // The position is saved on the first rendered frame, so only a stream that actually
            // played gets stored.
            activity.savePlaybackPosition();
        }
    }

    // Video decoder released.
    @Override
    public final void e(String name) {
        MainActivity activity = this.activity;
        if (activity.player == this.player) {
            activity.appendLog("视频解码器释放 " + name);
        }
    }

    // Video decoder initialized.
    @Override
    public final void f(String name) {
        MainActivity activity = this.activity;
        if (activity.player != this.player) return;
        activity.lastStateText = name;
        activity.appendLog("视频解码器 " + name);
    }

    // Frames dropped.
    @Override
    public final void g(int count) {
        MainActivity activity = this.activity;
        if (activity.player != this.player) return;
        // Drops add up over successive calls rather than replacing the count.
        activity.droppedFrames += count;
        activity.appendLog("丢帧 +" + count);
    }

    // Audio decoder initialized.
    @Override
    public final void k(String name) {
        MainActivity activity = this.activity;
        if (activity.player != this.player) return;
        activity.audioDecoderName = name;
        activity.appendLog("音频解码器 " + name);
    }

    // Video decoder error.
    @Override
    public final void l(Exception error) {
        MainActivity activity = this.activity;
        if (activity.player == this.player) {
            activity.appendLog("视频解码器异常 ".concat(error.getClass().getSimpleName()));
        }
    }

    public PlayerEventListener(MainActivity activity, x0.a0_2 player) {
        super();
        this.activity = activity;
        this.player = player;
    }
}
