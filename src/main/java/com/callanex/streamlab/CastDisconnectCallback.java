/*
 * Handles the result of stopping a previous cast session; when the stop succeeded and the same
 * channel is still selected, it goes on with the new cast.
 */
package com.callanex.streamlab;

import java.util.function.Consumer;

public final class CastDisconnectCallback implements Consumer {
    public final MainActivity activity;
    public final long sessionId;
    public final Runnable onContinue;
    public final String channelId;

    public CastDisconnectCallback(MainActivity activity, long sessionId, String channelId, Runnable onContinue) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.channelId = channelId;
        this.onContinue = onContinue;
    }

    @Override public void accept(Object value) {
        Boolean ok = (Boolean) value;
        MainActivity activity = this.activity;
        // Stale callbacks are ignored: the stored session id must still equal the activity's
        // lastActionTime, and the activity must be neither destroyed nor finishing.
        if (sessionId != activity.lastActionTime || activity.isDestroyed() || activity.isFinishing()) return;
        activity.castInProgress = false;
        activity.updateCastButtons();
        if (!ok) {
            activity.showError("上一段Cast连接退出未确认，请重试");
            return;
        }
        activity.dlnaUrl = "";
        activity.castUrl = "";
        ChannelInfo current = activity.currentChannel;
        // If the user switched channels in the meantime, the cast URLs are already cleared but
        // onContinue is not run.
        if (current == null || !current.url.equals(channelId)) {
            return;
        }
        activity.appendLog("上一段投屏已停止并退出，允许投放新频道");
        activity.castActive = true;
        onContinue.run();
    }
}
