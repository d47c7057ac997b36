/*
 * Reports a cast failure on a JellyfinWebActivity, with kind choosing the message for a media
 * preparation, DLNA search or TV playback confirmation failure.
 */
package com.callanex.streamlab;

public final class ErrorTask implements Runnable {
    public final int kind;
    public final JellyfinWebActivity activity;
    public final int requestId;
    public final Exception error;

    public ErrorTask(JellyfinWebActivity activity, int requestId, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            // Each case does nothing once the activity is finishing or when requestId no longer
            // equals sessionGeneration, so errors from an older cast attempt are discarded.
            case 0: if (!activity.isFinishing() && requestId == activity.sessionGeneration) activity.showCastMessage("媒体准备失败：" + error.getMessage()); break;
            // Every kind except 0 also stops the local relay server first; kinds above 1 append
            // CastController.statusText.
            case 1: if (!activity.isFinishing() && requestId == activity.sessionGeneration) { LocalRelayServer.stop(activity); activity.showCastMessage("DLNA 搜索失败：" + error.getMessage()); } break;
            default: if (!activity.isFinishing() && requestId == activity.sessionGeneration) { LocalRelayServer.stop(activity); activity.showCastMessage("电视未确认播放：" + error.getMessage() + "\n\n" + CastController.statusText); } break;
        }
    }
}
