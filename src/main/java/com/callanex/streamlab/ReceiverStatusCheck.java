/*
 * Runs cast playback checks on a CastSessionController, selected by kind. Kind 0 is a
 * playback-confirmation timeout that extends itself once, by 60 seconds, while the receiver is
 * still loading the same media. Any other kind clears retryScheduled and reports an error, unless
 * playback started or an error was already raised.
 */
package com.callanex.streamlab;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class ReceiverStatusCheck implements Runnable {
    public final int kind;
    public final CastSessionController owner;

    public ReceiverStatusCheck(CastSessionController controller, int kind) {
        this.kind = kind;
        this.owner = controller;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CastSessionController controller = this.owner;
                RemoteMediaClient client = controller.remoteMediaClient;
                // Does nothing once the receiver reports playing, an error was raised, or the
                // controller was released.
                if (controller.receiverPlaying || controller.errored || controller.released) return;
                MediaStatus status = client.getMediaStatus();
                // 接收端仍在加载或缓冲时，只延长一次等待
                if (!controller.positionPending && status != null) {
                    MediaStatus latestStatus = client.getMediaStatus();
                    MediaInfo mediaInfo = latestStatus == null ? null : latestStatus.getMediaInfo();
                    // The content ID comes from a second status read, while the player state comes
                    // from the first. Only a content ID equal to mediaUrl plus a buffering or
                    // loading state extends the wait.
                    if (mediaInfo != null && controller.mediaUrl.equals(mediaInfo.getContentId()) && (status.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING || status.getPlayerState() == MediaStatus.PLAYER_STATE_LOADING)) {
                        controller.positionPending = true;
                        controller.receiverStatus = "state=" + status.getPlayerState() + " / idleReason=" + status.getIdleReason();
                        controller.updateStatus("接收端正在加载或缓冲，最多再等待60秒");
                        CastSessionManager.appendLog("接收端仍在缓冲，延长播放确认等待");
                        CastSessionManager.mainHandler.postDelayed(controller.timeoutRunnable, 60000L);
                        return;
                    }
                }
                // Reached when the extension was already used, or when the receiver is not loading
                // this media. positionPending selects the message sent with code -2.
                controller.onLoadError(-2,
                        controller.positionPending
                                ? "接收端缓冲超过90秒，仍未报告播放"
                                : "接收端30秒内未报告播放");
                return;
            }
            default: {
                CastSessionController controller = this.owner;
                controller.retryScheduled = false;
                if (!(controller.receiverPlaying || controller.errored))
                    controller.onLoadError(-5, "接收端无法播放媒体");
                return;
            }
        }
    }
}
