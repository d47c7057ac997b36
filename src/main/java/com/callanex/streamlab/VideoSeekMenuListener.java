/*
 * Seeks the first video element on the page by a fixed number of seconds when the menu item is
 * clicked, through a script run in the WebView. The script's result, 'ok', 'no-video' or
 * 'not-seekable', goes to JellyfinScriptCallback.
 */
package com.callanex.streamlab;

import android.view.MenuItem;

// Seeks the page's video by {@code seconds} when the menu item is clicked.
public final class VideoSeekMenuListener implements MenuItem.OnMenuItemClickListener {
	public final JellyfinWebActivity activity;
	public final int seconds;

	public VideoSeekMenuListener(JellyfinWebActivity activity, int seconds) {
		this.activity = activity;
		this.seconds = seconds;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		JellyfinWebActivity activity2 = activity;
		if (activity2.webView == null) return true;

		String script =
				"(function(){var v=document.querySelector('video');"+
						"if(!v)return 'no-video';"+
						"if(!isFinite(v.duration)||v.duration<=0)return 'not-seekable';"+
						"v.currentTime=Math.min(v.duration,Math.max(0,v.currentTime+"+ seconds +"));"+
						"return 'ok';"+
						"})()";

		activity2.webView.evaluateJavascript(script,new JellyfinScriptCallback(activity2,2));
		return true;
	}
}
