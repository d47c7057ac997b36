/*
 * Receives the token, user id and item id read for one request and, while that request is still
 * current, starts work for it in the background. The result is dropped when the activity's
 * stateVersion has moved away from the captured requestId. It is also dropped when the returned
 * item id differs, ignoring case, from the one asked for. With a non-empty token and user id, it
 * reuses or creates the stored device id. It then queues a UiActionRunnable holding a
 * JellyfinClient on the background executor.
 */
package com.callanex.streamlab;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

import app.media.JellyfinClient;

public final class JellyfinTokenConsumer implements Consumer {
    public final JellyfinWebActivity activity;
    public final int requestId;
    public final String itemId;

    public JellyfinTokenConsumer(JellyfinWebActivity activity, int requestId, String itemId) {
        this.activity = activity;
        this.requestId = requestId;
        this.itemId = itemId;
    }

    @Override
    public final void accept(Object object) {
        JSONObject value = (JSONObject)object;
        if (requestId != activity.stateVersion) return;
        String targetItemId = value.optString("itemId");
        if (!itemId.equalsIgnoreCase(targetItemId)) return;
        String token = value.optString("token");
        String userId = value.optString("userId");
        if (!token.isEmpty() && !userId.isEmpty()) {
            String serverBase = activity.serverBase;
            SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("jellyfin", 0);
            String deviceId = sharedPreferences.getString("device_id", "");
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                sharedPreferences.edit().putString("device_id", deviceId).commit();
            }
            activity.backgroundExecutor.execute(new UiActionRunnable(activity,
                    new JellyfinClient(serverBase, deviceId, token, userId),
                    itemId, requestId, activity.serverBase));
        }
    }
}
