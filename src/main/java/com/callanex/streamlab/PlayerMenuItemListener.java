/*
 * Handles menu items on JellyfinWebActivity by kind. Kinds 0 and 6 both read episode info through
 * ActionConsumer. Kind 1 and the default both probe the page's video element and pass the JSON
 * result to JellyfinScriptCallback. The remaining kinds start casting, stop casting, open the
 * system cast settings, or show the server dialog. Every path returns true, so the click always
 * counts as handled.
 */
package com.callanex.streamlab;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

final public class PlayerMenuItemListener implements android.view.MenuItem.OnMenuItemClickListener {
  @Override public final boolean onMenuItemClick(MenuItem item) {
    switch (kind) {
      case 0: {
        {
          activity.readEpisodeInfo(new ActionConsumer(
            activity, 0));
        }
        
        return true;
      }
      case 1: {
        {
          WebView webView = activity.webView;
          // With no WebView yet, the item is still consumed but nothing runs.
          if (webView == null) return true;
          // The script takes the first video element. It finds the buffered range that contains
          // currentTime and reports the seconds left in that range as bufferedAhead; for example,
          // time 10 in a range 5 to 25 gives 20. Frame counts are -1 when getVideoPlaybackQuality
          // is missing. srcType is the text before the first colon of the source. A missing
          // element or any script error returns {video:false}.
          String js = "(function(){try{var v=document.querySelector('video');if(!v)return JSON.stringify({video:false});"
              + "var ahead=0;for(var i=0;i<v.buffered.length;i++){if(v.currentTime>=v.buffered.start(i)&&v.currentTime<=v.buffered.end(i)){"
              + "ahead=v.buffered.end(i)-v.currentTime;break;}}"
              + "var q=v.getVideoPlaybackQuality?v.getVideoPlaybackQuality():null;"
              + "return JSON.stringify({video:true,paused:v.paused,ready:v.readyState,network:v.networkState,"
              + "time:v.currentTime,duration:v.duration,bufferedAhead:ahead,"
              + "frames:q?q.totalVideoFrames:-1,dropped:q?q.droppedVideoFrames:-1,"
              + "srcType:(v.currentSrc||v.src||'').split(':')[0]});}catch(e){return JSON.stringify({video:false});}})()";
          webView.evaluateJavascript(js, new JellyfinScriptCallback(
            activity, 0));
        }
        
        return true;
      }
      case 2: {
        {
          activity.startCast(false);
        }
        
        return true;
      }
      case 3: {
        {
          activity.stopCasting();
        }
        
        return true;
      }
      case 4: {
        {
          // Some systems have no activity for this intent, so a toast replaces the crash.
          try {
            Intent settings = new Intent("android.settings.CAST_SETTINGS");
            activity.startActivity(settings);
          } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "系统未提供屏幕投放设置",
              Toast.LENGTH_LONG).show();
          }
        }
        
        return true;
      }
      case 5: {
        {
          activity.showServerDialog();
        }
        
        return true;
      }
      case 6: {
        {
          activity.readEpisodeInfo(new ActionConsumer(
            activity, 0));
        }
        
        return true;
      }
      default: {
        
        {
          WebView webView = activity.webView;
          if (webView == null) return true;
          // This is the same probe script as kind 1, with the same callback.
          String js = "(function(){try{var v=document.querySelector('video');if(!v)return JSON.stringify({video:false});"
              + "var ahead=0;for(var i=0;i<v.buffered.length;i++){if(v.currentTime>=v.buffered.start(i)&&v.currentTime<=v.buffered.end(i)){"
              + "ahead=v.buffered.end(i)-v.currentTime;break;}}"
              + "var q=v.getVideoPlaybackQuality?v.getVideoPlaybackQuality():null;"
              + "return JSON.stringify({video:true,paused:v.paused,ready:v.readyState,network:v.networkState,"
              + "time:v.currentTime,duration:v.duration,bufferedAhead:ahead,"
              + "frames:q?q.totalVideoFrames:-1,dropped:q?q.droppedVideoFrames:-1,"
              + "srcType:(v.currentSrc||v.src||'').split(':')[0]});}catch(e){return JSON.stringify({video:false});}})()";
          webView.evaluateJavascript(js, new JellyfinScriptCallback(
            activity, 0));
        }
        
        return true;
      }
    }
  }

  private final JellyfinWebActivity activity;
  private final int kind;
  public PlayerMenuItemListener(JellyfinWebActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }
}
