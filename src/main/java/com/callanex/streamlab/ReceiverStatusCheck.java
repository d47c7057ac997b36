package com.callanex.streamlab;

import com.google.android.gms.cast.MediaInfo;

/**
 * kind 0 is the playback-confirmation timeout; every other kind runs the receiver-error check.
 */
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
                i4.h_2 client = controller.mediaClient;
                // A late timer does nothing once playback is confirmed, finished or stopped.
                if (controller.playbackConfirmed || controller.finished || controller.stopped) return;
                g4.q_2 status = client.c();
                // 接收端仍在加载或缓冲时，只延长一次等待
                if (!controller.bufferExtended && status != null) {
                    g4.q_2 _status = client.c();
                    MediaInfo _mediaInfo = _status == null ? null : _status.f;
                    if (_mediaInfo != null && controller.contentId.equals(_mediaInfo.c()) && (status.j == 4 || status.j == 5)) {
                        controller.bufferExtended = true;
                        controller.receiverState = "state=" + status.j + " / idleReason=" + status.k;
                        controller.updateStatus("接收端正在加载或缓冲，最多再等待60秒");
                        CastDiagnostics.log("接收端仍在缓冲，延长播放确认等待");
                        CastDiagnostics.handler.postDelayed(controller.timeoutCheck, 60000L);
                        return;
                    }
                }
                controller.fail(-2,
                        controller.bufferExtended
                                ? "接收端缓冲超过90秒，仍未报告播放"
                                : "接收端30秒内未报告播放");
                return;
            }
            default: {
                CastSessionController controller = this.owner;
                // The pending flag is cleared even when fail is skipped.
                controller.errorCheckPending = false;
                if (!(controller.playbackConfirmed || controller.finished))
                    controller.fail(-5, "接收端无法播放媒体");
                return;
            }
        }
    }
}
