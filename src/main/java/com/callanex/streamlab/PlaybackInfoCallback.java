/*
 * Decodes a JSON result for the current playback and either starts casting it or offers cast
 * targets. Results from a superseded session are ignored. A result that reports an error or lacks
 * a usable item id, token or user id ends with a message instead. Otherwise it builds a
 * JellyfinClient and either queues a JellyfinPlayTask on the activity's background executor or
 * shows a dialog of three targets.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.media.JellyfinClient;

public final class PlaybackInfoCallback implements ValueCallback<String> {
    public final JellyfinWebActivity activity; public final int requestId; public final boolean cast;
    public PlaybackInfoCallback(JellyfinWebActivity activity, int requestId, boolean cast) { this.activity = activity; this.requestId = requestId; this.cast = cast; }
    @Override public final void onReceiveValue(String raw) {
        JellyfinWebActivity webActivity=activity; int id=requestId; boolean cast=this.cast;
        // Only the callback whose requestId still equals sessionGeneration proceeds, so late
        // results from older requests are dropped.
        if(webActivity.isFinishing()||id!=webActivity.sessionGeneration)return;
        // The raw value is a JSON-encoded string literal; wrapping it in brackets lets JSONArray
        // unescape it before it is parsed as an object.
        try { String text=new JSONArray("["+raw+"]").getString(0); JSONObject result=new JSONObject(text);
            String error=result.optString("error"); if(!error.isEmpty()){webActivity.showCastMessage(error);return;}
            String itemId=VideoIdParser.resolveId(result.optString("itemId"),result.optBoolean("hasVideo"),webActivity.currentItemId,webActivity.positionMs,SystemClock.elapsedRealtime());
            String token=result.optString("token");
            // The id must be 32 to 36 hex digits or hyphens, which accepts both a 32-character
            // undashed id and a 36-character dashed one.
            String userId=result.optString("userId"); if(!itemId.matches("[0-9a-fA-F-]{32,36}")||token.isEmpty()||userId.isEmpty()){webActivity.showCastMessage("无法识别当前影片；请先播放具体剧集或电影，再点投屏。若仍失败，请发送这条提示和所播影片名称。");return;}
            // The device id is created once and written with commit, so every later client reuses
            // the same id.
            String server=webActivity.serverBase; SharedPreferences prefs=webActivity.getApplicationContext().getSharedPreferences("jellyfin",Context.MODE_PRIVATE); String deviceId=prefs.getString("device_id","");if(deviceId.isEmpty()){deviceId=UUID.randomUUID().toString();prefs.edit().putString("device_id",deviceId).commit();}
            JellyfinClient client=new JellyfinClient(server,deviceId,token,userId);
            // Incrementing sessionGeneration makes any still-pending callback stale, and a
            // negative position is clamped to 0.
            if(cast){long start=Math.max(0,result.optLong("positionMs"));int loadId=++webActivity.sessionGeneration;Toast.makeText(webActivity,"正在准备 Jellyfin 媒体…",Toast.LENGTH_SHORT).show();webActivity.backgroundExecutor.execute(new JellyfinPlayTask(webActivity,client,itemId,false,start,loadId));}
            else {long start=Math.max(0,result.optLong("positionMs")); DialogBuilder builder=new DialogBuilder(webActivity); builder.setDialogTitle("投屏当前影片"); builder.setItems(new String[]{"Google Cast / Chromecast / Shield TV", "DLNA 电视 / 播放器", "系统屏幕投放"}, new CastDialogClickListener(webActivity,client,itemId,start)).setNegativeButton("取消",null).show();}
        } catch(Exception e) { webActivity.showCastMessage("无法识别当前影片，请打开电影或具体剧集后重试。"); }
    }
}
