/*
 * Drives a WebView in one of two modes fixed at construction: mode 0 handles the Jellyfin web page
 * of a JellyfinWebActivity, and any other mode handles the shop pages of a PurchaseActivity. Each
 * callback reads the mode first and casts the stored activity to the matching type, so mode and
 * activity type must agree or the casts throw. In mode 0 the callbacks share state on the
 * activity: a load counter bumped at page start and finish, an error flag and panel, and the item
 * id and time taken from intercepted video requests. In the shop mode, navigation stays on the
 * shop host and port, its static pages come from bundled assets, and other https pages go to an
 * external app.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;

import app.media.JellyfinClient;

public final class AppWebViewClient extends WebViewClient {
    /**
     * 0 selects Jellyfin page handling; every other value selects the purchase flow.
     */
    public final int mode;
    public final Activity activity;

    public AppWebViewClient(Activity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        int mode = this.mode;
        if (mode != 0) {
            // The shop page opens the payment page of a new order; the app keeps that order.
            ((PurchaseActivity) this.activity).takeOrder(url);
            super.onPageStarted(webView, url, bitmap);
            return;
        }
        // For a new Jellyfin load, clear any retryable error and hide the panel before the page
        // has a chance to fail.
        JellyfinWebActivity jellyfinWebActivity = (JellyfinWebActivity) this.activity;
        jellyfinWebActivity.errorRetryable = false;
        jellyfinWebActivity.errorPanel.setVisibility(View.GONE);
        boolean notBlank = !"about:blank".equals(url);
        // The incremented counter becomes the id of this load and is handed to the delayed action.
        // Example: counter 4 becomes 5 and the action gets 5; onPageFinished then makes it 6, so 5
        // no longer matches once the page has finished or a newer load has started.
        int loadId = jellyfinWebActivity.dialogCount + 1;
        jellyfinWebActivity.dialogCount = loadId;
        // about:blank schedules no 12-second action, so loading a blank page never starts that
        // timer.
        if (notBlank) {
            jellyfinWebActivity.rootLayout.postDelayed(new DelayedAction(this, loadId, 2), 12000L);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri uri;
        int mode = this.mode;
        // Returning true blocks the WebView from loading the URL itself; false lets it load. Only
        // a shop URL that passes the allowlist reaches the false at the end.
        boolean handled = true;
        if (mode != 0) {
            Context context = (PurchaseActivity) this.activity;
            uri = webResourceRequest.getUrl();
            // Only the shop's own pages stay inside the WebView
            if (!"https".equals(uri.getScheme()) || !"pay.vendor.example".equals(uri.getHost()) || uri.getPort() != 16668 || (!"/buy/".equals(uri.getPath()) && !"/buy/checkout".equals(uri.getPath()) && ((uri.getPath() == null || !uri.getPath().matches("/payment/PAY[0-9]{1,60}")) && (uri.getPath() == null || !uri.getPath().startsWith("/jellylive/"))))) {
                // Off-shop URLs are always blocked inside the WebView; only main-frame https ones
                // are also offered to an external app, while subframe and non-https loads are
                // dropped silently.
                if (webResourceRequest.isForMainFrame() && "https".equals(uri.getScheme())) {
                    try {
                        context.startActivity(new Intent("android.intent.action.VIEW", uri));
                        return handled;
                    } catch (ActivityNotFoundException e) {
                        // The toast appears when no app can handle VIEW; true is still returned,
                        // so the WebView never shows the page.
                        Toast.makeText(context, "请安装浏览器后打开收银台", 1).show();
                        return handled;
                    }
                }
                return handled;
            }
        } else {
            JellyfinWebActivity jellyfinWebActivity = (JellyfinWebActivity) this.activity;
            uri = webResourceRequest.getUrl();
            String scheme = uri.getScheme();
            // Non-http(s) schemes return false, which leaves them to the WebView's own handling.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            // Links to other hosts open in the external browser
            try {
                // Same-origin pages stay in the WebView; links to any other origin are sent out as
                // a VIEW intent.
                if (JellyfinClient.isSameOrigin(new URL(jellyfinWebActivity.serverBase), new URL(uri.toString()))) {
                    return false;
                }
                jellyfinWebActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                return handled;
            } catch (Exception e) {
                // A malformed URL, including an unparsable serverBase, blocks the load instead of
                // letting it through.
                return true;
            }
        }
        handled = false;
        return handled;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        WebResourceResponse webResourceResponse;
        int mode = this.mode;
        if (mode != 0) {
            // null tells the WebView to fetch the request from the network as usual.
            webResourceResponse = null;
            Uri url = webResourceRequest.getUrl();
            // Serve the shop's static pages from the bundled assets
            if ("https".equals(url.getScheme()) && "pay.vendor.example".equals(url.getHost()) && url.getPort() == 16668
                    && "GET".equals(webResourceRequest.getMethod())) {
                String path = url.getPath();
                String assetName;
                String mimeType;
                // Only these three GET paths map to assets; any other shop path keeps the null
                // response and goes to the network.
                if ("/buy/".equals(path)) {
                    assetName = "index.html";
                    mimeType = "text/html";
                } else if ("/buy/app.js".equals(path)) {
                    assetName = "app.js";
                    mimeType = "text/javascript";
                } else if ("/buy/style.css".equals(path)) {
                    assetName = "style.css";
                    mimeType = "text/css";
                } else {
                    assetName = null;
                    mimeType = null;
                }
                if (assetName != null) {
                    try {
                        // Assets are read from the purchase/ folder; if opening fails, the
                        // response stays null and the request falls back to the network.
                        webResourceResponse = new WebResourceResponse(mimeType, "UTF-8",
                                ((PurchaseActivity) this.activity).getAssets().open("purchase/".concat(assetName)));
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // In mode 0 no response is ever replaced; requests are only observed.
            JellyfinWebActivity jellyfinWebActivity = (JellyfinWebActivity) this.activity;
            try {
                Uri requestUrl = webResourceRequest.getUrl();
                String serverBase = jellyfinWebActivity.serverBase;
                // An empty serverBase skips the origin check, since new URL("") would throw.
                if (!serverBase.isEmpty() && JellyfinClient.isSameOrigin(new URL(serverBase), new URL(requestUrl.toString()))) {
                    // A same-origin request whose path yields a video id records that id and the
                    // monotonic elapsedRealtime time it was seen.
                    String extractVideoId = VideoIdParser.extractVideoId(requestUrl.getPath());
                    if (!extractVideoId.isEmpty()) {
                        jellyfinWebActivity.currentItemId = extractVideoId;
                        jellyfinWebActivity.positionMs = SystemClock.elapsedRealtime();
                    }
                }
            } catch (Exception e) {
            }
            webResourceResponse = null;
        }
        return webResourceResponse;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        int mode = this.mode;
        if (mode != 0) {
            super.onPageFinished(webView, url);
            return;
        }
        JellyfinWebActivity jellyfinWebActivity = (JellyfinWebActivity) this.activity;
        // Bumping the counter again makes the id held by the pending delayed action from
        // onPageStarted stale.
        jellyfinWebActivity.dialogCount++;
        // A retryable error shown during this load keeps its panel visible; otherwise the panel is
        // hidden.
        if (!jellyfinWebActivity.errorRetryable) {
            jellyfinWebActivity.errorPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        int mode = this.mode;
        if (mode != 0) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            return;
        }
        if (webResourceRequest.isForMainFrame() && webResourceRequest.getUrl().toString().startsWith(((JellyfinWebActivity) this.activity).serverBase + "/")) {
            JellyfinWebActivity.showErrorPanel((JellyfinWebActivity) this.activity, "Jellyfin 页面无法加载，请检查服务器地址或网络。", true);
        } else if (!VideoIdParser.extractVideoId(webResourceRequest.getUrl().getPath()).isEmpty()) {
            ((JellyfinWebActivity) this.activity).currentEpisodeLabel = "视频请求失败（代码 " + webResourceError.getErrorCode() + "）";
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        int mode = this.mode;
        if (mode != 0) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            return;
        }
        // Same split as onReceivedError, but the panel is shown only for status 400 or above.
        if (webResourceRequest.isForMainFrame() && webResourceRequest.getUrl().toString().startsWith(((JellyfinWebActivity) this.activity).serverBase + "/") && webResourceResponse.getStatusCode() >= 400) {
            JellyfinWebActivity.showErrorPanel((JellyfinWebActivity) this.activity, "Jellyfin 页面返回 HTTP " + webResourceResponse.getStatusCode() + "，请检查服务器地址。", true);
        } else if (!VideoIdParser.extractVideoId(webResourceRequest.getUrl().getPath()).isEmpty()) {
            ((JellyfinWebActivity) this.activity).currentEpisodeLabel = "视频请求 HTTP " + webResourceResponse.getStatusCode();
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        int mode = this.mode;
        if (mode != 0) {
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
            return;
        }
        // Cancelling rejects the certificate, so the load fails. The panel appears only when the
        // failing URL is the page in the view, not for subresources.
        sslErrorHandler.cancel();
        if (sslError.getUrl() != null && sslError.getUrl().equals(webView.getUrl())) {
            JellyfinWebActivity.showErrorPanel((JellyfinWebActivity) this.activity, "Jellyfin 的 HTTPS 证书验证失败，请检查服务器地址或证书。", true);
        }
    }
}
