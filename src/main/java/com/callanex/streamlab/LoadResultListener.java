/*
 * Receives the answer to a Cast media load request and turns it into controller state. Stale
 * results are dropped, and results that leave the session errored only update the status. Accepted
 * loads adjust the repeat flags and start a playback check, while rejected ones raise a load
 * error.
 */
package com.callanex.streamlab;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

public final class LoadResultListener implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    public final CastSessionController controller;
    public final int generation;

    public LoadResultListener(CastSessionController controller, int generation) {
        this.controller = controller;
        this.generation = generation;
    }

    @Override
    public final void onResult(RemoteMediaClient.MediaChannelResult status) {
        CastSessionController controller = this.controller;
        // Ignores a result from an earlier session generation or one that arrives after release.
        if (controller.released || generation != controller.sessionCount) {
            return;
        }
        controller.errorDetails.requestStatus = status.getStatus().getStatusCode();
        MediaError error = status.getMediaError();
        controller.applyMediaError(error);
        // applyMediaError may have marked the session errored; in that case only the status line
        // changes.
        if (controller.errored) {
            controller.updateStatus("加载结果补充");
            return;
        }
        // Accepted means a non-positive status code and no MediaError.
        if (status.getStatus().getStatusCode() <= 0 && error == null) {
            PlaybackFlags flags = controller.receiverState;
            if (flags.repeatMode != 3) {
                flags.repeatEnabled = true;
                if (flags.shuffleEnabled) {
                    flags.repeatMode = 2;
                }
            }
            controller.updateStatus("加载请求已受理，等待接收端播放");
            controller.checkPlaybackState(false);
        } else {
            controller.onLoadError(-6, "接收端拒绝媒体加载");
        }
    }
}
