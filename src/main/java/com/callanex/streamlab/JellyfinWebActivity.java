/*
 * Hosts the Jellyfin web client in a full-screen WebView, with an error panel, a server button and
 * a cast button layered above it in one FrameLayout. onCreate builds the views and reads the saved
 * server base, falling back to a legacy session file. It then either opens the server dialog or
 * calls connectToServer, which loads the server's /web/index.html. Casting starts in startCast,
 * which runs a script in the page to read the stored credentials and current video and hands the
 * JSON to PlaybackInfoCallback; the cast screen reports back through onActivityResult with request
 * code 63. The lifecycle methods start and cancel the poll and resume tasks, and sessionGeneration
 * and stateVersion are bumped whenever a server, cast or activity lifetime ends.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

import lombok.SneakyThrows;
import app.media.JellyfinClient;
import storage.JellyfinSessionStore;

public final class JellyfinWebActivity extends Activity {
    public boolean labelHidden;
    /**
     * Incremented by startCast, stopCasting, connectToServer and onDestroy; startCast passes its
     * new value to PlaybackInfoCallback as the request id.
     */
    public int sessionGeneration;
    public DlnaDevice castSession;
    /**
     * Set only when request 63 returns RESULT_OK; cleared by stopCasting, or by onResume when no
     * running relay device is found.
     */
    public boolean casting;
    /**
     * Cleared whenever request 63 returns; while it is true, onPause leaves the WebView running.
     */
    public boolean castPending;
    /**
     * Set by onResume when it schedules resumeTask and cleared by onPause and onDestroy, so each
     * resume schedules resumeTask again.
     */
    public boolean polling;
    public int stateVersion;
    /**
     * Volatile so other threads can read it; connectToServer resets it to 0 for a new server.
     */
    public volatile long positionMs;
    public int introSeconds = 0, outroSeconds = 0;
    public boolean restored, startupDone;
    public FrameLayout rootLayout;
    public ActionOverlay networkWatcher;
    public boolean active;
    public WebView webView;
    public LinearLayout errorPanel; public TextView errorText; public Button serverButton; public AlertDialog serverDialog;
    public int dialogCount;
    public boolean errorRetryable;
    public View customView; public WebChromeClient.CustomViewCallback customViewCallback;
    public int savedOrientation;
    public ImageButton lockButton, unlockButton; public Button castButton; public View lockOverlay;
    /**
     * While true, dispatchKeyEvent swallows keys and onBackPressed only shows a hint.
     */
    public boolean screenLocked;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActivityTask pollTask = new ActivityTask(this, 0);
    /**
     * Empty means no server has been chosen yet; otherwise it holds the value returned by
     * JellyfinClient.normalizeServerBase and is stored under "server_base" in the "jellyfin_web"
     * preferences.
     */
    public String serverBase = "";
    public final ViewLayoutTask hideHintTask = new ViewLayoutTask(this, 0);
    /**
     * One thread, so queued jobs such as StopCommand run in order off the main thread; onDestroy
     * calls shutdownNow on it.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public final Handler resumeHandler = new Handler(Looper.getMainLooper());
    public volatile String currentItemId = ""; public volatile String currentEpisodeLabel = "无";
    public String playingItemId = "", playingSeriesId = "";
    public double seekTarget = -1;
    public final ActivityTask resumeTask = new ActivityTask(this, 1);

    /**
     * Does nothing while the activity is finishing or destroyed, or while a fullscreen video view
     * is shown. The server button is brought forward after the panel so it stays clickable above
     * the full-size panel.
     */
    public static void showErrorPanel(JellyfinWebActivity activity, String message, boolean recoverable) {
        if (activity.isFinishing() || activity.isDestroyed() || activity.customView != null) return;
        activity.errorRetryable = recoverable; activity.errorText.setText(message); activity.errorPanel.setVisibility(View.VISIBLE);
        activity.errorPanel.bringToFront(); activity.serverButton.bringToFront();
    }

    // Checks that a Jellyfin stream answers: transcoded streams must start with an HLS playlist header, direct streams must return data.
    @SneakyThrows
    public static void verifyStream(String url, boolean transcoded) {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        if (!transcoded) {
            // A direct stream is asked only for its first two bytes, which is why 206 Partial
            // Content counts as success along with 200.
            connection.setRequestProperty("Range", "bytes=0-1");
        }
        try {
            int responseCode = connection.getResponseCode();
            // Any other status ends the check with an IOException; SneakyThrows lets that checked
            // exception escape without a throws clause.
            if (responseCode != 200 && responseCode != 206) {
                throw new IOException((transcoded ? "Jellyfin \u8f6c\u7801" : "Jellyfin \u76f4\u8fde") + "\u8fd4\u56de HTTP " + responseCode);
            }
            if (transcoded) {
                try (InputStream input = connection.getInputStream()) {
                    byte[] header = new byte[7];
                    int total;
                    int read;
                    // read may return fewer bytes than requested, so the loop keeps going until 7
                    // bytes are in. Reads of 3 and then 4 reach total 7; an end of stream after 5
                    // bytes leaves total at 5 and the check fails.
                    for (total = 0; total < 7; total += read) {
                        read = input.read(header, total, 7 - total);
                        if (read < 0) {
                            break;
                        }
                    }
                    if (total < 7 || !"#EXTM3U".equals(new String(header, StandardCharsets.US_ASCII))) {
                        throw new IOException("Jellyfin \u8f6c\u7801\u6ca1\u6709\u8fd4\u56de HLS \u64ad\u653e\u5217\u8868");
                    }
                }
            } else {
                try (InputStream input = connection.getInputStream()) {
                    // A single byte of body is enough to show that the server sends media data.
                    if (input.read() < 0) {
                        throw new IOException("Jellyfin \u5f71\u7247\u6ca1\u6709\u8fd4\u56de\u5a92\u4f53\u6570\u636e");
                    }
                }
            }
        } finally {
            // Runs after success and after every thrown exception, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /**
     * The base context is wrapped before the activity resolves any resources, so every string and
     * layout uses the locale chosen by the app settings.
     */
    @Override public final void attachBaseContext(Context base) { super.attachBaseContext(AppSettingsUtils.createLocalizedContext(base)); }

    /**
     * Adds three items for 10, 30 and 60 seconds, each handled by a VideoSeekMenuListener that
     * receives that step.
     */
    public final void addSkipForwardItems(PopupMenu menu) {
        int[] seconds = {10, 30, 60};
        for (int index = 0; index < 3; index++) {
            int step = seconds[index];
            menu.getMenu().add("\u5feb\u8fdb " + step + " \u79d2").setOnMenuItemClickListener(new VideoSeekMenuListener(this, step));
        }
    }

    // The page's menu, opened by a long press on the page (LongPressActionListener kind 1); item i runs PlayerMenuItemListener kind i.
    public final void showPlayerMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        String[] labels = {"跳片头片尾", "查看播放诊断", "投放当前影片", "停止投屏", "系统屏幕投放", "更换服务器地址"};
        // Each label's array index is passed as the listener kind, so reordering the labels
        // changes which action each item runs.
        for (int kind = 0; kind < labels.length; kind++) menu.getMenu().add(labels[kind]).setOnMenuItemClickListener(new PlayerMenuItemListener(this, kind));
        menu.show();
    }

    public final void startCast(boolean useDlna) {
        // With no WebView or no server set, the call returns without any message.
        if (webView != null && !serverBase.isEmpty()) {
            try {
                // A page on another server, or a null page URL (the URL constructor then throws),
                // goes to the same toast-and-return path.
                if (!JellyfinClient.isSameServer(new URL(serverBase), new URL(webView.getUrl()))) {
                    throw new IllegalStateException();
                }
            } catch (Exception notJellyfinPage) {
                Toast.makeText(this, "\u8bf7\u5148\u6253\u5f00 Jellyfin \u9875\u9762", Toast.LENGTH_LONG).show();
                return;
            }
            // The incremented generation identifies this request to its callback.
            int requestId = ++sessionGeneration;
            String script = "(function(){try{var servers=(JSON.parse(localStorage.getItem('jellyfin_credentials')||'{}').Servers||[]);var base="
                    + JSONObject.quote(serverBase)
                    + ";var origin=location.origin;var matches=function(s){return [s.ManualAddress,s.LocalAddress,s.RemoteAddress].some(function(a){try{var saved=new URL(a,location.href),current=new URL(base);return saved.origin===current.origin&&saved.pathname.replace(/\\/$/,'')===current.pathname.replace(/\\/$/,'');}catch(e){return false;}});};var account=servers.find(function(s){return s.AccessToken&&s.UserId&&matches(s);});if(!account)return JSON.stringify({error:'\u8bf7\u5148\u5728 Jellyfin \u5b98\u65b9\u9875\u9762\u767b\u5f55\u5f53\u524d\u670d\u52a1\u5668'});var video=document.querySelector('video');var source=video?(video.currentSrc||video.src||''):'';var m=source.match(/\\/Videos\\/([0-9a-f-]{32,36})(?:[\\/?]|$)/i);if(!m)m=decodeURIComponent(location.href).match(/[?&#](?:id|itemId)=([0-9a-f-]{32,36})(?:[&#]|$)/i);return JSON.stringify({token:account.AccessToken,userId:account.UserId,itemId:m?m[1]:'',hasVideo:!!video,positionMs:video&&isFinite(video.currentTime)?Math.round(video.currentTime*1000):0});}catch(e){return JSON.stringify({error:'\u65e0\u6cd5\u8bfb\u53d6 Jellyfin \u9875\u9762\u64ad\u653e\u4fe1\u606f'});}})()";
            webView.evaluateJavascript(script, new PlaybackInfoCallback(this, requestId, useDlna));
        }
    }

    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean unlockFocused = unlockButton != null && unlockButton.hasFocus() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER);
        // While locked, every key is consumed except volume up, down and mute, and center or enter
        // while the unlock button has focus; returning true stops all further dispatch.
        if (screenLocked && !unlockFocused && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) return true;
        return super.dispatchKeyEvent(event);
    }

    public final void showServerDialog() {
        // Guards against stacking a second dialog when this method is called again while one is
        // open.
        if (serverDialog != null && serverDialog.isShowing()) return;
        EditText input = new EditText(this); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("http://192.168.1.10:8096"); input.setText(serverBase); input.selectAll();
        DialogBuilder builder = new DialogBuilder(this);
        builder.setHeading("Jellyfin 服务器地址");
        // Not cancelable, so back and outside touches leave it open and only its two buttons close
        // it.
        serverDialog = builder.setView(input).setPositiveButton("打开", new DialogClickHandler(this, 1, input)).setNegativeButton("返回直播", new DialogOptionClick(this, 0)).setCancelable(false).create();
        serverDialog.setOnDismissListener(new ActivityDismissListener(this, 2));
        serverDialog.show();
    }

    public final void exitFullscreen() {
        // Does nothing unless a fullscreen video view is shown.
        if (customView == null) return;
        screenLocked = false;
        // Lock controls are torn down before the video view, and the pending hide-hint task is
        // dropped along with them.
        if (unlockButton != null) { rootLayout.removeView(unlockButton); unlockButton = null; }
        if (lockOverlay != null) { rootLayout.removeView(lockOverlay); lockOverlay = null; }
        rootLayout.removeCallbacks(hideHintTask);
        if (lockButton != null) { rootLayout.removeView(lockButton); lockButton = null; }
        rootLayout.removeView(customView); customView = null;
        webView.setVisibility(View.VISIBLE);
        if (castButton != null) { castButton.setVisibility(View.VISIBLE); castButton.bringToFront(); }
        if (serverButton != null) { serverButton.setVisibility(View.VISIBLE); serverButton.bringToFront(); }
        // Clearing the system UI flags brings the status and navigation bars back, and requesting
        // insets again lets the root listener re-pad the layout.
        getWindow().getDecorView().setSystemUiVisibility(0);
        rootLayout.requestApplyInsets();
        setRequestedOrientation(savedOrientation);
        // The WebChromeClient callback is told last, after the layout and orientation are back,
        // and is dropped so it fires at most once.
        if (customViewCallback != null) { customViewCallback.onCustomViewHidden(); customViewCallback = null; }
    }

    public final void connectToServer(String url) {
        // normalizeServerBase runs before any assignment, so an invalid address throws before
        // serverBase, the counters or the playback fields change.
        try { serverBase = JellyfinClient.normalizeServerBase(url); sessionGeneration++; stateVersion++; playingItemId = playingSeriesId = currentItemId = ""; positionMs = 0; currentEpisodeLabel = "无";
            getSharedPreferences("jellyfin_web", MODE_PRIVATE).edit().putString("server_base", serverBase).apply();
            errorRetryable = false; errorPanel.setVisibility(View.GONE); webView.loadUrl(serverBase + "/web/index.html");
        } catch (IllegalArgumentException invalidServer) { Toast.makeText(this, invalidServer.getMessage(), Toast.LENGTH_LONG).show();
            // The dialog whose 打开 was pressed is still closing; it reopens once it has closed.
            if (serverDialog != null && serverDialog.isShowing()) serverDialog.setOnDismissListener(new ActivityDismissListener(this, 3)); else showServerDialog(); }
    }

    public final void readEpisodeInfo(Consumer consumer) {
        // Same page check as startCast, but on failure it returns silently and never calls the
        // consumer.
        if (webView != null && !serverBase.isEmpty()) {
            try {
                if (!JellyfinClient.isSameServer(new URL(serverBase), new URL(webView.getUrl()))) {
                    return;
                }
            } catch (Exception notJellyfinPage) {
                return;
            }
            // The placeholder is quoted first and then the whole quoted token, including its
            // quotes, is swapped for the quoted serverBase. Unlike startCast, a missing account
            // yields empty token and userId fields instead of an error.
            webView.evaluateJavascript(("(function(){try{var servers=(JSON.parse(localStorage.getItem('jellyfin_credentials')||'{}').Servers||[]);var base="
                    + JSONObject.quote("__BASE__")
                    + ";var matches=function(s){return [s.ManualAddress,s.LocalAddress,s.RemoteAddress].some(function(a){try{var saved=new URL(a,location.href),current=new URL(base);return saved.origin===current.origin&&saved.pathname.replace(/\\/$/,'')===current.pathname.replace(/\\/$/,'');}catch(e){return false;}});};var account=servers.find(function(s){return s.AccessToken&&s.UserId&&matches(s);});var v=document.querySelector('video'),source=v?(v.currentSrc||v.src||''):'';var m=source.match(/\\/Videos\\/([0-9a-f-]{32,36})(?:[\\/?]|$)/i);if(!m)m=decodeURIComponent(location.href).match(/[?&#](?:id|itemId)=([0-9a-f-]{32,36})(?:[&#]|$)/i);return JSON.stringify({itemId:m?m[1]:'',hasVideo:!!v,token:account?account.AccessToken:'',userId:account?account.UserId:''});}catch(e){return JSON.stringify({error:'\u65e0\u6cd5\u8bc6\u522b\u5f53\u524d\u5267\u96c6'});}})()")
                    .replace("\"__BASE__\"", JSONObject.quote(serverBase)), new ItemIdRewriteCallback(this, consumer));
        }
    }

    public final int getSkipSeconds(String series, String suffix) {
        // The stored value is clamped to 0 through 900 seconds: 1200 reads as 900, -5 as 0, and a
        // missing key as 0. Mode 0 is MODE_PRIVATE.
        return Math.max(0, Math.min(900, getSharedPreferences("jellyfin_series_skip", 0).getInt(seriesPrefsKey(series) + suffix, 0)));
    }

    public final void seekTo(double seconds) {
        if (webView == null) {
            return;
        }
        // The page clamps the target to [0, duration] and ignores the call when there is no video
        // or the duration is not a finite positive number. The Java double is inserted as text,
        // for example 90.0.
        String script = "(function(){var v=document.querySelector('video');if(v&&isFinite(v.duration)&&v.duration>0)v.currentTime=Math.min(v.duration,Math.max(0,"
                + seconds + "));})()";
        webView.evaluateJavascript(script, null);
    }

    public final String seriesPrefsKey(String series) {
        try {
            // Hashes serverBase, "/" and the lower-cased series name, so the same series on two
            // servers gets two keys, while names that differ only in case share one. The 32-byte
            // digest encodes to 43 URL-safe characters without padding.
            return "series_" + Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest((serverBase + "/" + series.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8)),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            // Wraps any failure, including a NullPointerException from a null series, as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public final void showCastOptions() {
        // When nothing is being cast, tapping the button goes straight to a new cast without a
        // dialog.
        if (!casting) {
            startCast(false);
            return;
        }
        DialogBuilder builder = new DialogBuilder(this);
        builder.setHeading("Jellyfin \u6295\u5c4f\u4e2d");
        // The two items are handled by DialogOptionClick kind 1.
        builder.setItems(new String[]{"\u6295\u653e\u5f53\u524d\u5f71\u7247", "\u505c\u6b62\u6295\u5c4f"}, new DialogOptionClick(this, 1))
                .setNegativeButton("\u5173\u95ed", null).show();
    }

    public final void showCastMessage(String message) {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setHeading("Jellyfin \u6295\u5c4f");
        builder.setMessage(message).setPositiveButton("\u77e5\u9053\u4e86", null).show();
    }

    public final void stopCasting() {
        // State is cleared and the button updated before any network work, so the UI changes at
        // once.
        sessionGeneration++;
        casting = false;
        updateCastButton();
        DlnaDevice session = castSession;
        if (session != null) {
            // The session is detached from both this activity and the static field on
            // JellyfinCastService before the stop runs on the background thread.
            castSession = null;
            JellyfinCastService.castSession = null;
            backgroundExecutor.execute(new StopCommand(session, 1));
        }
        // The cast manager and local relay are reset even when no session was held.
        CastSessionManager.reset(this);
        LocalRelayServer.stop(this);
        Toast.makeText(this, "\u5df2\u505c\u6b62\u5f71\u7247\u6295\u5c4f", Toast.LENGTH_SHORT).show();
    }

    public final void updateCastButton() {
        if (castButton != null) {
            // labelHidden blanks only the visible text; the content description still reflects the
            // casting state.
            castButton.setText(labelHidden ? "" : casting ? "投屏中" : "投屏");
            castButton.setContentDescription(casting ? "\u7ba1\u7406 Jellyfin \u6295\u5c4f"
                    : "\u6295\u5c4f\u5f53\u524d Jellyfin \u5f71\u7247");
        }
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 63 is handled here.
        if (requestCode == 63) {
            int failureCode = 0;
            castPending = false;
            // A "dlna" fallback stops the relay and starts a new cast with useDlna set to true,
            // skipping the result code.
            if (data != null && "dlna".equals(data.getStringExtra("castFallback"))) {
                LocalRelayServer.stop(this);
                startCast(true);
                return;
            }
            if (resultCode == RESULT_OK) {
                casting = true;
                updateCastButton();
                if (webView != null) {
                    // The page's video is paused so it does not keep playing on the phone while
                    // the TV plays.
                    webView.evaluateJavascript("(function(){var v=document.querySelector('video');if(v)v.pause();})()", null);
                }
                Toast.makeText(this, "\u7535\u89c6\u5df2\u62a5\u544a\u64ad\u653e\u4e2d", Toast.LENGTH_LONG).show();
                return;
            }
            LocalRelayServer.stop(this);
            if (data != null) {
                failureCode = data.getIntExtra("castFailure", 0);
            }
            // A missing intent or a zero failure code ends silently; any other code is shown along
            // with CastSessionManager diagnostics.
            if (failureCode != 0) {
                showCastMessage("Google Cast \u672a\u64ad\u653e\uff0c\u4ee3\u7801 " + failureCode + "\u3002\n\n" + CastSessionManager.buildDiagnostics(this));
            }
        }
    }

    @Override public final void onBackPressed() {
        // Back is handled in priority order: locked screen, then fullscreen video, then the error
        // panel, then WebView history, then the default finish.
        if (screenLocked) Toast.makeText(this, "长按左侧锁图标解锁", Toast.LENGTH_SHORT).show();
        else if (customView != null) exitFullscreen();
        else if (errorPanel != null && errorPanel.getVisibility() == View.VISIBLE) showServerDialog();
        else if (webView.canGoBack()) webView.goBack(); else super.onBackPressed();
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because onResume calls verify on it.
        networkWatcher = new ActionOverlay(this, new ViewLayoutTask(this, 1));
        ThemePalette palette = AppSettingsUtils.getPalette(this);
        // Uses the palette background in dark theme and otherwise the fixed 0xff101010.
        int darkColor = AppSettingsUtils.isDarkTheme(this) ? palette.background : 0xff101010;
        getWindow().setStatusBarColor(darkColor); getWindow().setNavigationBarColor(Color.BLACK);
        rootLayout = new FrameLayout(this); rootLayout.setBackgroundColor(darkColor); setContentView(rootLayout);
        rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsHandler(1, this)); rootLayout.requestApplyInsets();
        // Added first, so every later view is drawn above the page.
        webView = new WebView(this); webView.setBackgroundColor(darkColor); rootLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL); errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(DialogBuilder.dp(this, 24), DialogBuilder.dp(this, 24), DialogBuilder.dp(this, 24), DialogBuilder.dp(this, 24));
        errorPanel.setBackgroundColor(darkColor); errorPanel.setVisibility(View.GONE);
        errorText = new TextView(this); errorText.setTextColor(palette.textColor); errorText.setTextSize(16); errorText.setGravity(Gravity.CENTER);
        errorPanel.addView(errorText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button errorServerButton = new Button(this); errorServerButton.setText("更换服务器地址"); errorServerButton.setOnClickListener(new WebControlClickListener(this, 1));
        errorPanel.addView(errorServerButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button retryButton = new Button(this); retryButton.setText("重试连接"); retryButton.setOnClickListener(new WebControlClickListener(this, 2));
        errorPanel.addView(retryButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.addView(errorPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        serverButton = new Button(this); serverButton.setText("服务器");
        serverButton.setAllCaps(false);
        serverButton.setContentDescription("更换 Jellyfin 服务器地址");
        serverButton.setTextColor(Color.WHITE); serverButton.setTextSize(13);
        serverButton.setBackgroundColor(0xb0252931); serverButton.setOnClickListener(new WebControlClickListener(this, 3));
        // The server button is 76 by 48 dp at the bottom start, 8 dp in from each edge.
        FrameLayout.LayoutParams serverParams = new FrameLayout.LayoutParams(DialogBuilder.dp(this, 76), DialogBuilder.dp(this, 48), Gravity.START | Gravity.BOTTOM);
        serverParams.leftMargin = DialogBuilder.dp(this, 8); serverParams.bottomMargin = DialogBuilder.dp(this, 8);
        rootLayout.addView(serverButton, serverParams);
        castButton = new Button(this); castButton.setText("投屏"); castButton.setAllCaps(false);
        castButton.setTextColor(-1); castButton.setTextSize(14);
        castButton.setCompoundDrawablesRelativeWithIntrinsicBounds(com.callanex.streamlab.next.R.drawable.ic_cast, 0, 0, 0);
        castButton.setCompoundDrawableTintList(ColorStateList.valueOf(-1));
        castButton.setCompoundDrawablePadding(DialogBuilder.dp(this, 5));
        castButton.setPadding(DialogBuilder.dp(this, 10), 0, DialogBuilder.dp(this, 10), 0);
        castButton.setContentDescription("投屏当前 Jellyfin 影片");
        GradientDrawable castBackground = new GradientDrawable();
        castBackground.setColor(0xeb252931); castBackground.setCornerRadius(DialogBuilder.dp(this, 22));
        castBackground.setStroke(DialogBuilder.dp(this, 1), 0xaaffffff);
        castButton.setBackground(castBackground);
        castButton.setOnClickListener(new WebControlClickListener(this, 4));
        // The cast button is 92 by 42 dp at the bottom end, 84 dp above the bottom edge.
        FrameLayout.LayoutParams castParams = new FrameLayout.LayoutParams(DialogBuilder.dp(this, 92), DialogBuilder.dp(this, 42), Gravity.END | Gravity.BOTTOM);
        castParams.rightMargin = DialogBuilder.dp(this, 16); castParams.bottomMargin = DialogBuilder.dp(this, 84);
        rootLayout.addView(castButton, castParams);
        // hideHintTask runs after 4.5 seconds; onDestroy and exitFullscreen remove it if it is
        // still pending.
        rootLayout.postDelayed(hideHintTask, 4500);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ApiCompat.setWebViewAutofillImportant(webView);
        // JavaScript and DOM storage are required because startCast and readEpisodeInfo read the
        // page's localStorage.
        WebSettings settings = webView.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        // Lets the page start video without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false); settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(false); settings.setTextZoom(100);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ApiCompat.enableSafeBrowsing(settings);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new AppWebViewClient(this, 0)); webView.setWebChromeClient(new VideoChromeClient(this, 0));
        webView.setOnLongClickListener(new LongPressActionListener(1, this));
        // An empty result falls through to the legacy store below.
        serverBase = getSharedPreferences("jellyfin_web", MODE_PRIVATE).getString("server_base", "");
        if (serverBase.isEmpty()) {
            try {
                JellyfinSessionStore legacy = new JellyfinSessionStore();
                Context applicationContext = getApplicationContext();
                legacy.appContext = applicationContext;
                legacy.preferences = applicationContext.getSharedPreferences("jellyfin", 0);
                AtomicFile session = new AtomicFile(new File(legacy.appContext.getNoBackupFilesDir(), "jellyfin.session.enc"));
                // The legacy session is loaded only when its file exists; any exception leaves
                // serverBase empty, which opens the server dialog.
                if (session.getBaseFile().isFile()) serverBase = legacy.loadSession().serverBase;
            } catch (Exception ignored) {
                // 无法读取旧会话时保持首次配置流程。
            }
        }
        if (serverBase.isEmpty()) showServerDialog(); else connectToServer(serverBase);
    }

    @Override public final void onDestroy() {
        // Pending main-thread work and the resume task are cancelled, the counters are bumped and
        // the executor is stopped before the views go away.
        mainHandler.removeCallbacksAndMessages(null); if (networkWatcher != null) networkWatcher.cancel(); polling = false; stateVersion++; resumeHandler.removeCallbacks(resumeTask); sessionGeneration++; backgroundExecutor.shutdownNow(); rootLayout.removeCallbacks(hideHintTask);
        // exitFullscreen runs before the WebView is destroyed because it calls
        // webView.setVisibility, which would fail once webView is null.
        if (serverDialog != null) { serverDialog.dismiss(); serverDialog = null; } CookieManager.getInstance().flush(); exitFullscreen();
        if (webView != null) { rootLayout.removeView(webView); webView.destroy(); webView = null; } super.onDestroy();
    }

    /**
     * While a cast result is pending the WebView is not paused. Cookies are flushed so a login
     * survives if the process is killed.
     */
    @Override public final void onPause() { mainHandler.removeCallbacks(pollTask); polling = false; resumeHandler.removeCallbacks(resumeTask); if (webView != null && !castPending) webView.onPause(); CookieManager.getInstance().flush(); super.onPause(); }

    @Override public final void onResume() {
        super.onResume(); networkWatcher.verify(false); mainHandler.post(pollTask);
        // The page is resumed only when AppSettingsUtils reports a valid license for the watcher's
        // activity.
        if (webView != null && AppSettingsUtils.isLicenseValid(networkWatcher.activity)) webView.onResume();
        if (casting) {
            boolean deviceActive = false;
            // LocalRelayServer.current is read under the class lock. A missing or stopped device resets
            // the casting state.
            synchronized (LocalRelayServer.class) {
                LocalRelayServer device = LocalRelayServer.current;
                deviceActive = device != null && !device.stopped;
            }
            // Clearing castSession here drops only the reference; no stop command is sent.
            if (!deviceActive) { casting = false; castSession = null; updateCastButton(); }
        }
        // resumeTask runs 1.5 seconds after the resume.
        if (!polling) { polling = true; resumeHandler.postDelayed(resumeTask, 1500); }
    }
}
