/*
 * Turns a PlayerView's surface lifecycle callbacks into status text on the activity and a log
 * line.
 */
package com.callanex.streamlab;

import android.view.SurfaceHolder;

import androidx.media3.ui.PlayerView;

public final class SurfaceStateCallback implements SurfaceHolder.Callback {

    public final MainActivity activity;

    public final PlayerView view;

    public SurfaceStateCallback(MainActivity activity, PlayerView view) {
        this.activity = activity;
        this.view = view;
    }

    public final void report(String status) {
        // Ignores callbacks from a PlayerView the activity no longer uses, so they cannot
        // overwrite the current view's status.
        if (activity.playerView != view) {
            return;
        }
        activity.noSurfaceText = status;
        activity.appendLog("视频输出 " + status);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        report("Surface已创建");
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        report("Surface尺寸 " + width + "×" + height);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        report("Surface已销毁");
    }
}
