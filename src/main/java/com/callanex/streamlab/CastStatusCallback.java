/*
 * Applies a Cast receiver's playback report to MainActivity, but only while the report still
 * belongs to the active cast session and the current channel. The session id and channel are
 * captured at construction, and onItemChanged compares them with castState.id and
 * currentChannel.url. On a match, a connected report pauses local playback and shows the receiver
 * status, and any other report goes to handleCastFailure with the channel and index. Mode 0 and
 * the other modes differ only in that the other modes also make the status label visible.
 */
package com.callanex.streamlab;

// Applies a Google Cast playback status report to MainActivity.
public final class CastStatusCallback implements ItemChangeListener {
	public final int mode;
	public final MainActivity activity;
	public final long sessionId;
	public final ChannelInfo channel;

	public CastStatusCallback(MainActivity activity, long sessionId, ChannelInfo channel, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.sessionId = sessionId;
		this.channel = channel;
	}

	@Override
	public void onItemChanged(int index, boolean connected) {
		switch (mode) {
			case 0: {
				// Ignore reports for an outdated cast session or another channel.
				final MainActivity outer = activity;
				final long castSessionId = sessionId;
				final ChannelInfo castChannel = channel;
				final long activeSessionId = outer.castState.id;

				// A mismatch on any of these checks means a late report from an earlier session or
				// channel cannot pause what is playing now.
				if (castSessionId != activeSessionId || outer.isDestroyed() || outer.currentChannel == null
						|| !outer.currentChannel.url.equals(castChannel.url)) return;

				if (connected) {
					outer.busy = true;
					outer.pausePlayback();
					outer.castStatusLabel.setText("Google Cast · 接收端报告播放中");
				} else {
					outer.handleCastFailure(castChannel, index);
				}
				break;
			}
			default: {
				// Ignore reports for an outdated cast session or another channel.
				final MainActivity outer1 = activity;
				final long castSessionId1 = sessionId;
				final ChannelInfo castChannel1 = channel;
				long activeSessionId1 = outer1.castState.id;

				if (castSessionId1 != activeSessionId1 || outer1.isDestroyed() || outer1.currentChannel == null
						|| !outer1.currentChannel.url.equals(castChannel1.url)) return;

				if (connected) {
					outer1.busy = true;
					outer1.pausePlayback();
					outer1.castStatusLabel.setVisibility(android.view.View.VISIBLE);
					outer1.castStatusLabel.setText("Google Cast · 接收端报告播放中");
				} else {
					outer1.handleCastFailure(castChannel1, index);
				}
				break;
			}
		}
	}
}
