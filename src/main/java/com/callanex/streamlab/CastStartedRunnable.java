/*
 * Runs when a DLNA receiver reports playback and switches MainActivity into its casting state. The
 * report applies only while the activity is alive and its generation still equals the one captured
 * at creation. The current channel's URL must also match the cast item; otherwise the report is
 * stale and ignored.
 */
package com.callanex.streamlab;

public final class CastStartedRunnable implements Runnable {
    public final MainActivity activity;
    public final long generation;
    public final ChannelInfo item;
    public final DlnaDevice report;

    public CastStartedRunnable(MainActivity activity, long generation, ChannelInfo item, DlnaDevice report) {
        this.activity = activity;
        this.generation = generation;
        this.item = item;
        this.report = report;
    }

    @Override
    public final void run() {
        if (!activity.isDestroyed() && generation == activity.generation) {
            if (activity.currentChannel == null || !activity.currentChannel.url.equals(item.url)) return;
            activity.connectingDlna = null;
            activity.dlnaDevice = report;
            activity.dlnaUrl = item.url;
            activity.dlnaPaused = false;
            activity.pendingStart = false;
            // Local playback is stopped and kept from auto-resuming while the receiver plays.
            if (activity.player != null) {
                activity.player.stop();
                activity.player.setPlayWhenReady(false);
            }
            activity.bitrateLabel.setText(activity.channelLabel(item));
            activity.channelNameText.setText(StringResources.localize(activity, "正在投屏 · ") + activity.channelLabel(item));
            activity.castStatusLabel.setText("DLNA · 接收端报告播放中 · " + report.name);
            activity.updateCastButtons();
        }
    }
}
