/*
 * Shows a dialog-styled screen that lists Google Cast devices, lets the user connect to one, and
 * then casts the live channel or video described by the launching intent. onCreate builds the
 * views and, when Cast loads, the router, selector, route callback and session listener. onStart
 * and onStop attach and detach route discovery, and refreshDevices rebuilds one button per usable
 * route. The loading, failed and playing flags link these paths: they keep status text from being
 * overwritten and keep startCasting from running twice. If Cast setup throws, the Cast steps check
 * the fields they use and skip.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.callanex.streamlab.next.R;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.lang.ref.WeakReference;
import java.util.List;

public final class CastPickerActivity extends FragmentActivity {
    public PickerRouteCallback routeCallback;
    public LogoCacheCastListener sessionListener;
    public LinearLayout deviceList;
    public MediaRouteSelector selector;
    public MediaRouter mediaRouter;
    public CastContext castContext;
    public TextView statusText;
    /**
     * startCasting sets this before a load begins. While it is true, refreshDevices leaves the
     * status text alone and startCasting returns at once.
     */
    public boolean loading;
    /**
     * onCastFailed sets this, and startCasting clears it when a new load starts. While it is true,
     * refreshDevices does not replace the error text.
     */
    public boolean failed;
    /**
     * While this is false, onDestroy ends an active session that belongs to this activity.
     * startCasting returns at once when it is true.
     */
    public boolean playing;

    /**
     * Shows a failure message for a Cast connection error code. The raw code is translated to a
     * Cast reason code by the Cast context. A missing context leaves reason at 0, which gets the
     * generic text.
     */
    public static void onCastFailed(CastPickerActivity activity, int code) {
        int reason = 0;
        activity.failed = true;
        CastSessionManager.appendLog("选择页连接失败 / 代码=" + code);
        CastContext castContext = activity.castContext;
        if (castContext != null) {
            reason = castContext.getCastReasonCodeForCastStatusCode(code);
        }
        String reasonText;
        // Any reason outside the six listed is shown by its number, so an unmapped reason such as
        // 3 reads as reason code 3.
        if (reason == 1) {
            reasonText = "Cast 内部错误";
        } else if (reason == 4) {
            reasonText = "会话启动失败";
        } else if (reason == 10) {
            reasonText = "接收端应用启动失败";
        } else if (reason == 6) {
            reasonText = "设备连接错误";
        } else if (reason == 7) {
            reasonText = "连接超时";
        } else if (reason == 8) {
            reasonText = "网络错误";
        } else {
            reasonText = "原因码 " + reason;
        }
        activity.statusText.setText("电视连接失败（代码 " + code + "，" + reasonText + "）。尚未发送媒体。\n可重新选择电视，或改用 DLNA。");
    }

    @Override
    public final void attachBaseContext(Context baseCtx) {
        // The localized context becomes the base before onCreate runs, so every resource lookup of
        // this activity goes through it.
        super.attachBaseContext(AppSettingsUtils.createLocalizedContext(baseCtx));
    }

    public final Button createButton(int colorStyle, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(DeviceHelper.getSdkTextSize(this, 14));
        button.setAllCaps(false);
        button.setMinHeight(DialogBuilder.dp(this, 48));
        button.setBackground(AppSettingsUtils.createButtonBackground(this, colorStyle));
        // Clearing the tint keeps the theme from recoloring the background drawable set just
        // above.
        button.setBackgroundTintList(null);
        button.setTextColor(AppSettingsUtils.getPalette(this).textColor);
        return button;
    }

    /**
     * A missing extra becomes an empty string, so ChannelInfo is never built with null for these
     * fields.
     */
    public final String getIntentString(String key) {
        String s = getIntent().getStringExtra(key);
        if (s == null) {
            s = "";
        }
        return s;
    }

    public final void refreshDevices() {
        // Does nothing until the router, selector and list all exist, which they never do when
        // Cast setup fails.
        if (!(this.mediaRouter == null || this.selector == null || this.deviceList == null)) {
            this.deviceList.removeAllViews();
            List<MediaRouter.RouteInfo> copy = this.mediaRouter.getRoutes();
            int n = copy.size();
            int count = 0;
            for (int i = 0; i < n; i++) {
                MediaRouter.RouteInfo route = copy.get(i);
                MediaRouter.RouteInfo routeInfo = this.mediaRouter.getDefaultRoute();
                // The default route, disabled routes and routes outside the Cast selector get no
                // button. Each remaining route gets one, and its listener is given the route.
                if (routeInfo != route && route.isEnabled() && route.matchesSelector(this.selector)) {
                    String routeName = route.getName();
                    Button btnDevice = createButton(AppSettingsUtils.getPalette(this).surfaceColor, routeName);
                    btnDevice.setContentDescription("连接并投放到 " + route.getName());
                    btnDevice.setOnClickListener(new MainClickListener(this, 0, route));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                    p.bottomMargin = DialogBuilder.dp(this, 8);
                    this.deviceList.addView(btnDevice, p);
                    count++;
                }
            }
            // The status line changes only when neither a load nor a failure message is showing.
            // With zero matches it keeps a searching text; with some, it says the channel or video
            // will be cast after a device is chosen.
            if (count == 0 && !this.loading && !this.failed) {
                this.statusText.setText("正在搜索 Google Cast 设备…\n如未出现电视，可改用下方 DLNA。");
            } else if (count > 0 && !this.loading && !this.failed) {
                this.statusText.setText("选择电视后自动投放" + (this.getIntent().getBooleanExtra("vod", false) ? "当前影片" : "当前频道") + "。");
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // The dialog theme is applied before super.onCreate so the window is created with it.
        this.setTheme(R.style.CastPickerWindow);
        super.onCreate(bundle);
        ThemePalette pal = AppSettingsUtils.getPalette(this);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.getWindow().setDimAmount(0.55F);
        CastSessionManager.initPrefs(this);
        CastSessionManager.appendLog("打开投屏设备列表");
        // The flag is set to true first, and the catch below sets it back to false if setup fails.
        CastSessionManager.castAvailable = true;
        LinearLayout root = new LinearLayout(this);
        root.setPadding(DialogBuilder.dp(this, 20), DialogBuilder.dp(this, 16), DialogBuilder.dp(this, 20), DialogBuilder.dp(this, 16));
        root.setGravity(48);
        root.setOrientation(1);
        root.setBackground(AppSettingsUtils.createButtonBackground(this, pal.surfaceColor));
        this.setContentView(root);
        TextView title = new TextView(this);
        title.setText("选择 Google Cast 设备");
        title.setTextSize(DeviceHelper.getSdkTextSize(this, 18));
        title.setTextColor(pal.textColor);
        root.addView(title, new LinearLayout.LayoutParams(-1, DialogBuilder.dp(this, 44)));
        ScrollView sv = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(1);
        sv.addView(content);
        root.addView(sv, new LinearLayout.LayoutParams(-1, -2));
        sv.setFillViewport(false);
        this.statusText = new TextView(this);
        this.statusText.setTextSize(DeviceHelper.getSdkTextSize(this, 14));
        this.statusText.setTextColor(pal.textColor);
        this.statusText.setText("正在搜索 Google Cast 设备…\n手机与电视请连接同一局域网。");
        content.addView(this.statusText, new LinearLayout.LayoutParams(-1, -2));
        this.deviceList = new LinearLayout(this);
        this.deviceList.setOrientation(1);
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(-1, -2);
        listLp.topMargin = DialogBuilder.dp(this, 18);
        content.addView(this.deviceList, listLp);
        try {
            // Any RuntimeException or LinkageError from this setup is caught below, which logs the
            // class name and suggests DLNA instead of letting onCreate fail.
            this.castContext = CastContext.getSharedInstance(this);
            this.mediaRouter = MediaRouter.getInstance(this);
            this.selector = this.castContext.getMergedSelector();
            this.routeCallback = new PickerRouteCallback(this);
            this.sessionListener = new LogoCacheCastListener(8, this);
            CastContext ctx = this.castContext;
            // The listener is registered for CastSession events here and removed in onDestroy, so
            // it lives exactly as long as the activity.
            ctx.getSessionManager().addSessionManagerListener(this.sessionListener, CastSession.class);
            this.refreshDevices();
        } catch (RuntimeException | LinkageError e) {
            CastSessionManager.appendLog("设备列表Cast初始化异常 / " + e.getClass().getSimpleName());
            CastSessionManager.castAvailable = false;
            this.statusText.setText("Google Cast 在此手机上不可用，可以改用 DLNA。");
        }
        Button dlna = this.createButton(pal.surfaceColor, "改用 DLNA");
        dlna.setOnClickListener(new CastFallbackClickListener(this, 0));
        root.addView(dlna, new LinearLayout.LayoutParams(-1, -2));
        Button back = this.createButton(pal.surfaceColor, StringResources.localize(this, "返回"));
        back.setOnClickListener(new CastFallbackClickListener(this, 1));
        LinearLayout.LayoutParams lpBack = new LinearLayout.LayoutParams(-1, -2);
        lpBack.topMargin = DialogBuilder.dp(this, 8);
        root.addView(back, lpBack);
        int widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        int margin = DialogBuilder.dp(this, 32);
        int maxWidth = DialogBuilder.dp(this, DeviceHelper.isTvLayout(this) ? 460 : 380);
        // The width is the smaller of the screen width minus a margin and a cap that is larger on
        // TV layouts. A narrow screen keeps a margin on each side, while a wide one stops at the
        // cap.
        this.getWindow().setLayout(Math.min(widthPixels - margin, maxWidth), -2);
        this.getWindow().setGravity(17);
    }

    @Override
    public final void onDestroy() {
        // The session is stopped only when playing is false and the active session's activity
        // reference still points to this activity. A session owned by another screen is left
        // running.
        if (!this.playing && CastSessionManager.activeSession != null && CastSessionManager.activeSession.activityRef.get() == this) {
            CastSessionManager.stopSession();
        }
        if (this.castContext != null && this.sessionListener != null) {
            removeSessionListener();
        }
        super.onDestroy();
    }

    private void removeSessionListener() {
        CastContext ctx = this.castContext;
        ctx.getSessionManager().removeSessionManagerListener(this.sessionListener, CastSession.class);
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (this.mediaRouter != null && this.routeCallback != null) {
            // Active scanning runs only while the activity is started, and onStop removes the same
            // callback. Refreshing right after adding the callback shows routes the router already
            // knows.
            this.mediaRouter.addCallback(this.selector, this.routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            this.refreshDevices();
        }
    }

    @Override
    public final void onStop() {
        if (this.mediaRouter != null && this.routeCallback != null) {
            this.mediaRouter.removeCallback(this.routeCallback);
        }
        super.onStop();
    }

    public final void startCasting() {
        // Calls made during a load or while playing return with no effect. Without a connected
        // session, the call only logs.
        if (!this.loading && !this.playing) {
            if (!CastSessionManager.hasSession(this)) {
                CastSessionManager.appendLog("选择页尚未连接设备");
            } else {
                String url = this.getIntent().getStringExtra("url");
                if (url == null) {
                    this.statusText.setText("没有可投放的媒体，请返回重新选择。");
                } else {
                    this.failed = false;
                    // failed is cleared and loading set before the request, so refreshDevices
                    // keeps the loading message and a second call is ignored.
                    this.loading = true;
                    this.statusText.setText("设备已连接，正在加载" + (this.getIntent().getBooleanExtra("vod", false) ? "影片" : "频道") + "…");
                    // The result callback gets the activity only through a weak reference, so a
                    // pending load does not keep a destroyed activity alive.
                    WeakReference weakRef = new WeakReference<>(this);
                    ListItemAction loadResult = new ListItemAction(weakRef, 2, url);
                    ChannelInfo info = new ChannelInfo(this.getIntentString("name"), url, this.getIntentString("ua"), this.getIntentString("ref"), "未分组", this.getIntentString("logo"));
                    // Videos go through castMediaWithOptions and start at the positionMs extra, or
                    // at 0 when it is absent. Channels go through castMedia with the proxyEndpoint
                    // extra.
                    if (this.getIntent().getBooleanExtra("vod", false)) {
                        CastSessionManager.castMediaWithOptions(this, info, "", true, this.getIntent().getLongExtra("positionMs", 0L), loadResult);
                    } else {
                        CastSessionManager.castMedia(this, info, this.getIntentString("proxyEndpoint"), loadResult);
                    }
                }
            }
        }
    }
}
