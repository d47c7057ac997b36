/*
 * Prepares a media-server item for casting, in two passes of the same Runnable. Kind 0 fetches the
 * item and accepts only movie, episode or video types. It then works out a playback source and a
 * static stream URL, starts a local relay, and checks that the relayed stream answers. After that
 * it posts a kind 1 copy to the UI thread, or an ErrorTask on any failure. Kind 1 hands the
 * relayed URL to a DLNA search or to the cast picker, and gen compared with
 * activity.sessionGeneration drops work from a superseded session.
 */
package com.callanex.streamlab;

import android.content.Intent;
import android.widget.Toast;

import app.media.JellyfinClient;
import playback.MediaSourceInfo;

import org.json.JSONObject;

public final class JellyfinPlayTask implements Runnable {
    public final JellyfinWebActivity activity;
    public final int gen;
    public final boolean hls;
    public final Object payload;
    public final String extra;
    public final long seekMs;
    public final int kind;

    /**
     * UI-thread pass: payload is the running relay and extra is the display title.
     */
    public JellyfinPlayTask(JellyfinWebActivity activity, int gen, boolean hls, LocalRelayServer relay, String channelInfo, long resumeMs) {
        this.kind = 1;
        this.activity = activity;
        this.gen = gen;
        this.hls = hls;
        this.payload = relay;
        this.extra = channelInfo;
        this.seekMs = resumeMs;
    }

    /**
     * Fetch pass: payload is the authenticated client and extra is the item id.
     */
    public JellyfinPlayTask(JellyfinWebActivity activity, JellyfinClient auth, String extra, boolean hls, long seekMs, int gen) {
        this.kind = 0;
        this.activity = activity;
        this.payload = auth;
        this.extra = extra;
        this.hls = hls;
        this.seekMs = seekMs;
        this.gen = gen;
    }


    @Override
    public final void run() {
        if (kind == 1) {
            LocalRelayServer relay = (LocalRelayServer) payload;
            String relayBase = relay.streamUrlPrefix;
            JellyfinWebActivity activity = this.activity;
            // Goes on only while the activity is alive and no newer session has begun. Otherwise
            // the relay started by the fetch pass is stopped rather than left running.
            if (!activity.isFinishing() && gen == activity.sessionGeneration) {
                // Without HLS, a toast is shown and the direct MP4 URL goes to a BackgroundTask on
                // the executor instead of the picker.
                if (!hls) {
                    String directUrl = relayBase + "direct.mp4";
                    Toast.makeText(activity, "正在搜索 DLNA 电视…", Toast.LENGTH_SHORT).show();
                    activity.backgroundExecutor.execute(new BackgroundTask(activity, gen, directUrl, extra, 4));
                    return;
                }
                String playUrl = relayBase + "play.m3u8";
                Intent castIntent = new Intent(activity, CastPickerActivity.class).putExtra("vod", true).putExtra("url", playUrl).putExtra("name", extra).putExtra("positionMs", seekMs);
                // castPending is set before the picker starts; its result returns under request
                // code 63.
                activity.castPending = true;
                activity.startActivityForResult(castIntent, 63);
                return;
            }
            LocalRelayServer.stop(activity);
            return;
        } else {
            JellyfinClient auth = (JellyfinClient) payload;
            JellyfinWebActivity activity = this.activity;
            int gen = this.gen;
            Exception error;
            try {
                JSONObject item = auth.fetchItem(extra);
                String type = item.optString("Type");
                if (!"Movie".equals(type) && !"Episode".equals(type) && !"Video".equals(type)) {
                    throw new IllegalArgumentException("请打开电影或具体剧集再投屏");
                }
                String title = item.optString("Name", "Jellyfin 影片");
                // HLS selects mode 2, and otherwise 0; the same mode goes to both the playback URL
                // and the source info.
                MediaSourceInfo source = MediaSourceInfo.create(auth, extra, auth.buildPlaybackUrl(extra, seekMs, hls ? 2 : 0), hls ? 2 : 0);
                String mediaSourceId = source.mediaSourceId;
                // MediaSourceId is appended only when the source has one; an empty id gives the
                // bare static URL.
                String staticUrl = auth.resolveUrl("/Videos/" + JellyfinClient.urlEncode(extra) + "/stream?static=true"
                        + (mediaSourceId.isEmpty() ? "" : "&MediaSourceId=" + JellyfinClient.urlEncode(mediaSourceId)));
                // Checked after the network calls and before the relay starts, so a changed
                // session starts no relay and reports no error.
                if (gen != activity.sessionGeneration) {
                    return;
                }
                // HLS relays the source path; the direct case passes an empty path and uses the
                // static URL.
                LocalRelayServer relay = LocalRelayServer.start(activity, auth, hls ? source.path : "", staticUrl);
                String relayBase = relay.streamUrlPrefix;
                try {
                    JellyfinWebActivity.verifyStream(hls ? relayBase + "play.m3u8" : relayBase + "direct.mp4", hls);
                } catch (Exception e) {
                    // Shut the relay down again before reporting the failure.
                    LocalRelayServer.stop(activity);
                    throw e;
                }
                // On success the task re-enters this class on the UI thread, carrying the title in
                // place of the item id.
                activity.runOnUiThread(new JellyfinPlayTask(activity, gen, hls, relay, title, seekMs));
                return;
            } catch (Exception e) {
                error = e;
            }
            // Any exception, including the type check and a failed verification, is reported
            // through ErrorTask with the same generation.
            activity.runOnUiThread(new ErrorTask(activity, gen, error, 0));
        }
    }
}
