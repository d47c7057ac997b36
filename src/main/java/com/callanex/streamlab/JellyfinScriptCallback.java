package com.callanex.streamlab;

import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JellyfinScriptCallback implements ValueCallback {
    public final int kind;
    public final JellyfinWebActivity webActivity;

    public JellyfinScriptCallback(JellyfinWebActivity webActivity, int kind) {
        this.kind = kind;
        this.webActivity = webActivity;
    }

    @Override
    public final void onReceiveValue(Object result) {
        switch (kind) {
            case 0: {
                JellyfinWebActivity activity = webActivity;
                String scriptResult = (String) result;
                if (activity.isFinishing()) return;
                try {
                    // The script result arrives JSON-encoded, so a returned string comes quoted.
                    // Wrapping it in [ ] and calling getString(0) unquotes it, e.g.
                    // "{\"video\":true}" becomes {"video":true}.
                    JSONObject data = new JSONObject(new JSONArray("[" + scriptResult + "]").getString(0));
                    StringBuilder report = new StringBuilder().append("StreamLab 1.0.116 · Jellyfin 网页播放\n服务器请求：").append(activity.currentEpisodeLabel).append("\n影片请求已识别：").append(!activity.currentItemId.isEmpty()).append("\n");
                    if (data.optBoolean("video")) {
                        report.append("播放：").append(data.optBoolean("paused") ? "暂停" : "播放中").append("；就绪状态=").append(data.optInt("ready")).append("；网络状态=").append(data.optInt("network")).append("\n").append("进度=").append((int) data.optDouble("time")).append("秒；时长=").append((int) data.optDouble("duration")).append("秒；前方缓冲=").append(String.format(Locale.ROOT, "%.1f", data.optDouble("bufferedAhead"))).append("秒\n").append("视频帧=").append(data.optLong("frames", -1)).append("；丢帧=").append(data.optLong("dropped", -1)).append("；播放地址类型=").append(data.optString("srcType"));
                    } else {
                        report.append("当前页面未找到 HTML 视频元素");
                    }
                    String message = report.toString();
                    DialogBuilder dialog = new DialogBuilder(activity);
                    dialog.setTitle("Jellyfin 播放诊断");
                    dialog.setMessage(message).setPositiveButton("复制诊断", new DialogClickHandler(activity, 2, message)).setNegativeButton("关闭", null).show();
                } catch (Exception ignored) {
                    // Any parse failure ends in a short toast instead of the dialog.
                    Toast.makeText(activity, "无法读取播放诊断", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1: {
                JellyfinWebActivity activity = webActivity;
                String selectionResult = (String) result;
                // Results that arrive after polling stopped, or while finishing, are dropped.
                if (!activity.polling || activity.isFinishing()) return;
                try {
                    JSONObject data = new JSONObject(new JSONArray("[" + selectionResult + "]").getString(0));
                    boolean playing = data.optBoolean("playing");
                    // The unlock button shows only in the custom fullscreen view while not
                    // casting, and only when playing or screen-locked.
                    if (activity.unlockButton != null) activity.unlockButton.setVisibility(activity.customView != null && !activity.casting && (playing || activity.screenLocked) ? View.VISIBLE : View.GONE);
                    String itemId = VideoIdParser.resolveId(data.optString("id"), data.optBoolean("playing"), activity.currentItemId, activity.positionMs, SystemClock.elapsedRealtime());
                    // Only ids of 32 to 36 lowercase hex digits or hyphens go on; anything else,
                    // including an empty id, stops here.
                    if (!itemId.matches("[0-9a-f-]{32,36}")) return;
                    // A new id resets the per-series fields and bumps stateVersion before playback
                    // info is requested with that version.
                    if (!itemId.equals(activity.playingItemId)) {
                        activity.playingItemId = itemId;
                        activity.playingSeriesId = "";
                        activity.introSeconds = 0;
                        activity.outroSeconds = 0;
                        activity.restored = false;
                        activity.startupDone = false;
                        activity.seekTarget = -1.0;
                        int currentVersion = ++activity.stateVersion;
                        activity.readEpisodeInfo(new JellyfinTokenConsumer(activity, currentVersion, itemId));
                    }
                    double time = data.optDouble("time", -1.0);
                    double duration = data.optDouble("duration", -1.0);
                    if (!data.optBoolean("playing") || !Double.isFinite(time) || time < 0.0) return;
                    // A jump from within 3 s of the end back under 2 s is taken as a new episode
                    // and re-arms both seeks, e.g. duration 1500, previous time 1498.5, now 0.4.
                    if (Double.isFinite(duration) && duration > 0.0 && activity.seekTarget > duration - 3.0 && time < 2.0) {
                        activity.restored = false;
                        activity.startupDone = false;
                    }
                    activity.seekTarget = time;
                    if (activity.playingSeriesId.isEmpty()) return;
                    // introSeconds serves as a start position in seconds. restored is set either
                    // way, so this seek happens at most once per item.
                    if (activity.introSeconds > 0 && !activity.restored) {
                        double target = activity.introSeconds;
                        if (time < target) {
                            activity.restored = true;
                            activity.seekTo(target);
                        } else {
                            activity.restored = true;
                        }
                    } else if (activity.outroSeconds > 0 && !activity.startupDone && Double.isFinite(duration) && duration > activity.outroSeconds + 10 && time >= duration - activity.outroSeconds && time < duration - 1.0) {
                        activity.startupDone = true;
                        activity.seekTo(duration - 0.3);
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                JellyfinWebActivity activity = webActivity;
                String seekResult = (String) result;
                if (activity.isFinishing()) return;
                String message;
                // The seek script replies with a JSON string; any reply other than these two shows
                // nothing.
                if ("\"no-video\"".equals(seekResult)) {
                    message = "请先播放 Jellyfin 影片";
                } else if ("\"not-seekable\"".equals(seekResult)) {
                    message = "当前影片暂不支持快进";
                } else {
                    return;
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
