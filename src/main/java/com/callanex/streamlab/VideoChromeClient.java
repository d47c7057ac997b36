/*
 * A WebChromeClient whose behavior depends on mode. Mode 0 drives fullscreen HTML video for a
 * JellyfinWebActivity. Mode 1 answers JavaScript confirm() with a styled dialog in a
 * PurchaseActivity. Other modes, and callbacks a mode does not handle, fall back to
 * WebChromeClient defaults. In mode 0, onShowCustomView stores the fullscreen view and callback on
 * the host, hides the page and adds overlay controls, while onHideCustomView calls the host's
 * exitFullscreen. The activity passed in must be the class its mode casts to.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.callanex.streamlab.next.R;

public final class VideoChromeClient extends WebChromeClient {
    public final int mode;
    public final Activity activity;

    public VideoChromeClient(Activity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onHideCustomView() {
        switch (this.mode) {
            case 0: JellyfinWebActivity host = (JellyfinWebActivity) activity;
                host.exitFullscreen();
                break;
            default: super.onHideCustomView();
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        switch (this.mode) {
            // The same one-element array and JsResult go to both button listeners and the dismiss
            // listener, so all three see one shared responded flag.
            case 1: boolean[] responded = new boolean[] { false };
                PurchaseActivity activity = (PurchaseActivity) this.activity;
                DialogBuilder builder = new DialogBuilder(activity);
                builder.setTitleText("\u8ba2\u5355\u64cd\u4f5c");
                AlertDialog dialog = builder
                        .setMessage(message)
                        .setPositiveButton("\u786e\u5b9a", new JsResultClickListener(responded, result, 0))
                        .setNegativeButton("\u53d6\u6d88", new JsResultClickListener(responded, result, 1))
                        .create();
                dialog.setOnDismissListener(new PurchaseOfferFetcher(responded, 2, result));
                dialog.show();
                DialogBuilder.styleDialog(dialog);
                // Returning true tells the WebView that this client will resolve result itself,
                // instead of the default confirm handling.
                return true;
            default: return super.onJsConfirm(view, url, message, result);
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        switch (this.mode) {
            case 0: JellyfinWebActivity host = (JellyfinWebActivity) this.activity;
                ViewLayoutTask onHideTask = host.hideHintTask;
                // Only one custom view is kept at a time. A second request is refused by calling
                // its callback's onCustomViewHidden immediately, leaving the current fullscreen
                // view in place.
                if (host.customView != null) {
                    callback.onCustomViewHidden();
                    break;
                }
                host.customView = view;
                host.customViewCallback = callback;
                // Records the orientation requested before this method forces sensor landscape at
                // its end.
                host.savedOrientation = host.getRequestedOrientation();
                // Padding is removed and insets are reapplied so the full-size video (-1 is
                // MATCH_PARENT) can cover the whole root layout while the WebView and the regular
                // buttons are hidden.
                host.rootLayout.setPadding(0, 0, 0, 0);
                host.rootLayout.requestApplyInsets();
                host.webView.setVisibility(View.GONE);
                host.rootLayout.addView(view,
                        new FrameLayout.LayoutParams(-1, -1));
                host.castButton.setVisibility(View.GONE);
                host.serverButton.setVisibility(View.GONE);

                host.lockButton = new ImageButton(host);
                host.lockButton.setImageResource(R.drawable.ic_cast);
                host.lockButton.setColorFilter(Color.WHITE);
                host.lockButton.setContentDescription("投屏当前 Jellyfin 影片；长按选择快进秒数");
                int loclkPad = DialogBuilder.dp(host, 9);
                host.lockButton.setPadding(loclkPad, loclkPad, loclkPad, loclkPad);
                GradientDrawable lcokbtBg = new GradientDrawable();
                lcokbtBg.setShape(GradientDrawable.OVAL);
                lcokbtBg.setColor(0x99000000);
                host.lockButton.setBackground(lcokbtBg);
                host.lockButton.setOnClickListener(new WebControlClickListener(host, 4));
                host.lockButton.setOnLongClickListener(new LongPressActionListener(2, this));
                // 8388629 is Gravity.END | Gravity.CENTER_VERTICAL: the 42 dp round button sits
                // vertically centered on the trailing edge, with an 8 dp margin.
                android.widget.FrameLayout.LayoutParams lockBtnParam = new FrameLayout.LayoutParams(
                                DialogBuilder.dp(host, 42),
                                DialogBuilder.dp(host, 42),
                                8388629);
                lockBtnParam.rightMargin = DialogBuilder.dp(host, 8);
                host.rootLayout.addView(host.lockButton, lockBtnParam);

                host.screenLocked = false;
                // The overlay starts hidden. Because it is added after the video and the
                // right-edge button, it draws above them when visible, while the unlock button
                // added next stays above it.
                host.lockOverlay = new View(host);
                host.lockOverlay.setClickable(true);
                host.lockOverlay.setOnTouchListener(new TouchBlockListener());
                host.lockOverlay.setVisibility(View.GONE);
                host.rootLayout.addView(host.lockOverlay,
                        new FrameLayout.LayoutParams(-1, -1));

                host.unlockButton = new ImageButton(host);
                host.unlockButton.setImageResource(R.drawable.ic_lock);
                host.unlockButton.setColorFilter(Color.WHITE);
                host.unlockButton.setContentDescription("长按锁定屏幕");
                int btnPad = DialogBuilder.dp(host, 9);
                host.unlockButton.setPadding(btnPad, btnPad, btnPad, btnPad);
                GradientDrawable btnBg = new GradientDrawable();
                btnBg.setShape(GradientDrawable.OVAL);
                btnBg.setColor(0x99000000);
                host.unlockButton.setBackground(btnBg);
                host.unlockButton.setOnClickListener(new WebControlClickListener(host, 0));
                host.unlockButton.setOnLongClickListener(
                        new LongPressActionListener(0, host));
                // 19 is Gravity.LEFT | Gravity.CENTER_VERTICAL; this button also starts hidden.
                android.widget.FrameLayout.LayoutParams unlockBtnParam = new FrameLayout.LayoutParams(
                        DialogBuilder.dp(host, 42),
                        DialogBuilder.dp(host, 42), 19);
                unlockBtnParam.leftMargin = DialogBuilder.dp(host, 8);
                host.rootLayout.addView(host.unlockButton, unlockBtnParam);
                host.unlockButton.setVisibility(View.GONE);

                // 启动控件自动隐藏
                host.rootLayout.removeCallbacks(onHideTask);
                host.rootLayout.postDelayed(onHideTask, 4500L);

                View decor = host.getWindow().getDecorView();
                // Immersive sticky mode hides the status and navigation bars and lets a swipe
                // reveal them briefly. The layout flags size the content as if the bars were
                // absent.
                decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                // The sensor chooses between the two landscape directions.
                host.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default: super.onShowCustomView(view, callback);
        }
    }
}
