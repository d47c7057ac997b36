/*
 * Takes a JavaScript evaluation result from the Jellyfin web view and parses it into a JSONObject.
 * VideoIdParser.resolveId then picks an item id from the page's itemId and hasVideo together with
 * the activity's current item, position and elapsed time. The possibly rewritten object goes to
 * the callback.
 */
package com.callanex.streamlab;

import android.os.SystemClock;
import android.webkit.ValueCallback;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ItemIdRewriteCallback implements ValueCallback {
    public final JellyfinWebActivity activity;
    public final Consumer callback;

    public ItemIdRewriteCallback(JellyfinWebActivity activity, Consumer callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        final JellyfinWebActivity activity = this.activity;
        final Consumer callback = this.callback;
        String json = (String) value;
        // When the activity is finishing or has no web view, nothing runs, so the callback is not
        // called at all.
        if (!activity.isFinishing() && activity.webView != null) {
            try {
                // The value is a JSON string literal; unwrap it before parsing the object inside
                JSONObject result = new JSONObject(new JSONArray("[" + json + "]").getString(0));
                String resolvedId = VideoIdParser.resolveId(
                        result.optString("itemId"),
                        result.optBoolean("hasVideo"),
                        activity.currentItemId,
                        activity.positionMs,
                        SystemClock.elapsedRealtime()
                );
                // An empty resolved id leaves the itemId the page reported unchanged.
                if (!resolvedId.isEmpty()) {
                    result.put("itemId", resolvedId);
                }
                callback.accept(result);
            } catch (Exception e) {
                // Any failure to parse still calls the callback once, with an empty object.
                callback.accept(new JSONObject());
            }
        }
    }
}
